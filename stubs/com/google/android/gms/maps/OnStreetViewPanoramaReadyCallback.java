// Stand-in for the Google Play services host's OnStreetViewPanoramaReadyCallback: called back (on the main looper) with the stand-in StreetViewPanorama.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
