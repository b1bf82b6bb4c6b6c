// Stand-in for the Google Play services host's FusedLocationProviderClient: the fused location calls the app makes; LocationServices hands them on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {
    /** Completes with the newest last known location of the enabled providers, or null when there is none. */
    Task<Location> getLastLocation();

    /** Delivers each location the providers report to the callback, on the looper, until removeLocationUpdates. */
    Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper);

    Task<Void> removeLocationUpdates(LocationCallback callback);
}
