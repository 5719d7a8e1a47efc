/*
 * Shows the image file whose path comes in the intent's path extra, stretched to fill the view.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

public class W_fullscrimg extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_scr_img);

		ImageView img = (ImageView) findViewById(R.id.full_scr_image);
		img.setScaleType(ScaleType.FIT_XY);

		String path = this.getIntent().getStringExtra("path");
		// decodeFile returns null for a missing or unreadable file, which leaves the view empty.
		img.setImageBitmap(BitmapFactory.decodeFile(path));

	}
}
