// Stand-in for the Google Play services host's maps Projection: converts between LatLng and screen pixels with a Web-Mercator projection (256 dp tiles) of a snapshot of the map's camera and view size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final int[] padding;
    private final double worldSize;
    private final double centerX;
    private final double centerY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding.clone();
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    /** Width and height of the whole world in pixels at a zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    /** Mercator x of a longitude, as a fraction of the world width (0 at -180, 1 at 180). */
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Mercator y of a latitude, as a fraction of the world height (0 at the top). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        if (dx > 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        dx *= worldSize;
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * worldSize;
        double angle = Math.toRadians(-camera.bearing);
        double x = dx * Math.cos(angle) - dy * Math.sin(angle);
        double y = dx * Math.sin(angle) + dy * Math.cos(angle);
        return new Point((int) Math.round(centerX + x), (int) Math.round(centerY + y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = point.x - centerX;
        double y = point.y - centerY;
        double angle = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(angle) - y * Math.sin(angle);
        double dy = x * Math.sin(angle) + y * Math.cos(angle);
        double mx = mercatorX(camera.target.longitude) + dx / worldSize;
        double my = mercatorY(camera.target.latitude) + dy / worldSize;
        my = Math.max(0.0, Math.min(1.0, my));
        return new LatLng(latitudeOf(my), mx * 360.0 - 180.0);
    }

    /** The part of the view not covered by the map padding. */
    public VisibleRegion getVisibleRegion() {
        int left = padding[0];
        int top = padding[1];
        int right = width - padding[2];
        int bottom = height - padding[3];
        LatLng nearLeft = fromScreenLocation(new Point(left, bottom));
        LatLng nearRight = fromScreenLocation(new Point(right, bottom));
        LatLng farLeft = fromScreenLocation(new Point(left, top));
        LatLng farRight = fromScreenLocation(new Point(right, top));
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
