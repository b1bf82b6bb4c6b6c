// Stand-in for the Google Play services host's maps OnMapReadyCallback: called back (on the main looper) with the stand-in GoogleMap once it is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
