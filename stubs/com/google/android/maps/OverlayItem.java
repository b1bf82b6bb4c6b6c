/* Stand-in for Maps v1 OverlayItem (com.google.android.maps, no longer served): a point on the map with a title, a snippet and an optional marker of its own. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {

    private final GeoPoint point;
    private final String title;
    private final String snippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }

    /** The item's own marker, or null when it uses its overlay's default marker. */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }
}
