/*
 * Shows and edits the app's settings screen, and stores every value in the private "SETIINGS"
 * preferences file instead of the framework's default preferences. onCreate inflates the
 * preference layout and calls Load_settings, which reads each key with a coded default, fills the
 * matching widget and summary, and attaches a change listener that validates, commits and
 * redisplays the new value. Each listener returns false, so the framework leaves storage and
 * display to it, and most listeners also set the shared changed flag. On Back, changed together
 * with a running W_service brings up a restart prompt whose answer is returned as the activity
 * result. The options menu sends the log file, resets to defaults and shows the version.
 */
package bravaro.GPS_Tag;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class W_settings extends PreferenceActivity {
	
	/**
	 * Private preferences file "SETIINGS" (MODE_PRIVATE). Every key written here must match the keys
	 * other components read from the same file.
	 */
	private SharedPreferences settings;
	
	/**
	 * Widget handles looked up by key in Load_settings. Each listener writes its new value to
	 * settings under the same key and then updates its widget through these fields.
	 */
	private ListPreference mode_of_service;
	private EditTextPreference mode_timeout;
	private CheckBoxPreference data_roaming;
	private CheckBoxPreference show_notification;
	private CheckBoxPreference use_sound_and_vibrate;
	private ListPreference server_addres;
	private CheckBoxPreference always_online;
	private EditTextPreference unit_id;
	private EditTextPreference unit_password;
	private CheckBoxPreference use_password;
	private CheckBoxPreference filtering;
	private EditTextPreference min_time;
	private EditTextPreference min_dist;	
	private EditTextPreference max_accuracy;
	private EditTextPreference max_speed;
	private EditTextPreference change_course;
	private EditTextPreference change_speed;
	private ListPreference location_mode;
	private CheckBoxPreference use_stock_camera_app;
	private CheckBoxPreference debug_mode;
	private CheckBoxPreference startup;    
	private EditTextPreference img_packet_size;
	private CheckBoxPreference use_password_gpstag;
	private EditTextPreference gpstag_password;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass must be set up before any preferences are added to the screen.
		super.onCreate(savedInstanceState);
		
		// Opened before Load_settings because every load and every listener reads and writes
		// through this handle.
		this.settings=getSharedPreferences("SETIINGS", MODE_PRIVATE);
		
		// Inflates the preference widgets so that findPreference in Load_settings can find them by
		// key. It must run first, or those lookups would find nothing.
		addPreferencesFromResource(R.xml.settings);
		
		// Fills every widget from the stored values and installs the change listeners.
		Load_settings();
	}

	/**
	 * Set to true by most change listeners and never cleared in this class, so once one of those
	 * settings is edited it stays true for this activity instance. Only onKeyDown reads it, to
	 * decide whether to offer a restart.
	 */
	private boolean changed = false;	
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the send-log item. The reset and default paths replace it with the
		// superclass result.
		boolean handled = true;
		
		Intent send_log;
				
	    switch (item.getItemId())
	    {
	    	
	    	case R.id.send_log:
	    				    	     
	    		send_log = new Intent(Intent.ACTION_SEND);         
	    		send_log.setType("*/*"); 
	    		send_log.putExtra(Intent.EXTRA_EMAIL, new String[] { "logs@vendor.example" });
	    		send_log.putExtra(Intent.EXTRA_SUBJECT, "GPS Tag log file");
	    		send_log.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/.GPS Tag/logs/log.txt"));	    	    	
	    		send_log.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_log_text));
	    		
	    		try {
	                // The chooser lets the user pick a sending app. If no activity can handle
	                // ACTION_SEND, startActivity throws and a toast is shown instead of crashing.
	                startActivity(Intent.createChooser(send_log, "Send log..."));
	            }catch (ActivityNotFoundException ex) {
	                Toast.makeText(this, getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
	            }
	    		
	    		break;
	    	
	    	case R.id.reset_default:
	    		
	    		// clear removes every key in the file, so each getX call in Load_settings falls
	    		// back to its coded default. For example, mode_timeout reads 10 again and
	    		// location_mode reads "gps".
	    		SharedPreferences.Editor editor=settings.edit();
    			editor.clear();
    			// Within one commit the editor applies clear before the puts, so first_strart
    			// survives the wipe with the value false.
    			editor.putBoolean("first_strart", false);
    			editor.commit();
    			
    			// Reloads every widget so it shows the defaults. This also installs fresh
    			// listeners in place of the old ones.
    			Load_settings();
    			
    			W_log.d("Settings reset to default!!!");
    			
    			// falls through to the default handler
	    	
	        default:
	            
	        	// The reset item also ends up here, so its handled value is the superclass result
	        	// and not true.
	        	handled = super.onOptionsItemSelected(item);
	            break;
	           
	    }		
		
		return handled;
		
		
	}
	
	//Opions menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Fills the menu from the settings_menu resource before the version title is changed.
		getMenuInflater().inflate(R.menu.settings_menu, menu);
		
		try {			
			// Reads this app's own package info and sets the version item's title to the app name,
			// a space and versionName. If the lookup fails, the error is only logged and the menu
			// still opens.
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);			
			menu.findItem(R.id.version).setTitle(this.getString(R.string.app_name)+" "+pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			W_log.d(e);
			e.printStackTrace();
		}
				
		// Returning true makes the menu display.
		return true;
    }
	
	//Check servic running
	private boolean is_service_running(){
		// Passing Integer.MAX_VALUE asks for every running service. The result is true only if one
		// of them has exactly the class name bravaro.GPS_Tag.W_service, so renaming or moving that
		// class makes this always false.
		ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		    
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if ("bravaro.GPS_Tag.W_service".equals(service.service.getClassName())) {
		            return true;
		        }
		    }
		    return false;		
	}
	
	//Return on back button
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean handled=false;
		
		// Only Back gets special handling. Every other key goes straight to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){			
			
			// The prompt appears only when a listener set changed and the service is running.
			// Otherwise Back follows the default path, which closes the screen without setting a
			// result.
			if(changed && is_service_running()){
				
				
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
		    	
		    	alert.setTitle(R.string.restart_now);
		    	
		    	// Not cancelable, so the user must answer Yes or No; tapping outside the dialog or
		    	// pressing Back cannot dismiss it and leave the screen open.
		    	alert.setCancelable(false);
		    	
		    	alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    						    						    			
		    			Intent int_data=new Intent();
		    			
		    			// Yes is the only path in this class that calls setResult. It returns
		    			// RESULT_OK with an empty intent to the activity that started this screen.
		    			setResult(RESULT_OK , int_data);
		    			
		    			finish();

		    		}	
		    	});
		    	
		    	
		    	alert.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
		    		
		    		public void onClick(DialogInterface dialog, int which) {
		    			
		    			// No closes the screen without setting a result, so the caller receives
		    			// the default cancelled result.
		    			finish();
		    		}
		    	});
		    	
		    	
		    	alert.create();
		    	alert.show();
		        
				
			}else{
				
				// Default Back handling closes the activity. Its return value is ignored because
				// handled is set to true below.
				super.onKeyDown(keyCode, event);
			}
			
			// Back is reported as handled in both branches.
			handled=true;
			
		}else{
			
			// Keys other than Back keep the superclass behaviour and its return value.
			handled=super.onKeyDown(keyCode, event);
		
		}
		
	       return handled;
	}
	
	
	/**
	 * Binds all 24 preference widgets. Each block looks up one widget by key, shows the stored
	 * value or a coded default, and installs a listener. The listeners write to settings
	 * themselves and return false, so the framework neither stores the value nor updates the
	 * widget, and each listener sets the widget value and summary by hand. Called from onCreate
	 * and again after a reset.
	 */
	private void Load_settings(){
		
		
		//***********First Item*********************
		mode_of_service=(ListPreference)findPreference("mode_of_service");
				
		// Resources are fetched once here for the label arrays of the list preferences.
		Resources res=getResources();
		
		String[] entr_mode=res.getStringArray(R.array.entries_mode);
					
		// Two-way summary: "always_mode" shows the first label of entries_mode and any other value
		// shows the second, so entries_mode needs at least two items.
		mode_of_service.setSummary(settings.getString("mode_of_service", "always_mode").compareTo("always_mode")==0?entr_mode[0]:entr_mode[1]);
				
		mode_of_service.setValue(settings.getString("mode_of_service", "always_mode"));
		
		// Labels and stored values both come from these arrays, so entryvalues_mode must contain
		// "always_mode" for the summary and enable logic to match.
		mode_of_service.setEntries(R.array.entries_mode);
				
		mode_of_service.setEntryValues(R.array.entryvalues_mode);
					
		mode_of_service.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				W_log.d(newValue.toString());
				
				String newV=String.valueOf(newValue);
				
				// The old value is read before the commit, so the log shows the value before and
				// after the change.
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+settings.getString("mode_of_service", "always_mode") +" New value="+newV);
				
				SharedPreferences.Editor editor=settings.edit();
				// The key here is "mode_of_service", the same key that is read back just below.
				editor.putString(preference.getKey(), newV);
				editor.commit();
				
				String[] entr_mode=getResources().getStringArray(R.array.entries_mode);
				
				// Reads the value back after the commit, so the summary follows newV. For example,
				// picking always_mode shows entr_mode[0].
				preference.setSummary(settings.getString("mode_of_service", "always_mode").compareTo("always_mode")==0?entr_mode[0]:entr_mode[1]);
				
				// Because the listener returns false, the framework does not move the list
				// selection, so it is set here.
				mode_of_service.setValue(newV);
				
				changed=true;
				
				// mode_timeout is assigned later in Load_settings, but this runs only on a user
				// change after loading has finished. The timeout is editable only when the mode is
				// not always_mode.
				mode_timeout.setEnabled(newV.compareTo("always_mode")!=0);				
				
				// With false the framework stores nothing, so the commit above is the only write
				// of this value.
				return false;
			}
		}); 
		
		//***********Second Item*********************
		mode_timeout=(EditTextPreference)findPreference("mode_timeout");
				
		// The summary is the number followed by the R.string.min unit text, for example "10" plus
		// that text.
		mode_timeout.setSummary(String.valueOf(settings.getLong("mode_timeout", 10L))+getString(R.string.min));
		
		mode_timeout.setText(String.valueOf(settings.getLong("mode_timeout", 10L)));
		
		// Uses the same enable rule as the mode listener, so the starting state matches what a
		// later change would produce.
		mode_timeout.setEnabled(settings.getString("mode_of_service", "always_mode").compareTo("always_mode")!=0);
		
		mode_timeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Long newV;
				
				try{
					
					// Long.parseLong throws on empty text, non-digits or values beyond the long
					// range, and the catch below handles all of these.
					newV=Long.parseLong(newValue.toString());
					
					// The accepted range is 5 to 65535 inclusive. Outside it the stored value is
					// kept: entering 3 or 70000 with nothing stored keeps 10.
					if(newV>65535 || newV<5){
						
						newV=settings.getLong("mode_timeout", 10L);
						
					}					
					
				}catch(NumberFormatException e){
					
					// Unparseable input keeps the previous value, which is still committed again
					// and logged as the new value.
					newV=settings.getLong("mode_timeout", 10L);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getLong("mode_timeout", 10L)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				// Stored as a long, so anything reading this key must use getLong.
				editor.putLong(preference.getKey(), newV);
				editor.commit();
								
				preference.setSummary(newV.toString()+getString(R.string.min));
				
				mode_timeout.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********Third Item*********************
		data_roaming=(CheckBoxPreference)findPreference("data_roaming");
		
		// Defaults to unchecked when nothing is stored.
		data_roaming.setChecked(settings.getBoolean("data_roaming", false));
				
		data_roaming.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				// The checkbox passes a Boolean, so its string form is "true" or "false".
				// parseBoolean turns any other text into false.
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("data_roaming", false)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();
				
				// The listener returns false, so the checkbox state has to be set by hand or it
				// would stay as it was.
				data_roaming.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		}); 
				
		//***********Fourth Item*********************
		show_notification=(CheckBoxPreference)findPreference("show_notification");
		
		// Defaults to checked when nothing is stored, unlike data_roaming.
		show_notification.setChecked(settings.getBoolean("show_notification", true));
				
		show_notification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("show_notification", true)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();	
				
				show_notification.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		});
		
		//***********Fifth Item*********************
		use_sound_and_vibrate=(CheckBoxPreference)findPreference("use_sound_and_vibrate");
		
		// Defaults to unchecked.
		use_sound_and_vibrate.setChecked(settings.getBoolean("use_sound_and_vibrate", false));
				
		use_sound_and_vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("use_sound_and_vibrate", false)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				use_sound_and_vibrate.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		}); 
		
		//***********6th Item*********************
		server_addres=(ListPreference)findPreference("server_addres");
		
		String[] entr_serv=res.getStringArray(R.array.entries_serv);
					
		// Two-way summary: the first entries_serv label when the stored value equals the coded
		// default string, and the second label for anything else.
		server_addres.setSummary(settings.getString("server_addres", "203.0.113.10").compareTo("203.0.113.10")==0?entr_serv[0]:entr_serv[1]);
				
		// Selects the stored value in the list. The entries and values arrays are set right after,
		// and they must list that default string for it to appear selected.
		server_addres.setValue(settings.getString("server_addres", "203.0.113.10"));
		
		server_addres.setEntries(R.array.entries_serv);
				
		server_addres.setEntryValues(R.array.entryvalues_serv);			
		
		server_addres.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String newV=String.valueOf(newValue);
				
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+settings.getString("server_addres", "203.0.113.10") +" New value="+newV);
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putString(preference.getKey(), newV);
				editor.commit();
				
				String[] entr_serv=getResources().getStringArray(R.array.entries_serv);
				
				// Reads back after the commit, so the summary matches the choice just made.
				preference.setSummary(settings.getString("server_addres", "203.0.113.10").compareTo("203.0.113.10")==0?entr_serv[0]:entr_serv[1]);
				
				server_addres.setValue(newV);
				
				changed=true;			
				
				return false;
			}
		}); 
		
		//***********7th Item*********************
		always_online=(CheckBoxPreference)findPreference("always_online");
		
		// Defaults to checked.
		always_online.setChecked(settings.getBoolean("always_online", true));
				
		always_online.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("always_online", true)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				always_online.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		});
		
		//***********8th Item*********************
		unit_id=(EditTextPreference)findPreference("unit_id");
		
		TelephonyManager tm=(TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		
		// When no unit_id is stored, the device ID from TelephonyManager is the default. The same
		// value is shown both as the summary and in the edit box.
		unit_id.setSummary(settings.getString("unit_id", tm.getDeviceId()));
		
		unit_id.setText(settings.getString("unit_id", tm.getDeviceId()));
		
		unit_id.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String newV=String.valueOf(newValue);
				
				// The log uses "0" as the fallback for the old value, not the device ID used when
				// loading.
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+settings.getString("unit_id", "0") +" New value="+newV);
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putString(preference.getKey(), newV);
				editor.commit();    				
				
				// The ID is stored and shown exactly as typed. Empty text is accepted as well.
				preference.setSummary(newV);
				
				unit_id.setText(newV);
				
				changed=true;
				
				return false;
			}
		});
		
		//***********9th Item*********************
		use_password=(CheckBoxPreference)findPreference("use_password");
		
		// Defaults to unchecked.
		use_password.setChecked(settings.getBoolean("use_password", false));
				
		use_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("use_password", false)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				use_password.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		});
		
		//***********10th Item*********************
		unit_password=(EditTextPreference)findPreference("unit_password");		
		
		// Only the edit text is filled. No summary is set, so the password is not shown on the
		// screen.
		unit_password.setText(settings.getString("unit_password", ""));
		
		unit_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String newV=String.valueOf(newValue);
				
				// Only the key is logged, so the password value never goes to the log.
				W_log.d("Settings changed! Changed key="+preference.getKey());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putString(preference.getKey(), newV);
				editor.commit();    				
				
				unit_password.setText(newV);
				
				changed=true;
				
				return false;
			}
		});
		
		//***********11th Item*********************

		filtering=(CheckBoxPreference)findPreference("filtering");
		
		// Defaults to checked.
		filtering.setChecked(settings.getBoolean("filtering", true));
				
		filtering.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("filtering", true)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				filtering.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		}); 
		
		//***********12th Item*********************
		min_time=(EditTextPreference)findPreference("min_time");
		
		// The summary uses the R.string.s unit, with a default of 30.
		min_time.setSummary(String.valueOf(settings.getLong("min_time", 30L))+getString(R.string.s));
		
		min_time.setText(String.valueOf(settings.getLong("min_time", 30L)));
		
		min_time.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Long newV;
				
				try{
					
					// There is no range check here: any long that parses, including 0 or a
					// negative number, is stored.
					newV=Long.parseLong(newValue.toString());
					
				}catch(NumberFormatException e){
					
					// Unparseable input keeps the stored value, or 30 when nothing is stored.
					newV=settings.getLong("min_time", 30L);
					
					W_log.d(e);
				}
				
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getLong("min_time", 30L)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putLong(preference.getKey(), newV);
				editor.commit();
								
				preference.setSummary(newV.toString()+getString(R.string.s));
				
				min_time.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********13th Item*********************
		min_dist=(EditTextPreference)findPreference("min_dist");
		
		// Stored as a float, so the default 500 is shown as "500.0".
		min_dist.setSummary(String.valueOf(settings.getFloat("min_dist", 500))+getString(R.string.m));
		
		min_dist.setText(String.valueOf(settings.getFloat("min_dist", 500)));
		
		min_dist.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Float newV;
				
				try{
					
					// Float.parseFloat also accepts decimals and exponent forms; for example "1e3"
					// is stored as 1000.0. Any value that parses is stored as it is.
					newV=Float.parseFloat(newValue.toString());
					
				}catch(NumberFormatException e){
					
					newV=settings.getFloat("min_dist", 500);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getFloat("min_dist", 500)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putFloat(preference.getKey(), newV);
				editor.commit();  
								
				// The summary uses Float.toString plus the R.string.m unit, so whole numbers get a
				// trailing ".0".
				preference.setSummary(newV.toString()+getString(R.string.m));
				
				min_dist.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********14th Item*********************
		max_accuracy=(EditTextPreference)findPreference("max_accuracy");
		
		// Float setting with a default of 30, shown with the R.string.m unit.
		max_accuracy.setSummary(String.valueOf(settings.getFloat("max_accuracy", 30))+getString(R.string.m));
		
		max_accuracy.setText(String.valueOf(settings.getFloat("max_accuracy", 30)));
		
		max_accuracy.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Float newV;
				
				try{
					
					// Parsed and stored exactly like min_dist, without bounds.
					newV=Float.parseFloat(newValue.toString());
					
				}catch(NumberFormatException e){
					
					newV=settings.getFloat("max_accuracy", 30);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getFloat("max_accuracy", 30)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putFloat(preference.getKey(), newV);
				editor.commit();      				
								
				preference.setSummary(newV.toString()+getString(R.string.m));
				
				max_accuracy.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		});
		
		//***********15th Item*********************
		max_speed=(EditTextPreference)findPreference("max_speed");
		
		// Float setting with a default of 200, shown with the R.string.kph unit.
		max_speed.setSummary(String.valueOf(settings.getFloat("max_speed", 200))+getString(R.string.kph));
		
		max_speed.setText(String.valueOf(settings.getFloat("max_speed", 200)));
		
		max_speed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Float newV;
				
				try{
					
					newV=Float.parseFloat(newValue.toString());
					
				}catch(NumberFormatException e){
					
					newV=settings.getFloat("max_speed", 200);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getFloat("max_speed", 200)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putFloat(preference.getKey(), newV);
				editor.commit();  
								
				preference.setSummary(newV.toString()+getString(R.string.kph));
				
				max_speed.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********16th Item*********************
		change_course=(EditTextPreference)findPreference("change_course");
		
		// Stored as an int, so the default 15 is shown without a decimal, followed by the degree
		// symbol.
		change_course.setSummary(settings.getInt("change_course", 15)+getString(R.string.symb_degree));
		
		change_course.setText(String.valueOf(settings.getInt("change_course", 15)));
		
		change_course.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Integer newV;
				
				try{
					
					newV=Integer.parseInt(newValue.toString());
					
					// The accepted range is 0 to 359 inclusive. For example, 360 or -1 keeps the
					// stored value, or 15 when nothing is stored.
					if(newV>359 || newV<0){
						
						newV=settings.getInt("change_course", 15);
					}
					
					
				}catch(NumberFormatException e){
					
					newV=settings.getInt("change_course", 15);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getInt("change_course", 15)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				// Written with putInt, which matches the getInt reads above.
				editor.putInt(preference.getKey(), newV);
				editor.commit();      				
								
				preference.setSummary(newV.toString()+getString(R.string.symb_degree));
				
				change_course.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********17th Item*********************
		change_speed=(EditTextPreference)findPreference("change_speed");
		
		// Float setting with a default of 10, shown with the R.string.kph unit.
		change_speed.setSummary(String.valueOf(settings.getFloat("change_speed", 10))+getString(R.string.kph));
		
		change_speed.setText(String.valueOf(settings.getFloat("change_speed", 10)));
		
		change_speed.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Float newV;
				
				try{
					
					// Any float that parses is stored, with no range check. Bad input keeps the
					// stored value.
					newV=Float.parseFloat(newValue.toString());
					
				}catch(NumberFormatException e){
					
					newV=settings.getFloat("change_speed", 10);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getFloat("change_speed", 10)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putFloat(preference.getKey(), newV);
				editor.commit();  
								
				preference.setSummary(newV.toString()+getString(R.string.kph));
				
				change_speed.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********18th Item*********************
		location_mode=(ListPreference)findPreference("location_mode");
		
		String[] entries_location_mode=res.getStringArray(R.array.entries_location_mode);
					
		// The stored mode is read once and used for both the summary and the selection.
		String loc_mod=settings.getString("location_mode", "gps");
		
		// Three-way summary: "gps" maps to label 0, "wireless" to label 1, and any other value to
		// label 2, so entries_location_mode needs three items.
		location_mode.setSummary(loc_mod.compareTo("gps")==0?entries_location_mode[0]:loc_mod.compareTo("wireless")==0?entries_location_mode[1]:entries_location_mode[2]);
					
		location_mode.setValue(loc_mod);
		
		location_mode.setEntries(R.array.entries_location_mode);
				
		location_mode.setEntryValues(R.array.entryvalues_location_mode);
		
		location_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String newV=String.valueOf(newValue);
				
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+settings.getString("location_mode", "gps") +" New value="+newV);
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putString(preference.getKey(), newV);
				editor.commit();     				
				
				String[] entr_serv=getResources().getStringArray(R.array.entries_location_mode);
				
				// Read back after the commit, so cur_val equals newV when the summary is chosen.
				String cur_val=settings.getString("location_mode", "gps");
				
				preference.setSummary(cur_val.compareTo("gps")==0?entr_serv[0]:cur_val.compareTo("wireless")==0?entr_serv[1]:entr_serv[2]);
						
				location_mode.setValue(newV);
				
				changed=true;			
				
				return false;
			}
		}); 	
		
		//***********19th Item*********************
		use_stock_camera_app=(CheckBoxPreference)findPreference("use_stock_camera_app");
		
		// Defaults to checked.
		use_stock_camera_app.setChecked(settings.getBoolean("use_stock_camera_app", true));
				
		use_stock_camera_app.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("use_stock_camera_app", true)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				// This listener does not set changed, so toggling only this setting does not bring
				// up the restart prompt on Back.
				use_stock_camera_app.setChecked(newV);
								
				return false;
			}
		}); 
		
		//***********20th Item*********************
		debug_mode=(CheckBoxPreference)findPreference("debug_mode");
		
		// Defaults to checked when nothing is stored.
		debug_mode.setChecked(settings.getBoolean("debug_mode", true));
				
		debug_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("debug_mode", true)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				// Besides being stored, the new debug flag is passed straight to W_main.Set_debug
				// so it applies at once. This listener does not set changed either.
				W_main.Set_debug(Boolean.valueOf(newValue.toString()));//init debug-mode
				
				debug_mode.setChecked(newV);
								
				return false;
			}
		}); 
		
		//***********21th Item*********************
		startup=(CheckBoxPreference)findPreference("startup");
		
		// Defaults to checked.
		startup.setChecked(settings.getBoolean("startup", true));
				
		startup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("startup", true)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();  
				
				// Like use_stock_camera_app and debug_mode, this listener leaves changed
				// untouched.
				startup.setChecked(newV);
								
				return false;
			}
		}); 
		
		//***********22th Item*********************
		img_packet_size=(EditTextPreference)findPreference("img_packet_size");
		
		// Int setting with a default of 50000, shown with the R.string.b unit.
		img_packet_size.setSummary(settings.getInt("img_packet_size", 50000)+getString(R.string.b));
		
		img_packet_size.setText(String.valueOf(settings.getInt("img_packet_size", 50000)));
		
		img_packet_size.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				Integer newV;
				
				try{
					
					// Integer.parseInt throws above 2147483647 or on bad text, and then the stored
					// value is kept. Any int that parses is stored as it is.
					newV=Integer.parseInt(newValue.toString());
					
				}catch(NumberFormatException e){
					
					newV=settings.getInt("img_packet_size", 50000);
					
					W_log.d(e);
				}
												
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getInt("img_packet_size", 50000)) +" New value="+newV.toString());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putInt(preference.getKey(), newV);
				editor.commit();      				
								
				preference.setSummary(newV.toString()+getString(R.string.b));
				
				img_packet_size.setText(newV.toString());
				
				changed=true;
				
				return false;
			}
		}); 
		
		//***********23th Item*********************
		use_password_gpstag=(CheckBoxPreference)findPreference("use_password_gpstag");
		
		// Defaults to unchecked.
		use_password_gpstag.setChecked(settings.getBoolean("use_password_gpstag", false));
				
		use_password_gpstag.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					
			public boolean onPreferenceChange(Preference preference, Object newValue) {
						
				Boolean newV=Boolean.parseBoolean(newValue.toString());
									
				W_log.d("Settings changed! Changed key="+preference.getKey()+" Old value="+String.valueOf(settings.getBoolean("use_password_gpstag", false)) +" New value="+newV.toString());
						
				SharedPreferences.Editor editor=settings.edit();
				editor.putBoolean(preference.getKey(), newV);
				editor.commit();    				
				
				use_password_gpstag.setChecked(newV);
						
				changed=true;
								
				return false;
			}
		});
		
		//***********24th Item*********************
		gpstag_password=(EditTextPreference)findPreference("gpstag_password");		
		
		// Loaded like unit_password: only the edit text is filled and no summary is set, so the
		// value stays hidden.
		gpstag_password.setText(settings.getString("gpstag_password", ""));
		
		gpstag_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				String newV=String.valueOf(newValue);
				
				// Only the key is logged, not the password text.
				W_log.d("Settings changed! Changed key="+preference.getKey());
				
				SharedPreferences.Editor editor=settings.edit();
				editor.putString(preference.getKey(), newV);
				editor.commit();    				
				
				gpstag_password.setText(newV);
				
				changed=true;
				
				return false;
			}
		});
		
	}
		
}
