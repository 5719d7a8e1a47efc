/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It is not a map renderer: no tiles, no network. It keeps just what GPS Tag calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap on the map at this point; true when the overlay took it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
