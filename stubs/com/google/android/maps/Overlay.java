/* Stand-in for Maps v1 Overlay (com.google.android.maps, no longer served): something a MapView holds, draws and offers taps to. */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    /** Draws the overlay on the map; nothing by default. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap at p on the map; true if this overlay handled it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
