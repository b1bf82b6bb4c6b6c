/* Stand-in for Maps v1 Projection (com.google.android.maps, no longer served): converts between map points and the MapView's pixels for its current centre and zoom. */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
