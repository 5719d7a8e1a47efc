package bravaro.GPS_Tag.mapUtility;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import bravaro.GPS_Tag.R;

/**
 * Markers that open a balloon with the tapped item's title and snippet over the map at that item.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

	private MapView mapView;
	private View balloon;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * A tap on the open balloon of the item at this index.
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(final int index) {
		final Item item = getItem(index);
		hideBalloon();

		balloon = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon, mapView, false);
		((TextView) balloon.findViewById(R.id.balloon_title)).setText(item.getTitle());
		((TextView) balloon.findViewById(R.id.balloon_snippet)).setText(item.getSnippet());
		balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBalloonTap(index, item);
			}
		});

		// The balloon's top left corner is put at the item's point, moved back where the view ends
		Point point = mapView.getProjection().toPixels(item.getPoint(), null);
		balloon.measure(View.MeasureSpec.makeMeasureSpec(mapView.getWidth(), View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(mapView.getHeight(), View.MeasureSpec.AT_MOST));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Math.max(0, Math.min(point.x, mapView.getWidth() - balloon.getMeasuredWidth()));
		params.topMargin = Math.max(0, Math.min(point.y, mapView.getHeight() - balloon.getMeasuredHeight()));
		mapView.addView(balloon, params);
		return true;
	}

	public void hideBalloon() {
		if (balloon != null) {
			mapView.removeView(balloon);
			balloon = null;
		}
	}
}
