/*
 * Reads device and app state for the CPR alert feature. isCPRReady combines several
 * DeviceStatusCheck results into one yes-or-no answer. DeviceStatusCheck holds stateless static
 * checks over system services; each returns false, or 0 for volumes, when the service is
 * unavailable. AppStatusCheck runs asynchronous server calls and reports the outcome through its
 * callback interfaces.
 */
package mobi.zallenex.utils;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.PulsePointLocation;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.GenericResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Utility class to have some helper methods to get the app status
 */
public class AppStatusUtil {
    /**
     * Returns whether CPR is generally ready to show a CPR prompt to the user.
     *
     * Checks following things to determine readiness for CPR prompt:
     * 1. Google Play Services Deployed
     * 2. Appropriate Notification Channels Enabled
     * 3. Location Services Turned On
     * 4. Mandatory Location Permissions (Foreground, Background) Provided
     * 5. Network Connectivity is available
     * 6. Not restricted by system DataSaver
     */
    public static boolean isCPRReady(Context context) {
        // Short-circuit order: the first check that fails ends evaluation, so later services are
        // not queried. Data restriction is negated because that check returns true when the app is
        // restricted.
        return DeviceStatusCheck.checkGooglePlayServices(context)
            && DeviceStatusCheck.checkNetworkConnectivity(context)
            && DeviceStatusCheck.checkNotificationPermission(context)
            && DeviceStatusCheck.checkCPRNotificationChannelEnabled(context)
            && DeviceStatusCheck.checkLocationServicesEnabled(context)
            && DeviceStatusCheck.checkCPRNeededLocationPermissions(context)
            // if we are NOT data restricted
            && !DeviceStatusCheck.checkDataRestricted(context);
    }

    /**
     * Utility class to check status for various app system services
     */
    public static class DeviceStatusCheck {
        public static boolean checkGooglePlayServices(Context context) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            // Returns a status code. Any code other than SUCCESS, such as a missing or outdated
            // Play Services install, makes this false.
            int result = googleApiAvailability.isGooglePlayServicesAvailable(context);

            return result == ConnectionResult.SUCCESS;
        }

        public static boolean checkNotificationPermission(Context context) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        public static boolean checkCPRNotificationChannelEnabled(Context context) {
            // Either of the two CPR channels being allowed is enough.
            return checkCPRNotificationStandardChannelEnabled(context) || checkCPRNotificationMediaChannelEnabled(context);
        }

        public static boolean checkCPRNotificationStandardChannelEnabled(Context context) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                // getNotificationChannel returns null when no channel with this id was ever
                // created, which counts as disabled. IMPORTANCE_NONE means the user blocked the
                // channel.
                NotificationChannel cprNotificationChannel = notificationManager.getNotificationChannel("CPR_Alerts_REPEAT");

