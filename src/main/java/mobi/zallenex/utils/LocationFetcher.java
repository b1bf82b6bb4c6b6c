package mobi.zallenex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * Static helpers that fetch a location through Play Services' fused provider when available, or
 * through LocationManager otherwise. Results arrive through callbacks, either synchronously or
 * later on the main looper.
 */
public class LocationFetcher {

    /**
     * The error string is a human-readable message, not a code, so callers cannot branch on the
     * kind of failure.
     */
    public interface LocationCallback {
        void onLocationReceived(Location location);
        void onLocationError(String error);
    }

    /**
     * On error, the status tells the caller which fetch path failed.
     */
    public enum LocationFetchStatus {
        LAST_KNOWN, // the device has a recent and accurate last known location
        FRESH_LAST_KNOWN_STALE, // the last known location was stale or inaccurate, so a fresh one was fetched
        FRESH // no last known location was available, so a fresh one was fetched
    }

    public interface BestLocationCallback {
        void onLocationReceived(LocationFetchStatus locationFetchStatus, Location location);
        void onLocationError(LocationFetchStatus locationFetchStatus, String error);
    }

    /**
     * Tries to retrieve the most accurate location possible in the following order:
     * LAST_KNOWN - the device has a recent and accurate last known location
     * FRESH_LAST_KNOWN_STALE - the last known location was stale or inaccurate, so a fresh one was fetched
     * FRESH - no last known location was available, so a fresh one was fetched
     *
     * @param context the context
     * @param bestLocationCallback the callback communicating result of fetch operation
     */
    public static void getBestLocation(final Context context, final BestLocationCallback bestLocationCallback) {
        // first attempt to fetch the last known location, if it exists
        getLastKnownLocation(context, new LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                // Both checks must pass. For example, a fix accurate to 30 m but 3 minutes old
                // fails the age check and triggers a fresh request.
                if(isLocationAccurate(location) && isLocationRecent(location)) {
                    // if the last location is accurate and recent, we can use it
                    bestLocationCallback.onLocationReceived(LocationFetchStatus.LAST_KNOWN, location);
                } else {
                    // if the last location is inaccurate or a little old, let's try to update the location
                    getFreshLocation(context, new LocationCallback() {
                        @Override
                        public void onLocationReceived(Location location) {
                            // The stale last-known location is discarded here. If the fresh fetch
                            // fails, it is not offered as a fallback.
                            bestLocationCallback.onLocationReceived(LocationFetchStatus.FRESH_LAST_KNOWN_STALE, location);
                        }

                        @Override
                        public void onLocationError(String error) {
                            bestLocationCallback.onLocationError(LocationFetchStatus.FRESH_LAST_KNOWN_STALE, error);
                        }
                    });
                }
            }

            // This runs both when no last location exists and when permission is missing. In the
            // second case getFreshLocation fails again with its own permission message, reported
            // as FRESH.
            @Override
            public void onLocationError(String error) {
                // if there's no last location available, let's try to fetch a new one
                getFreshLocation(context, new LocationCallback() {
                    @Override
                    public void onLocationReceived(Location location) {
                        bestLocationCallback.onLocationReceived(LocationFetchStatus.FRESH, location);
                    }

                    @Override
                    public void onLocationError(String error) {
                        bestLocationCallback.onLocationError(LocationFetchStatus.FRESH, error);
                    }
                });
            }
        });
    }

    /**
     * Obtains the last known location. Will not attempt to re-fetch or re-locate, but will return
     * immediately with the last known location, or an error
     *
     * @param context  the context
     * @param callback the callback returning success/failure
     */
    public static void getLastKnownLocation(Context context, LocationCallback callback) {
        // Permission is checked before either API is touched. The catch blocks below still turn a
        // SecurityException into an error callback.
        if(AppStatusUtil.DeviceStatusCheck.hasAnyLocationPermission(context)) {
            if (AppStatusUtil.DeviceStatusCheck.checkGooglePlayServices(context)) {
                // if we have play services, use that API
                getLastKnownLocationPlayServices(context, callback);
            } else {
                // if we don't have play services, use the standard API
                getLastKnownLocationStandard(context, callback);
            }
        } else {
            // Permission failures are reported synchronously, on the caller's thread, before this
            // method returns.
            callback.onLocationError("Location permission not granted");
        }
    }

    /**
     * Requests a single fresh location update from the location service. The callback returns
     * the location once it is received, or an error if it cannot be requested
     * @param context the context
     * @param callback the callback returning success/failure
     */
    public static void getFreshLocation(Context context, final LocationCallback callback) {
        if(AppStatusUtil.DeviceStatusCheck.hasAnyLocationPermission(context)) {
            if (AppStatusUtil.DeviceStatusCheck.checkGooglePlayServices(context)) {
                // if we have play services, use that API
                getFreshLocationPlayServices(context, callback);
            } else {
                // if we don't have play services, use the standard API
                getFreshLocationStandard(context, callback);
            }
        } else {
            callback.onLocationError("Location permission not granted.");
        }
    }

    /**
     * The permission lint is suppressed because getLastKnownLocation checks permission before
     * calling this.
     */
    @SuppressLint("MissingPermission")
    private static void getLastKnownLocationPlayServices(Context context, final LocationCallback callback) {
        try {
            // Initialize the FusedLocationProviderClient
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

            // Request the last known location
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        // getLastLocation can succeed with a null result when no cached fix
                        // exists. That is reported as an error so getBestLocation moves on to a
                        // fresh fetch.
                        if (location != null) {
                            callback.onLocationReceived(location);
                        } else {
                            callback.onLocationError("No last known location available.");
                        }
                    })
                    .addOnFailureListener(e -> callback.onLocationError("Failed to get location: " + e.getMessage()));
        } catch (SecurityException e) {
            callback.onLocationError("Location permission not granted.");
        }
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("MissingPermission")
    private static void getFreshLocationPlayServices(Context context, final LocationCallback callback) {
        // Asks for one high-accuracy fix: 10 000 ms interval, 5 000 ms minimum interval, and
        // setMaxUpdates(1) so the request ends after a single delivery.
        try {
            // Initialize the FusedLocationProviderClient
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

            // Define a LocationRequest
            LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000 * 10)
                    .setMinUpdateIntervalMillis(1000 * 5)
                    .setMaxUpdates(1)
                    .build();

            // Define a LocationCallback
            com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // Results without a location are ignored, and the request stays active for the
                    // next delivery.
                    if (locationResult.getLastLocation() != null) {
                        Location location = locationResult.getLastLocation();
                        callback.onLocationReceived(location);
                        // Updates are removed only after the caller has been notified.
                        fusedLocationClient.removeLocationUpdates(this);
                    }
                }
            };

            // Request a single location update
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            callback.onLocationError("Location permission not granted.");
        }
    }

    /**
     * Providers are tried as GPS, then network, then passive. The first non-null fix wins
     * regardless of age or accuracy, because getBestLocation judges staleness.
     */
    private static void getLastKnownLocationStandard(Context context, final LocationCallback callback) {
        try {
            // getSystemService(Class) requires API 23 or later.
            LocationManager locationManager = context.getSystemService(LocationManager.class);

            // Check each provider in order of accuracy
            Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            if (lastLocation != null) {
                callback.onLocationReceived(lastLocation);
            } else {
                callback.onLocationError("No last known location available.");
            }
        } catch (SecurityException e) {
            callback.onLocationError("Location permission not granted.");
        }
    }

    /**
     * The listener removes itself after its first fix, so at most one location is delivered per
     * successful request.
     */
    @SuppressLint("MissingPermission")
    private static void getFreshLocationStandard(final Context context, final LocationCallback callback) {
        try {
            final LocationManager locationManager = context.getSystemService(LocationManager.class);

            android.location.LocationListener locationListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationReceived(location);
                    locationManager.removeUpdates(this);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // This reports an error and removes the listener, so no later fix reaches
                    // onLocationReceived.
                    locationManager.removeUpdates(this);
                    callback.onLocationError("Location provider disabled: " + provider);
                }
            };

            // Request location updates, preferring GPS over network
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // 5000 ms minimum time and 10 m minimum distance between updates. Only the first
                // update is used, and it is delivered on the main thread.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener, Looper.getMainLooper());
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, locationListener, Looper.getMainLooper());
            } else {
                // The passive provider is not tried for a fresh fix, only for a last known one.
                callback.onLocationError("No location providers enabled.");
            }
        } catch (SecurityException e) {
            callback.onLocationError("Location permission not granted.");
        }
    }

    /**
     * @param location the location object
     * @return true if the location is accurate to within 50 meters, false otherwise
     */
    private static boolean isLocationAccurate(Location location) {
        // Accuracy is in meters. 50.0 passes and 50.1 fails.
        return location.getAccuracy() <= 50;
    }

    /**
     * @param location the location object
     * @return true if the location is less than 2 minutes old, false otherwise
     */
    private static boolean  isLocationRecent(Location location) {
        // 1000 * 60 * 2 = 120 000 ms. A fix 119 s old passes, while one exactly 120 s old fails.
        // Both times are wall-clock, so a device clock change shifts the result.
        return System.currentTimeMillis() - location.getTime() < 1000 * 60 * 2;
    }

}
