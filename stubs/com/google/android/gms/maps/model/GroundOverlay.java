// Stand-in for the Google Play services host's maps GroundOverlay: an image laid on the stand-in GoogleMap (image, bounds, bearing, z-index, visibility) until remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class GroundOverlay {
    private final String id;
    private final Collection<?> onMap;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float bearing;
    private final float zIndex;
    private boolean visible;

    /** Made by the stand-in GoogleMap: onMap is the map's collection that holds this overlay. */
    public GroundOverlay(String id, GroundOverlayOptions options, Collection<?> onMap) {
        this.id = id;
        this.onMap = onMap;
        this.image = options.image;
        this.bounds = options.bounds;
        this.bearing = options.bearing;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
    }

    public String getId() {
        return id;
    }

    /** Stand-in accessor: the image laid on the map. */
    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onMap.remove(this);
    }
}
