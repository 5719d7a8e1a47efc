/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It is not a map renderer: no tiles, no network. It keeps just what GPS Tag calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Maps geo points to view pixels from the MapView's centre and zoom, and back. */
public class Projection {
    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    // pixels per microdegree, one scale for both axes so that the span fits the shorter side
    private double scale() {
        return Math.min(mapView.getWidth(), mapView.getHeight()) / (double) mapView.spanE6;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null)
            out = new Point();
        double scale = scale();
        out.x = (int) Math.round(mapView.getWidth() / 2.0
                + (in.getLongitudeE6() - mapView.center.getLongitudeE6()) * scale);
        out.y = (int) Math.round(mapView.getHeight() / 2.0
                - (in.getLatitudeE6() - mapView.center.getLatitudeE6()) * scale);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        double scale = scale();
        return new GeoPoint(
                (int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale),
                (int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale));
    }
}
