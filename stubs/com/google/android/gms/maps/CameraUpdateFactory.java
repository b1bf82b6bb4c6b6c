// Stand-in for the Google Play services host's maps CameraUpdateFactory: builds the camera moves (target, zoom, fit to bounds, scroll) that the stand-in GoogleMap computes against its viewport.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, map) -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, map) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, map) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /**
     * Centres the bounds in the map's viewport (less the map padding and this padding on each
     * side) at the largest zoom that shows all of them; tilt and bearing become 0.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, map) -> {
            int[] mapPadding = map.getPaddingInternal();
            int width = map.getViewWidth() - mapPadding[0] - mapPadding[2] - 2 * padding;
            int height = map.getViewHeight() - mapPadding[1] - mapPadding[3] - 2 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): View size is too small after padding is applied.");
            }
            double west = bounds.southwest.longitude;
            double east = bounds.northeast.longitude;
            if (east < west) {
                east += 360.0;
            }
            double spanX = (east - west) / 360.0;
            double north = Projection.mercatorY(bounds.northeast.latitude);
            double south = Projection.mercatorY(bounds.southwest.latitude);
            double spanY = south - north;
            double worldAtZoom0 = Projection.worldSize(0.0f, map.getDensity());
            double zoomX = spanX > 0 ? log2(width / (worldAtZoom0 * spanX)) : Double.POSITIVE_INFINITY;
            double zoomY = spanY > 0 ? log2(height / (worldAtZoom0 * spanY)) : Double.POSITIVE_INFINITY;
            float zoom = (float) Math.min(Math.min(zoomX, zoomY), map.getMaxZoomLevel());
            LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2.0), (west + east) / 2.0);
            return new CameraPosition(center, zoom, 0.0f, 0.0f);
        });
    }

    /** Moves the camera by pixels on the screen: x to the right, y down. */
    public static CameraUpdate scrollBy(float xPixel, float yPixel) {
        return new CameraUpdate((current, map) -> {
            double world = Projection.worldSize(current.zoom, map.getDensity());
            double angle = Math.toRadians(current.bearing);
            double dx = (xPixel * Math.cos(angle) - yPixel * Math.sin(angle)) / world;
            double dy = (xPixel * Math.sin(angle) + yPixel * Math.cos(angle)) / world;
            double x = Projection.mercatorX(current.target.longitude) + dx;
            double y = Math.max(0.0, Math.min(1.0, Projection.mercatorY(current.target.latitude) + dy));
            return new CameraPosition(new LatLng(Projection.latitudeOf(y), x * 360.0 - 180.0), current.zoom, current.tilt, current.bearing);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
