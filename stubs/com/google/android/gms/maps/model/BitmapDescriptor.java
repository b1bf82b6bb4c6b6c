// Stand-in for the Google Play services host's maps BitmapDescriptor: a marker or overlay image, holding what BitmapDescriptorFactory made it from (a resource id, a bitmap or a default-marker hue).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Stand-in accessor: the drawable resource id it was made from, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Stand-in accessor: the bitmap it was made from, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String toString() {
        if (bitmap != null) {
            return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        }
        if (resourceId != 0) {
            return "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
        }
        return "BitmapDescriptor{defaultMarker hue " + hue + "}";
    }
}
