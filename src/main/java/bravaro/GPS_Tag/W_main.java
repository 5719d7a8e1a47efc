/*
 * Main menu screen of the app, built from a preference layout whose entries act as buttons that
 * open other screens. onCreate loads two preference files, wires each entry's click listener and
 * sets the start/stop entry to match whether W_service is running. The settings and start/stop
 * entries go through CheckAccess, which can ask for a password before opening settings or toggling
 * the service. Service stop/start runs on worker threads behind a shared progress dialog, then
 * posts to a Handler so the entries are updated on the UI thread. The send-message title shows the
 * "newMsgsCount" value, refreshed in onCreate, in onResume and by a listener registered in
 * onCreate and removed in onDestroy.
 */
package bravaro.GPS_Tag;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

public class W_main extends PreferenceActivity {
	
	public Resources res;
	public W_icon_pref settings;
	public W_icon_pref statistics;
	public W_icon_pref send_msg;
	public W_icon_pref send_img;
	public W_icon_pref start_stop;
	public W_icon_pref map;
	public Handler handler;
	/**
	 * Static so the worker threads started below can dismiss it; each restart or toggle replaces
	 * it with a new dialog.
	 */
	public static ProgressDialog dialog;
	
	/**
	 * Holds the first-run flag, the debug flag and the password options; statistics_s holds
	 * "newMsgsCount".
	 */
	private SharedPreferences settings_s;
	private SharedPreferences statistics_s;
	private SharedPreferences.OnSharedPreferenceChangeListener msg_listener;
	
	/**
	 * Starts as true and is overwritten in onCreate from the "debug_mode" setting.
	 */
	public static boolean debug_mode = true;
	
	public static void Set_debug(boolean value){
		debug_mode = value;
	}
	
	/**
	 * Returns true for the three menu items handled here; the help item opens the address stored
	 * in the "docs" string resource with whatever app handles ACTION_VIEW.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    Intent intent;
	    switch (item.getItemId()) {
	    case R.id.quit:
	    	finish();
	    	break;
	    case R.id.about:
	    	intent = new Intent(this, W_about.class);
	    	startActivity(intent);
	    	break;
	    case R.id.help:
	    	intent = new Intent(Intent.ACTION_VIEW,
	                Uri.parse(getString(R.string.docs)));
			startActivity(intent);
	    	break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The plain title is set first so that a count of 0 drops the old suffix; a count of 3
		// gives the title followed by "(3)".
		send_msg.setTitle(getString(R.string.send_msg));
		if(statistics_s.getInt("newMsgsCount", 0) != 0) {
			send_msg.setTitle(getString(R.string.send_msg) + "(" +
					String.valueOf(statistics_s.getInt("newMsgsCount", 0)) + ")");
		}
	 }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate so the listener stops touching this activity's
		// views once it is gone.
		statistics_s.unregisterOnSharedPreferenceChangeListener(msg_listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/* Ставим обработчик исключений */
		Thread.setDefaultUncaughtExceptionHandler(new W_exception());
		
		// Both files are private to the app, and any code that opens the same names shares the
		// same data.
		settings_s = getSharedPreferences("SETIINGS", MODE_PRIVATE);
		statistics_s = getSharedPreferences("STATISTICS", MODE_PRIVATE);
		
