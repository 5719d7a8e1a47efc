/*
 * Shows the about layout and fills its version line with the app name, a space and the installed
 * versionName, such as "GPS Tag 1.0".
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About screen: the application name and its version.
 */
public class W_about extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView version = (TextView) findViewById(R.id.about_version);
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version.setText(getString(R.string.app_name) + " " + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// On a failed lookup the line keeps the layout's own text.
			W_log.d(e);
			e.printStackTrace();
		}
	}
}
