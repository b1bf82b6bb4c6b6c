// Stand-in for the Google Play services host's maps Polygon: a polygon kept on the stand-in GoogleMap (outline, holes, stroke and fill, z-index, visibility, tag) until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final String id;
    private final Collection<?> onMap;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    /**
     * Unlike the Play services Polygon, this stub has no setPoints, setHoles or stroke and fill
     * setters, so outline, holes, colours and stroke width stay as the options set them.
     */
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private float zIndex;
    private boolean visible;
    private boolean clickable;
    private Object tag;

    /** Made by the stand-in GoogleMap: onMap is the map's collection that holds this polygon. */
    public Polygon(String id, PolygonOptions options, Collection<?> onMap) {
        this.id = id;
        this.onMap = onMap;
        this.points = new ArrayList<>(options.points);
        this.holes = new ArrayList<>();
        for (List<LatLng> hole : options.holes) {
            this.holes.add(new ArrayList<>(hole));
        }
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.strokeWidth = options.strokeWidth;
        this.zIndex = options.zIndex;
        this.visible = options.visible;
        this.clickable = options.clickable;
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        onMap.remove(this);
    }

    @Override
    public String toString() {
        return "Polygon{" + id + " " + points.size() + " points}";
    }
}