		msg_listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences prefs, String key) {
				// Changes to any other key are ignored.
				if(key.compareTo("newMsgsCount") == 0){
					Runnable rnb = new Runnable() {
						@Override
						public void run() {
							send_msg.setTitle(getString(R.string.send_msg));
							if(statistics_s.getInt("newMsgsCount", 0) != 0) {
								send_msg.setTitle(getString(R.string.send_msg) + "(" +
										String.valueOf(statistics_s.getInt("newMsgsCount", 0)) + ")");
							}
						}
					};
					// The change can be committed from any thread, but preference views may only
					// be touched on the UI thread.
					runOnUiThread(rnb);
				}
			}
		};
		
		// The listener is kept in a field because SharedPreferences holds registered listeners
		// only weakly.
		statistics_s.registerOnSharedPreferenceChangeListener(msg_listener);
		// Read before the layout is built, so log calls made later in onCreate already see the
		// stored debug setting.
		Set_debug(settings_s.getBoolean("debug_mode", true));

		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.main_settings);
		res = getResources();
		
		// These keys must match main_settings; a key that is not found yields null, and the
		// setIcon calls below would then throw.
		statistics = (W_icon_pref) findPreference("Statistics and status");
		send_msg = (W_icon_pref) findPreference("Send message");
		send_img = (W_icon_pref) findPreference("Send image");
		settings = (W_icon_pref) findPreference("Settings");
		start_stop = (W_icon_pref) findPreference("Start or stop service");
		map = (W_icon_pref) findPreference("map");
		
		/* Поигрались с кнопкой включить/выключить */
		if(is_service_running()) {
			// The entry reflects the service state when the screen is created; later changes are
			// applied by the Handler in StartStopService.
			start_stop.setTitle(R.string.title_stop);
			start_stop.setSummary(R.string.sum_stop);
			start_stop.setIcon(res.getDrawable(R.drawable.stop_serv_icon));
			send_img.setEnabled(true);
			send_img.setIcon(res.getDrawable(R.drawable.send_img_icon));
		}
		else {
			start_stop.setTitle(R.string.title_start);
			start_stop.setSummary(R.string.sum_start);
			start_stop.setIcon(res.getDrawable(R.drawable.start_serv_icon));
			send_img.setEnabled(false);
			send_img.setIcon(res.getDrawable(R.drawable.send_img_icon_dis));
		}
		
		Drawable statistics_icon = res.getDrawable(R.drawable.statistics_icon);
		Drawable send_msg_icon = res.getDrawable(R.drawable.send_msg_icon);
		Drawable settings_icon = res.getDrawable(R.drawable.setting_icon);
		Drawable map_icon = res.getDrawable(R.drawable.show_on_map);
		
		statistics.setIcon(statistics_icon);
		send_msg.setIcon(send_msg_icon);
		send_msg.setTitle(getString(R.string.send_msg));
		if(statistics_s.getInt("newMsgsCount", 0) != 0) {
			send_msg.setTitle(getString(R.string.send_msg) + "(" +
					String.valueOf(statistics_s.getInt("newMsgsCount", 0)) + ")");
		}
		settings.setIcon(settings_icon);
		map.setIcon(map_icon);
		
		/* Если первый старт, то пользователю надо что-то настроить */
		if(settings_s.getBoolean("first_strart", true)) {
			W_log.d("First start app on the this device.");
			// The flag is cleared right after the dialog is shown, whatever the user picks, so the
			// question appears only once per install.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.first_run);
			alert.setCancelable(true);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Request code 1 sends the return from settings to onActivityResult, which
					// restarts the service.
					startActivityForResult(new Intent(W_main.this, W_settings.class), 1);
				}
			});
			alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.create();
			alert.show();
			
			SharedPreferences.Editor edit = settings_s.edit();
			edit.putBoolean("first_strart" , false);
			edit.commit();
		}
		
		map.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this, W_map.class));
				return true;
			}
		});
		
		statistics.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this, W_statistics.class));
				return true;
			}
		});
		
		send_msg.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this, W_messages.class));
				return true;
			}
		});
		
		send_img.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(W_main.this, W_send_img.class));
				return true;
			}
		});
		
		/* Нужно спросить пароль, если такой ввод запрошен в настройках */
		settings.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return CheckAccess(preference);
			}
		});
		
		start_stop.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return CheckAccess(preference);
			}
		});
		
		try {
			// Looks up this package's own info only to write its version name to the log.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			W_log.d("Started main screen of GPS Tag. Version=" + pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			W_log.d(e);
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request that ends with RESULT_OK restarts the service; other results leave it as it
		// is.
		if(resultCode == RESULT_OK){
			// Created here on the UI thread, so the toast runs on the UI thread even though the
			// worker sends the message.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					W_log.d("Service successfully restarted after changing settings");
					Toast.makeText(W_main.this, R.string.service_restarted, Toast.LENGTH_SHORT).show();
				}
			};
			
			// The worker stops the service, waits 200 ms, starts it again, dismisses the dialog
			// and then signals the handler.
			dialog = ProgressDialog.show(W_main.this, "", getString(R.string.please_wait), true);
			Thread thr = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						// An interrupted sleep dismisses the dialog early, but the stop and start
						// steps still run.
						dialog.dismiss();
						W_log.d(e);
						e.printStackTrace();
					}
					stopService(new Intent(W_main.this, W_service.class));
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						dialog.dismiss();
						W_log.d(e);
						e.printStackTrace();
					}
					startService(new Intent(W_main.this, W_service.class));
					dialog.dismiss();
					handler.sendEmptyMessage(1);
				}
			});
			thr.start();
		}
	}
	
	/**
	 * Scans every running service (the limit is Integer.MAX_VALUE) for W_service's fully qualified
	 * class name; that string must match the class if it is renamed or moved.
	 */
	private boolean is_service_running() {
		ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("bravaro.GPS_Tag.W_service".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Always returns true, so the click is consumed even when the password check fails. The
	 * preference key picks the action: "Settings" opens settings with request code 1, and any
	 * other key toggles the service.
	 */
	private boolean CheckAccess(final Preference preference) {
		// When a password is required, the action runs only after the OK button is pressed and the
		// typed text equals the stored "gpstag_password"; Cancel does nothing.
		if(settings_s.getBoolean("use_password_gpstag", false)) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater)preference.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate(R.layout.check_access,
					(ViewGroup) findViewById(R.id.layout_access_dialog));
			alert.setTitle(getString(R.string.enter_password));
			// Not cancelable, so the dialog closes only through OK or Cancel.
			alert.setCancelable(false);
			alert.setView(layout);
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					EditText passw = (EditText) layout.findViewById(R.id.access_password);
					if(passw.getText().toString().equals(
							settings_s.getString("gpstag_password", ""))) {
						if(preference.getKey().equals("Settings")) {
							startActivityForResult(new Intent(W_main.this, W_settings.class), 1);
						}
						else {
							StartStopService();
						}
					}
					else {
						Toast.makeText(W_main.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
					}
				}
			});
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.create();
			alert.show();
		}
		else {
			if(preference.getKey().equals("Settings")) {
				startActivityForResult(new Intent(this, W_settings.class), 1);
			}
			else {
				StartStopService();
			}
		}
		return true;
	}
	
	/**
	 * The Handler message encodes the outcome: what == 1 means the service was stopped, so the
	 * start controls are shown and image sending is disabled; what == 0 means it was started.
	 */
	private void StartStopService() {
		handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 1) {
						start_stop.setTitle(R.string.title_start);
						start_stop.setSummary(R.string.sum_start);
						start_stop.setIcon(res.getDrawable(R.drawable.start_serv_icon));
						send_img.setEnabled(false);
						send_img.setIcon(res.getDrawable(R.drawable.send_img_icon_dis));
					}
					else {
						start_stop.setTitle(R.string.title_stop);
						start_stop.setSummary(R.string.sum_stop);
						start_stop.setIcon(res.getDrawable(R.drawable.stop_serv_icon));
						send_img.setEnabled(true);
						send_img.setIcon(res.getDrawable(R.drawable.send_img_icon));
					}
				}
			};
		
		dialog = ProgressDialog.show(W_main.this, "", getString(R.string.please_wait), true);
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				Message result = new Message();
				// The state is checked again on the worker thread when it runs, so the toggle
				// follows the actual service state, not the entry's title.
				if(is_service_running()) {
					stopService(new Intent(W_main.this, W_service.class));
					result.what = 1;
					handler.sendMessage(result);
				}
				else {
					startService(new Intent(W_main.this, W_service.class));
					result.what = 0;
					handler.sendMessage(result);
				}
				// The dialog is dismissed after the message is queued, and the UI update runs
				// later on the main thread.
				dialog.dismiss();
			}
		});
		thr.start();
	}
}
