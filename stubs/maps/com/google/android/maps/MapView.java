/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It is not a map renderer: no tiles, no network. It keeps just what GPS Tag calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a centre and a zoom (the span in microdegrees that fits the view's shorter side), draws a
 * plain background and then its overlays, and hands taps to them, the top one first.
 */
public class MapView extends FrameLayout {
    static final int WORLD_SPAN_E6 = 360000000;
    static final int MIN_SPAN_E6 = 1000;

    GeoPoint center = new GeoPoint(0, 0);
    int spanE6 = 1000000;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEB, 0xE0));
        for (Overlay overlay : new ArrayList<Overlay>(overlays))
            overlay.draw(canvas, this, false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--)
                if (overlays.get(i).onTap(p, this))
                    break;
        }
        return true;
    }
}
