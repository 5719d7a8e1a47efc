/*
 * Shows whether GPS, a network connection and W_service are available, along with the figures
 * stored in the "STATISTICS" SharedPreferences file. Load_params reads every value and fills the
 * views. It runs once in onCreate and again on the UI thread whenever any key in that file
 * changes, through a listener that is registered in onCreate and removed in onDestroy.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class W_statistics extends Activity {

	public Resources res;
	private SharedPreferences statistics;
	/**
	 * Kept in a field because SharedPreferences holds registered listeners only weakly, so an
	 * anonymous listener stored nowhere else could be collected.
	 */
	private OnSharedPreferenceChangeListener stat_listener;

	// The activity has become visible (it is now "resumed").
	@Override
	protected void onResume() {
		super.onResume();
	}

	// The activity is about to be destroyed.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		statistics.unregisterOnSharedPreferenceChangeListener(stat_listener);
	}

	// Another activity is taking focus (this activity is about to be
	// "paused").
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must precede setContentView; it enables the title spinner that Load_params shows while
		// it works.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.statistics);

		// Getting external resources
		res = getResources();

		statistics = getSharedPreferences("STATISTICS", Context.MODE_PRIVATE);

		stat_listener = new OnSharedPreferenceChangeListener() {

			// Any changed key reloads all fields, not just that key; runOnUiThread runs the reload
			// at once when already on the UI thread and posts it otherwise.
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Runnable rnb = new Runnable() {
					public void run() {
						Load_params();
					}
				};
				W_statistics.this.runOnUiThread(rnb);

			}
		};
		statistics.registerOnSharedPreferenceChangeListener(stat_listener);

		Load_params();
	}

	private void Load_params() {

		setProgressBarIndeterminateVisibility(true);

		W_log.d("Loading params from statistics activity");

		Drawable accept = res.getDrawable(R.drawable.accept);
		Drawable deny = res.getDrawable(R.drawable.deny);

		ImageView gps = (ImageView) findViewById(R.id.gps);
		ImageView internet = (ImageView) findViewById(R.id.internet);
		ImageView service = (ImageView) findViewById(R.id.service);

		gps.setImageDrawable(Have_gps() ? accept : deny);

		internet.setImageDrawable(Have_internet() ? accept : deny);

		// The condition is inverted and the branches swapped, so the running service gets accept,
		// as the other two icons do.
		service.setImageDrawable(!Is_service_running() ? deny : accept);

		TextView bb_size = (TextView) findViewById(R.id.bb_size);
		TextView last_lat = (TextView) findViewById(R.id.last_lat);
		TextView last_lon = (TextView) findViewById(R.id.last_lon);
		TextView last_time = (TextView) findViewById(R.id.last_time);
		TextView last_speed = (TextView) findViewById(R.id.last_speed);
		TextView last_accuracy = (TextView) findViewById(R.id.last_accuracy);
		TextView last_height = (TextView) findViewById(R.id.last_height);
		TextView last_course = (TextView) findViewById(R.id.last_course);
		TextView last_sats = (TextView) findViewById(R.id.last_sats);
		TextView listener_count = (TextView) findViewById(R.id.listener_count);
		TextView msg_count = (TextView) findViewById(R.id.msg_count);
		TextView img_count = (TextView) findViewById(R.id.img_count);
		TextView text_count = (TextView) findViewById(R.id.text_count);

		// Each read falls back to 0 for an absent key, so before anything has been stored every
		// field shows zero and the time shows the start of the epoch.
		bb_size.setText(String.valueOf(statistics.getLong("bb_size", 0)));

		last_lat.setText(statistics.getFloat("last_lat", 0) + getString(R.string.symb_degree));
		last_lon.setText(statistics.getFloat("last_lon", 0) + getString(R.string.symb_degree));

		Date date_msg = new Date(statistics.getLong("last_time", 0));
		// The "s" pattern is replaced at once; the newline in the new pattern puts the date and
		// the time on two lines.
		SimpleDateFormat formatter = new SimpleDateFormat("s");
		formatter.applyPattern("dd.MM.yy\nHH:mm:ss");
		last_time.setText(formatter.format(date_msg));

		// The cast truncates toward zero, so a stored 12.9 shows as 12.
		last_speed.setText(String.valueOf((int) statistics.getFloat("last_speed", 0)) + getString(R.string.kph));
		last_accuracy.setText(statistics.getFloat("last_accuracy", 0) + getString(R.string.m));
		last_height.setText(String.valueOf(statistics.getInt("last_height", 0)) + getString(R.string.m));
		last_course.setText(statistics.getInt("last_course", 0) + getString(R.string.symb_degree));
		last_sats.setText(String.valueOf(statistics.getInt("last_sats", 0)));

		listener_count.setText(String.valueOf(statistics.getLong("listener_count", 0)));

		// Each counter pair is shown as sent/lost, for example 15 sent and 2 lost gives "15/2".
		msg_count.setText(String.valueOf(statistics.getLong("send_msg_count", 0)) + "/"
				+ String.valueOf(statistics.getLong("lost_msg_count", 0)));
		img_count.setText(String.valueOf(statistics.getLong("send_img_count", 0)) + "/"
				+ String.valueOf(statistics.getLong("lost_img_count", 0)));
		text_count.setText(String.valueOf(statistics.getLong("send_text_count", 0)) + "/"
				+ String.valueOf(statistics.getLong("lost_text_count", 0)));

		setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Scans every running service for the exact class name, so renaming or moving W_service makes
	 * this return false.
	 */
	private boolean Is_service_running() {
		boolean service_running = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("bravaro.GPS_Tag.W_service".equals(service.service.getClassName()))
				service_running = true;
		}
		return service_running;
	}

	/**
	 * Checks only the GPS provider's enabled setting, not whether a fix is available.
	 */
	public boolean Have_gps() {
		LocationManager new_locman = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = new_locman.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gps_enabled;
	}

	public boolean Have_internet() {
		boolean connected = false;
		ConnectivityManager mConnect = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null result means there is no active network; both null and not connected give false.
		NetworkInfo mConnectivity = mConnect.getActiveNetworkInfo();
		if (mConnectivity != null)
			if (mConnectivity.isConnected())
				connected = true;
		return connected;
	}
}
