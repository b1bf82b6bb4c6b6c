/* Stand-in for Maps v1 MyLocationOverlay (com.google.android.maps, no longer served): takes the device's location from Android's LocationManager (GPS and network), keeps the last fix, runs the first-fix tasks, draws a dot at the fix and hands a tap on it to dispatchTap(). */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

    private static final int DOT_RADIUS = 12;

    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixTasks = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setColor(Color.BLUE);
    }

    /** Asks the enabled GPS and network providers for updates; false when none could be asked. */
    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    any = true;
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (lastFix == null && known != null) {
                        onLocationChanged(known);
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no location permission, or no such provider on this device
            }
        }
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;
        List<Runnable> tasks = new ArrayList<>(firstFixTasks);
        firstFixTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
        mapView.postInvalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /** Runs task now if there is a fix (true), else when the first fix comes (false). */
    public boolean runOnFirstFix(Runnable task) {
        if (lastFix != null) {
            task.run();
            return true;
        }
        firstFixTasks.add(task);
        return false;
    }

    public Location getLastFix() {
        return lastFix;
    }

    public GeoPoint getMyLocation() {
        Location fix = lastFix;
        return fix == null ? null
                : new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6));
    }

    /** The user tapped the location dot; false leaves the tap to other overlays. */
    protected boolean dispatchTap() {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        GeoPoint me = getMyLocation();
        if (me == null) {
            return false;
        }
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point dot = projection.toPixels(me, null);
        int dx = tap.x - dot.x;
        int dy = tap.y - dot.y;
        return dx * dx + dy * dy <= 4 * DOT_RADIUS * DOT_RADIUS && dispatchTap();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        GeoPoint me = getMyLocation();
        if (me != null) {
            Point dot = mapView.getProjection().toPixels(me, null);
            canvas.drawCircle(dot.x, dot.y, DOT_RADIUS, paint);
        }
    }
}
