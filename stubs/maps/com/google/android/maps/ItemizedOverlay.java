/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves.
 * It is not a map renderer: no tiles, no network. It keeps just what GPS Tag calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/** Draws a marker at each of its items and reports a tap on one. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final ArrayList<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Puts the marker's centre on its point. */
    protected static Drawable boundCenter(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through size() and createItem(). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++)
            items.add(createItem(i));
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Point point = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), point);
            canvas.save();
            canvas.translate(point.x, point.y);
            markerOf(item).draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        Point point = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            mapView.getProjection().toPixels(items.get(i).getPoint(), point);
            if (markerOf(items.get(i)).getBounds().contains(tap.x - point.x, tap.y - point.y))
                return onTap(i);
        }
        return false;
    }

    /** A tap on the item at this index; true when it was handled. */
    protected boolean onTap(int index) {
        return false;
    }
}
