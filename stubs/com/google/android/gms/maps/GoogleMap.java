// Stand-in for the Google Play services host's GoogleMap: draws nothing, but keeps what the app puts on the map (markers, circles, polygons, lines, ground overlays), its camera, type, settings and listeners, and lets a test read them and click like a user.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<GroundOverlay> groundOverlays = new ArrayList<>();
    private final AtomicReference<Marker> shownInfoWindow = new AtomicReference<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private int nextId;
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0.0f, 0.0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean loaded;
    private boolean rendered;
    private boolean idlePending;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;

    /** Made by the stand-in MapView; the view gives the map its size. */
    GoogleMap(View view) {
        this.view = view;
    }

    /** Hands the map to a getMapAsync callback; the first time, the map then "finishes rendering". */
    void deliverTo(OnMapReadyCallback callback) {
        callback.onMapReady(this);
        if (!loaded) {
            loaded = true;
            mainHandler.post(() -> {
                rendered = true;
                OnMapLoadedCallback loadedCallback = onMapLoadedCallback;
                onMapLoadedCallback = null;
                if (loadedCallback != null) {
                    loadedCallback.onMapLoaded();
                }
            });
            scheduleCameraIdle();
        }
    }

    // --- shapes ---

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in the MarkerOptions");
        }
        Marker marker = new Marker("m" + nextId++, options, markers, shownInfoWindow);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle("ci" + nextId++, options, circles);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon("pg" + nextId++, options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + nextId++, options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay("go" + nextId++, options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker, circle, polygon, line and ground overlay. */
    public void clear() {
        shownInfoWindow.set(null);
        markers.clear();
        circles.clear();
        polygons.clear();
        polylines.clear();
        groundOverlays.clear();
    }

    /** Stand-in accessor: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in accessor: the polygons on the map, in the order they were added. */
    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    /** Stand-in accessor: the lines on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // --- camera ---

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** The camera the map had before its view was re-created. */
    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** The stand-in moves in one step: the camera is at its end at once, then the callback finishes. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) {
            throw new IllegalArgumentException("durationMs must be positive");
        }
        applyCamera(update);
        if (callback != null) {
            mainHandler.post(callback::onFinish);
        }
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.move.apply(camera, this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        scheduleCameraIdle();
    }

    private void scheduleCameraIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        mainHandler.post(() -> {
            idlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public Projection getProjection() {
        return new Projection(camera, getViewWidth(), getViewHeight(), padding, getDensity());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    int[] getPaddingInternal() {
        return padding.clone();
    }

    /** The view's width, or the screen's while the view has not been laid out. */
    int getViewWidth() {
        return view.getWidth() > 0 ? view.getWidth() : displayMetrics().widthPixels;
    }

    int getViewHeight() {
        return view.getHeight() > 0 ? view.getHeight() : displayMetrics().heightPixels;
    }

    float getDensity() {
        return displayMetrics().density;
    }

    private DisplayMetrics displayMetrics() {
        return view.getResources().getDisplayMetrics();
    }

    // --- map state ---

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return true;
    }

    /** Like the real map, the my-location layer needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // --- listeners ---

    /** Nothing here taps the bare map, so the listener is never called. */
    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    /** Nothing here taps an info window, so the listener is never called. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Nothing here taps a circle, so the listener is never called. */
    public void setOnCircleClickListener(OnCircleClickListener listener) {
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        onGroundOverlayClickListener = listener;
    }

    /** Called once the map has finished rendering; at once if it already has. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (rendered) {
            if (callback != null) {
                callback.onMapLoaded();
            }
        } else {
            onMapLoadedCallback = callback;
        }
    }

    // --- what a user does (stand-in methods for tests) ---

    /**
     * Stand-in: a tap on a shown marker. The marker click listener runs; unless it returns true,
     * the map does what the real one does by default: it opens the marker's info window (when
     * the marker has a title or an info window adapter is set) and centres the camera on it.
     *
     * @return what the listener returned
     */
    public boolean performMarkerClick(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            throw new IllegalStateException(marker + " is not shown on this map");
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        if (marker.getTitle() != null || infoWindowAdapter != null) {
            marker.showInfoWindow();
        }
        applyCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }

    /** Stand-in: a tap on a polygon; only clickable polygons report it. */
    public void performPolygonClick(Polygon polygon) {
        if (!polygons.contains(polygon) || !polygon.isVisible()) {
            throw new IllegalStateException(polygon + " is not shown on this map");
        }
        if (polygon.isClickable() && onPolygonClickListener != null) {
            onPolygonClickListener.onPolygonClick(polygon);
        }
    }
}
