/* Stand-in for Maps v1 MapView (com.google.android.maps, no longer served): a ViewGroup that keeps the map's centre, zoom and overlays as state, draws its overlays, hands taps to them (top one first), pans on drag, and places child views at map points. It draws no map tiles. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    static final int TILE_SIZE = 256;
    static final double FULL_TURN_E6 = 360_000_000.0;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    private final GestureDetector gestureDetector;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;
    private boolean builtInZoomControls;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint point = getProjection().fromPixels((int) e.getX(), (int) e.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(point, MapView.this)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                double microdegreesPerPixel = 1 / pixelsPerMicrodegree();
                setMapCenter(new GeoPoint(
                        (int) (center.getLatitudeE6() - distanceY * microdegreesPerPixel),
                        (int) (center.getLongitudeE6() + distanceX * microdegreesPerPixel)));
                return true;
            }
        });
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** It draws no tiles, so satellite mode changes nothing. */
    public void setSatellite(boolean on) {
    }

    public void setBuiltInZoomControls(boolean on) {
        // The flag is only stored and no zoom buttons appear, whereas the real MapView shows its
        // zoom controls when this is on.
        builtInZoomControls = on;
    }

    /** Converts between map points and this view's pixels (a flat projection around the centre). */
    public Projection getProjection() {
        final GeoPoint c = center;
        // Latitude gets the same pixels per microdegree as longitude. This flat scale differs from
        // the Mercator map of the real MapView, so away from the equator points land at other
        // pixels than on a real map.
        final double scale = pixelsPerMicrodegree();
        final int halfWidth = getWidth() / 2;
        final int halfHeight = getHeight() / 2;
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                p.x = (int) Math.round(halfWidth + (in.getLongitudeE6() - c.getLongitudeE6()) * scale);
                p.y = (int) Math.round(halfHeight - (in.getLatitudeE6() - c.getLatitudeE6()) * scale);
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - halfHeight) / scale),
                        (int) Math.round(c.getLongitudeE6() + (x - halfWidth) / scale));
            }
        };
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        invalidate();
        requestLayout();
    }

    int setZoomLevel(int level) {
        zoomLevel = Math.max(1, Math.min(MAX_ZOOM, level));
        invalidate();
        requestLayout();
        return zoomLevel;
    }

    private double pixelsPerMicrodegree() {
        return TILE_SIZE * Math.pow(2, zoomLevel) / FULL_TURN_E6;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<>(overlays)) {
            // Each overlay is drawn once, with shadow false. The real MapView draws every overlay
            // twice: a shadow pass with true, then a pass with false.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        Point point = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
                LayoutParams mapParams = (LayoutParams) params;
                projection.toPixels(mapParams.point, point);
                int left = point.x + mapParams.x - width / 2;
                int top = point.y + mapParams.y - height;
                child.layout(left, top, left + width, top + height);
            } else {
                child.layout(0, 0, width, height);
            }
        }
    }

    /** Places a child with its bottom centre at a map point, moved by (x, y) pixels. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        public int x;
        public int y;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
        }
    }
}
