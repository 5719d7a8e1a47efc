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

    /** Zooms so that spans of this many microdegrees fit the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latSpanE6 = Math.max(latSpanE6, MapView.MIN_SPAN_E6);
        mapView.lonSpanE6 = Math.max(lonSpanE6, MapView.MIN_SPAN_E6);
        mapView.invalidate();
    }
}
