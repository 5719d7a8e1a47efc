/*
 * Shows a fullscreen splash with a progress bar for about _splashTime milliseconds and then
 * finishes, starting the activity for action "bravaro.GPS_Tag.W_main". A background thread sleeps
 * in 100 ms steps and posts progress increments through hndl to the UI thread. Touch and key
 * events are swallowed so the splash cannot be skipped.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class W_splash_screen extends Activity {
	protected boolean _active = true;
	protected int _splashTime = 2000;
	private Handler hndl;
	private ProgressBar prg;
	int progress_step;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.splash_screen);
		prg = (ProgressBar) findViewById(R.id.progressBar1);
		hndl = new Handler();
		// 10000 / 2000 = 5 per tick, so 20 ticks of 100 ms add up to 100; integer division gives 0
		// for a _splashTime above 10000.
		progress_step = (10000 / _splashTime);
		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					try {
						// waited advances only while _active is true, and clearing _active ends
						// the loop at the next check.
						while (_active && (waited < _splashTime)) {
							sleep(100);
							hndl.post(new Runnable() {
								public void run() {
									prg.setProgress(prg.getProgress() + progress_step);
								}
							});
							if (_active) {
								waited += 100;
							}
						}
					} catch (InterruptedException e) {
						W_log.d(e);
						// do nothing
					}
				} finally {
					finish();
					startActivity(new Intent("bravaro.GPS_Tag.W_main"));
				}
			}
		};
		splashTread.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return false; // Disabling splash screen skipping
	}
}
