// Stand-in for the Google Play services host's LocationServices: its fused location provider hands each call on to Android's own LocationManager (whose locations the host, e.g. Robolectric, sets).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {
    /** The location requests of the whole app, by callback, as the host keeps them across clients. */
    private static final Map<LocationCallback, List<LocationListener>> REQUESTS = new HashMap<>();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProvider(context.getApplicationContext());
    }

    private static final class FusedLocationProvider implements FusedLocationProviderClient {
        private final Context context;
        private final LocationManager locationManager;

        FusedLocationProvider(Context context) {
            this.context = context;
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        /** Like the real provider, every call needs a location permission. */
        private void checkPermission() {
            if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                    && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
            }
        }

        @Override
        public Task<Location> getLastLocation() {
            checkPermission();
            Location newest = null;
            // The result is the newest fix by time among the enabled providers, not a location
            // fused from them as the real client gives.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            TaskCompletionSource<Location> source = new TaskCompletionSource<>();
            source.setResult(newest);
            return source.getTask();
        }

        /**
         * Listens to every provider but the passive one (only to the passive one for
         * PRIORITY_PASSIVE), at the request's minimum update interval, and stops by itself after
         * the request's maximum number of updates. A callback that is already registered is
         * registered anew.
         */
        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
            checkPermission();
            removeLocationUpdates(callback);
            List<String> providers = new ArrayList<>();
            for (String provider : locationManager.getAllProviders()) {
                // The priority only chooses between the passive provider and all the others, so
                // unlike the real client, high accuracy, balanced and low power all listen to the
                // same providers here.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider) == (request.getPriority() == Priority.PRIORITY_PASSIVE)) {
                    providers.add(provider);
                }
            }
            List<LocationListener> listeners = new ArrayList<>();
            synchronized (REQUESTS) {
                REQUESTS.put(callback, listeners);
            }
            int[] delivered = new int[1];
            for (String provider : providers) {
                LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        synchronized (REQUESTS) {
                            if (REQUESTS.get(callback) != listeners) {
                                return;
                            }
                        }
                        delivered[0]++;
                        if (delivered[0] >= request.getMaxUpdates()) {
                            removeLocationUpdates(callback);
                        }
                        List<Location> locations = new ArrayList<>();
                        locations.add(location);
                        callback.onLocationResult(LocationResult.create(locations));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                listeners.add(listener);
                // Only the request's minimum update interval reaches the LocationManager, with a
                // distance of 0; unlike the real client, this stub ignores the request's regular
                // interval and minimum update distance.
                locationManager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(), 0.0f, listener,
                        looper != null ? looper : Looper.myLooper());
            }
            TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            source.setResult(null);
            return source.getTask();
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            List<LocationListener> listeners;
            synchronized (REQUESTS) {
                listeners = REQUESTS.remove(callback);
            }
            if (listeners != null) {
                for (LocationListener listener : listeners) {
                    locationManager.removeUpdates(listener);
                }
            }
            TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            source.setResult(null);
            return source.getTask();
        }
    }
}
