// Stand-in for the Google Play services host's maps Marker: a marker kept on the stand-in GoogleMap (position, title, snippet, icon, tag, visibility, z-index, alpha, anchor, info window state) until remove().
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public final class Marker {
    private final String id;
    private final Collection<?> onMap;
    private final AtomicReference<Marker> shownInfoWindow;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private boolean visible;
    private float alpha;
    private float zIndex;
    private Object tag;

    /**
     * Made by the stand-in GoogleMap: onMap is the map's collection that holds this marker, and
     * shownInfoWindow the map's single open info window.
     */
    public Marker(String id, MarkerOptions options, Collection<?> onMap, AtomicReference<Marker> shownInfoWindow) {
        this.id = id;
        this.onMap = onMap;
        this.shownInfoWindow = shownInfoWindow;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
        this.alpha = options.alpha;
        this.zIndex = options.zIndex;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** Stand-in accessor: the icon last set (null for the default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Stand-in accessor: the horizontal anchor (0 = left edge of the icon, 1 = right edge). */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in accessor: the vertical anchor (0 = top edge of the icon, 1 = bottom edge). */
    public float getAnchorV() {
        return anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            hideInfoWindow();
        }
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Opens this marker's info window, closing any other one; a marker that is hidden or removed shows none. */
    public void showInfoWindow() {
        if (visible && onMap.contains(this)) {
            shownInfoWindow.set(this);
        }
    }

    public void hideInfoWindow() {
        shownInfoWindow.compareAndSet(this, null);
    }

    public boolean isInfoWindowShown() {
        return shownInfoWindow.get() == this;
    }

    public void remove() {
        hideInfoWindow();
        onMap.remove(this);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " title=" + title + " tag=" + tag + "}";
    }
}
