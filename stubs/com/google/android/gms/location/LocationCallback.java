// Stand-in for the Google Play services host's LocationCallback: receives the LocationResults that the stand-in fused provider passes on from Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public LocationCallback() {
    }

    public void onLocationResult(LocationResult result) {
    }
}
