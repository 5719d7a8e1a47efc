/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It is not a map renderer: no tiles, no network. It keeps just what GPS Tag calls.
 */
package com.google.android.maps;

import android.app.Activity;

/** An activity that holds a MapView. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
