/* Stand-in for Maps v1 MapController (com.google.android.maps, no longer served): moves a MapView's centre and sets its zoom level. */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /** Moves the centre to point (at once: there is no animation). */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Sets the zoom, kept between 1 and the map's maximum, and returns the zoom set. */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    /** Zooms in as far as the view still shows the given spans (in microdegrees) around the centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : MapView.TILE_SIZE;
        int height = mapView.getHeight() > 0 ? mapView.getHeight() : MapView.TILE_SIZE;
        double fit = Double.MAX_VALUE;
        if (lonSpanE6 > 0) {
            fit = Math.min(fit, width * MapView.FULL_TURN_E6 / ((double) MapView.TILE_SIZE * lonSpanE6));
        }
        if (latSpanE6 > 0) {
            fit = Math.min(fit, height * MapView.FULL_TURN_E6 / ((double) MapView.TILE_SIZE * latSpanE6));
        }
        if (fit != Double.MAX_VALUE) {
            mapView.setZoomLevel((int) Math.floor(Math.log(fit) / Math.log(2)));
        }
    }
}
