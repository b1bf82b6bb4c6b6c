// Stand-in for the Google Play services host's maps PatternItem: one element (dash, dot or gap) of a stroke pattern, kept by the stand-in line and polygon options.
package com.google.android.gms.maps.model;

public class PatternItem {
    private final int type;
    private final Float length;

    public PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
