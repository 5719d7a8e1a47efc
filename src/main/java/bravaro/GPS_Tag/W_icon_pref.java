package bravaro.GPS_Tag;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Menu entry of W_main and W_send_img. The framework's Preference keeps and shows the icon given
 * through setIcon(Drawable).
 */
public class W_icon_pref extends Preference {

	public W_icon_pref(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
