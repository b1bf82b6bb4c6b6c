/*
 * Foreground service that requests balanced-power fused location updates and posts each fix to the
 * PulsePoint API through RestClient. When the server accepts a fix, it is pushed onto a static,
 * newest-first list capped at twenty entries, and the ongoing notification is posted again.
 * onCreate builds the client and request; onStartCommand sets the notification manager, goes
 * foreground and subscribes; onDestroy unsubscribes, clears the list and removes the notification.
 * The static accessors let other code read the saved fixes while the process lives.
 */
package mobi.zallenex.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.PulsePointLocation;
import mobi.zallenex.services.models.GenericResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationUpdateService extends Service {
    /**
     * UPDATE_INTERVAL works out to 6 * 60000 = 360000 ms, and FASTEST_INTERVAL to 180000 ms, the
     * shortest gap at which fixes are accepted.
     */
    private static final int ONE_MINUTE = 1000 * 60;
    private static final int UPDATE_INTERVAL = 6 * ONE_MINUTE;
    private static final int FASTEST_INTERVAL = 3 * ONE_MINUTE;
    /**
     * Upper bound on saved fixes; saveLocation drops the oldest entry once this size is reached.
     */
    private static final int MAX_LOCATION_COUNT = 20;
    private static final int FOREGROUND_NOTIFICATION_ID = 123;

    private FusedLocationProviderClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Static, so the static accessors can read it without a service instance; it is null until
     * first read and set back to null in onDestroy.
     */
    private static List<LocationData> locationList;
    private NotificationManager mNotificationManager;
    /**
     * Set in onDestroy so server replies that arrive after shutdown neither save a fix nor repost
     * the notification.
     */
    private boolean destroyed;

    /**
     * LocatioCallback, for managing the calback.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            if (result != null) {
                // Only the newest fix of a batched result is sent.
                Location location = result.getLastLocation();
                // send it to the servers.
                RestClient.getPulsePointApiClient().updateLocation(new PulsePointLocation(location), new Callback<GenericResponse>() {

                    @Override
                    public void success(GenericResponse response, Response response2) {
                        if (destroyed) {
                            return;
                        }
                        // A fix is kept only after the server accepts it.
                        saveLocation(location);

                        // make an update to the notification
                        mNotificationManager.notify(FOREGROUND_NOTIFICATION_ID, getNotification());
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // drop the location update
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        apiClient = LocationServices.getFusedLocationProviderClient(this);

        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Set the update interval to every 6 minutes
        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the restart mode of the base Service.
        final int ret = super.onStartCommand(intent, flags, startId);
        // Assigned here rather than in onCreate; the success callback depends on it, and updates
        // are requested only after this line.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        System.err.println("------------Starting LocationManager");

        // If going foreground fails, stopSelf is called, but this call still goes on to request
        // location updates.
        try {
            // Create the persistent notification - required to start service in background.
            startForeground(FOREGROUND_NOTIFICATION_ID,getNotification());
        } catch (Exception e) {
            // something barfed.. we need to stop this service
            stopSelf();
        }

        // Start Location Updates

        try {
            // we just have to ensure we have the required permissions
            // the service should not be started.
            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // request location updates

                apiClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        } catch (SecurityException e) {
            // will not kill the service, but squak it
            // shouldn't happen
            System.err.println("SecurityException - " + e);
        }

        return ret;
    }

    private Notification getNotification(){
        // Tapping the notification opens the system settings for the Location_Updates channel of
        // this app.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this,1, new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, this.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, "Location_Updates")
                .setFlags(268435456),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ongoing, so it cannot be swiped away, and secret, so it is hidden on the lock screen.
        return new NotificationCompat.Builder(this, "Location_Updates")
                .setContentTitle(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Location_Title))
                .setContentText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Location_Description))
                .setSmallIcon(R.mipmap.ic_launcher_white)
                .setColor(this.getColor(R.color.PulsePoint_Red_700))
                .setContentIntent(pendingIntent)
                .setShowWhen(true)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set before updates are removed, so a reply still in flight is ignored.
        destroyed = true;
        // Cancel Location Updates
        apiClient.removeLocationUpdates(locationCallback);
        // After this, hasLocation is false and getLastLocation returns null until a new fix is
        // saved.
        setLocationList();

        // Remove notification - allow the OS to potentially terminate this Background Service
        stopForeground(true);

        System.err.println("******Shutting down LocationManager");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only clears the CPR cache; the service itself keeps running.
        PulsepointApp.clearActiveCPRIncidents(); // Clear the CPR cache
    }

    /**
     * Keeps newest first: with 20 entries, index 19 is removed and the new fix goes in at index 0,
     * so the size stays 20.
     */
    public static void saveLocation(Location l) {
        List<LocationData> locationList = getLocationList();
        if (locationList.size() == MAX_LOCATION_COUNT) {
            // remove the oldest location
            locationList.remove(locationList.size() - 1);
        }
        // add the new location
        locationList.add(0, new LocationData(new Date(), l));
    }

    /**
     * Creates the list lazily, so callers never get null, even after onDestroy has cleared it.
     */
    public static List<LocationData> getLocationList() {
        if (LocationUpdateService.locationList == null) {
            LocationUpdateService.locationList = new ArrayList<>();
        }
        return LocationUpdateService.locationList;
    }

    private static void setLocationList() {
        LocationUpdateService.locationList = null;
    }

    public static boolean hasLocation(){
        return getLocationList().size() > 0;
    }

    /**
     * Returns the newest saved fix, or null when none is saved.
     */
    public static LocationData getLastLocation() {
        if( hasLocation() ) {
            return getLocationList().get(0);
        } else {
            return null;
        }
    }

    /**
     * Pairs a fix with the device time at which it was saved, not the time of the fix itself.
     */
    public static class LocationData {
        private final Date date;
        private final Location location;

        LocationData(Date date, Location location){
            this.date = date;
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }

        public Date getDate() {
            return date;
        }
    }
}
