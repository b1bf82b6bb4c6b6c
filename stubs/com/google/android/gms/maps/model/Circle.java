// Stand-in for the Google Play services host's maps Circle: a circle kept on the stand-in GoogleMap (centre, radius, stroke and fill, visibility, tag) until remove().
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final String id;
    /**
     * Unlike the Play services Circle, this stub has no getRadius, setCenter, setRadius,
     * setClickable or z-index, so centre, radius and clickability stay as the options set them.
     */
    private final Collection<?> onMap;
    private final LatLng center;
    private final double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private boolean visible;
    private final boolean clickable;
    private Object tag;

    /** Made by the stand-in GoogleMap: onMap is the map's collection that holds this circle. */
    public Circle(String id, CircleOptions options, Collection<?> onMap) {
        this.id = id;
        this.onMap = onMap;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
        this.visible = options.visible;
        this.clickable = options.clickable;
    }

    public String getId() {
        return id;
    }

    public LatLng getCenter() {
        return center;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        this.fillColor = color;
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
        return "Circle{" + id + " " + center + " r=" + radius + "m tag=" + tag + "}";
    }
}
