/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It is not a map renderer: no tiles, no network. It keeps just what GPS Tag calls.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    /**
     * Zooms to the nearest of the discrete levels, each half the span of the one before, whose
     * span holds spans of this many microdegrees, so that points that far apart lie in the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int span = MapView.WORLD_SPAN_E6;
        while (span / 2 >= Math.max(MapView.MIN_SPAN_E6, Math.max(latSpanE6, lonSpanE6)))
            span /= 2;
        mapView.spanE6 = span;
        mapView.invalidate();
    }
}
