/* Stand-in for Maps v1 ItemizedOverlay (com.google.android.maps, no longer served): an overlay of items that the subclass supplies through size()/createItem() and that populate() reads in; draws each item's marker and hands a tap on a marker to the subclass's onTap(index). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items in again: createItem(i) for every i below size(). */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /** The middle of the items' bounds, or null when there are none. */
    public GeoPoint getCenter() {
        if (items.isEmpty()) {
            return null;
        }
        int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
        for (Item item : items) {
            GeoPoint p = item.getPoint();
            minLat = Math.min(minLat, p.getLatitudeE6());
            maxLat = Math.max(maxLat, p.getLatitudeE6());
            minLon = Math.min(minLon, p.getLongitudeE6());
            maxLon = Math.max(maxLon, p.getLongitudeE6());
        }
        return new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLon + maxLon) / 2));
    }

    /** The stand-in draws no focused marker, so the index is not kept. */
    protected void setLastFocusedIndex(int i) {
    }

    /** The item at index was tapped; a subclass says what follows. */
    protected boolean onTap(int index) {
        return true;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point itemPoint = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(items.get(i));
            if (marker == null) {
                continue;
            }
            projection.toPixels(items.get(i).getPoint(), itemPoint);
            Rect bounds = marker.getBounds();
            if (bounds.contains(tap.x - itemPoint.x, tap.y - itemPoint.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        Point point = new Point();
        for (Item item : new ArrayList<>(items)) {
            Drawable marker = markerOf(item);
            if (marker != null) {
                projection.toPixels(item.getPoint(), point);
                canvas.save();
                canvas.translate(point.x, point.y);
                marker.draw(canvas);
                canvas.restore();
            }
        }
    }

    /** Sets the marker's bounds so that its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    private Drawable markerOf(Item item) {
        Drawable own = item.getMarker(0);
        return own != null ? own : defaultMarker;
    }
}
