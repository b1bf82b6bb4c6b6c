// Stand-in for the Google Play services host's maps TileProvider: the interface through which a tile overlay supplies image tiles (android-maps-utils' heatmap implements it).
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