                return cprNotificationChannel != null && cprNotificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }

            return false;
        }

        public static boolean checkCPRNotificationMediaChannelEnabled(Context context) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                // Same test as the standard channel, applied to the media channel id.
                NotificationChannel cprMediaNotificationChannel = notificationManager.getNotificationChannel("CPR_Alerts_Media_REPEAT");

                return cprMediaNotificationChannel != null && cprMediaNotificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }

            return false;
        }

        public static boolean checkNetworkConnectivity(Context context) {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            if (connectivityManager != null) {
                // A null active network means there is no default network, so the device has no
                // connectivity.
                Network network = connectivityManager.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);

                // Only Wi-Fi, cellular, or Ethernet transports count. A network carried solely
                // over another transport, such as Bluetooth, is reported as no connectivity.
                return (networkCapabilities != null &&
                    (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
            }

            return false;
        }

        public static boolean checkLocationServicesEnabled(Context context) {
            LocationManager locationManager = context.getSystemService(LocationManager.class);
            if (locationManager != null) {
                return locationManager.isLocationEnabled();
            }

            return false;
        }


        public static boolean hasAnyLocationPermission(Context context) {
            // Unlike its name, this also requires system location services to be on. With services
            // off, it is false even if a location permission is granted.
            return checkLocationServicesEnabled(context)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

        public static boolean checkPreciseLocationPermission(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        public static boolean checkBackgroundLocationPermissions(Context context) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Coarse location alone never passes. Fine location is required on every version.
         */
        public static boolean checkCPRNeededLocationPermissions(Context context) {
            boolean preciseLocationPermission = checkPreciseLocationPermission(context);

            // Background location became a separate permission on Android Q. From Q on, both
            // permissions are required; earlier versions need only fine location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean backgroundLocationPermission = checkBackgroundLocationPermissions(context);
                return preciseLocationPermission && backgroundLocationPermission;
            }

            return preciseLocationPermission;
        }

        public static int getNotificationVolumeLevel(Context context){
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // Returns the raw stream index, whose range varies by device. A missing
                // AudioManager yields 0, the same as a muted stream.
                return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            }

            return 0;
        }

        public static int getAlarmVolumeLevel(Context context){
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                return audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            }

            return 0;
        }

        public static int getMediaVolumeLevel(Context context) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }

            return 0;
        }

        public static boolean checkBatterySaverEnabled(Context context){
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if(powerManager != null){
                // True while the system battery saver is on.
                return powerManager.isPowerSaveMode();
            }

            return false;
        }

        public static boolean checkBackgroundDataRestricted(Context context) {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (activityManager != null) {
                // True when the user has restricted this app's background activity.
                return activityManager.isBackgroundRestricted();
            }

            return false;
        }

        public static boolean checkDataRestricted(Context context) {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);

            // True only for RESTRICT_BACKGROUND_STATUS_ENABLED, meaning Data Saver is on and this
            // app is not exempt. Data Saver off, or on with the app allowlisted, gives false.
            return connectivityManager != null && (connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        }

        public static boolean checkBatteryOptimization(Context context) {
            PowerManager powerManager = context.getSystemService(PowerManager.class);
            if (powerManager != null) {
                // True when the app is exempt from battery optimizations, which is the state this
                // check looks for.
                return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }

            return false;
        }

        public static boolean checkDoNotDisturb(Context context) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            // True only when the interruption filter is INTERRUPTION_FILTER_ALL, meaning nothing
            // is filtered. Any Do Not Disturb mode makes it false.
            return notificationManager != null && (notificationManager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL);
        }
    }

    /**
     * Utility class to check API sourced app status
     */
    public static class AppStatusCheck {
        // API - Device Settings
        public static void fetchDeviceSettings(final DeviceSettingsCallback callback) {
            // Sends the device id as a string and expects a list of settings records for that
            // device.
            RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
                @Override
                public void success(List<Settings> settings, Response response) {
                    if (settings != null) {
                        // Succeeds only on exactly one record. A list of any other size reports
                        // the multiple-users message, while a null body reports the no-device
                        // message.
                        if (settings.size() == 1) {
                            callback.onSuccess(settings.get(0));
                        } else {
                            callback.onFailure(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_MultipleUsers));
                        }
                    } else {
                        callback.onFailure(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoDevice));
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Network or HTTP failures forward Retrofit's error message as is.
                    callback.onFailure(error.getMessage());
                }
            });
        }

        /**
         * Method to check if we can send a test CPR upload following successfully.
         * Steps:
         *     1. Get the current location through location fetcher
         *     2. Use that location to hit the update location API
         */
        public static void canSendTestUpload(Context context, final LocationSettingsCallback callback) {
            // Two-step asynchronous chain: fetch a location, then upload it. Each path ends in
            // exactly one callback call, and the fetch status is passed through so the caller sees
            // how the location was obtained.
            LocationFetcher.getBestLocation(context, new LocationFetcher.BestLocationCallback() {
                @Override
                public void onLocationReceived(final LocationFetcher.LocationFetchStatus fetchStatus, final Location location) {
                    // The fetched location is wrapped and sent. On success, the same location is
                    // handed back to the caller.
                    RestClient.getPulsePointApiClient().updateLocation(new PulsePointLocation(location), new Callback<GenericResponse>() {
                        @Override
                        public void success(GenericResponse settings, Response response) {
                            callback.onSuccess(fetchStatus, location);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            callback.onFailure(fetchStatus, "Failed to upload latest location.");
                        }
                    });
                }

                @Override
                public void onLocationError(LocationFetcher.LocationFetchStatus fetchStatus, String message) {
                    // The fetcher's message is appended to a fixed prefix, so the caller can tell
                    // a location failure from an upload failure.
                    callback.onFailure(fetchStatus, "Failed to get latest location - " + message);
                }
            });
        }

        // Success/Failure Callbacks
        public interface DeviceSettingsCallback {
            /**
             * Called on the main success path with the single settings record for this device.
             */
            void onSuccess(Settings settings);
            void onFailure(String message);
        }

        // Success/Failure Callbacks
        public interface LocationSettingsCallback {
            void onSuccess(LocationFetcher.LocationFetchStatus fetchStatus, Location location);
            /**
             * Receives the fetch status even on failure, including a failed upload after a
             * location was found.
             */
            void onFailure(LocationFetcher.LocationFetchStatus fetchStatus, String message);
        }
    }
}
