/*
 * Lets the user type a text message and hand it to the already running W_service for sending.
 * onCreate binds to W_service only when an instance is already running, and the ServiceConnection
 * stores the service and sets connected. The send button checks the service again and shows a
 * progress dialog. A worker thread then waits 100 ms, queues the text through Send_packet if
 * connected, dismisses the dialog, finishes the activity and posts a result code (1 queued, 0 not
 * connected) to a Handler, which shows a toast on the UI thread. onDestroy releases the bind
 * according to bound.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class W_send_msg extends Activity {

	/**
	 * Set from the binder in onServiceConnected; the send thread reads it only after checking
	 * connected.
	 */
	W_service w_service;
	/**
	 * True from onServiceConnected until disconnect or onDestroy; the send thread picks the
	 * success or the error branch from it.
	 */
	boolean connected = false;
	/**
	 * Set when onCreate asks for the bind, which onDestroy releases even if no binder arrived.
	 */
	private boolean bound = false;
	
	private Button btn_cancel;
	private Button btn_send;
	private TextView text_msg;
	/**
	 * Created anew on each send press, before the worker thread starts, so the thread always finds
	 * it set; being built in a click listener, it is tied to the UI thread's looper.
	 */
	private Handler handler;
	private ProgressDialog dialog;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding from local Bravaro Service
		if (bound) {
			// Also a bind that was requested but never reached onServiceConnected, or whose
			// service was disconnected, is released here.
			unbindService(mConnection);
			connected = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder iservice) {
			// Localizing connection object on GPS service start
			W_service.LocalBinder binder = (W_service.LocalBinder) iservice;
			w_service = binder.getService();
			connected = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			connected = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Binding to service if it is running
		if (is_service_running() && !connected) {
			Intent intent = new Intent(this, W_service.class);
			bound = bindService(intent, mConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Loading and preparing GUI
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.msg_dialog);

		btn_cancel = (Button) findViewById(R.id.button_cancel);
		btn_send = (Button) findViewById(R.id.button_send);
		text_msg = (TextView) findViewById(R.id.editText_msg);

		btn_cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btn_send.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				// Checked again because the service may have stopped since onCreate.
				if (is_service_running()) {
					
					handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Toast result;
							if (msg.what == 1) {
								String msg_t = text_msg.getText().toString();
								String msg_short;
								// With fewer than 20 characters the text is kept whole; with 25
								// characters it becomes the first 20 plus "...", and so does a
								// text of exactly 20.
								if (msg_t.length() < 20)
									msg_short = msg_t;
								else
									msg_short = msg_t.substring(0, 20) + "...";
								result = Toast.makeText( 
										W_send_msg.this,
										String.format(getString(R.string.msg_queued), msg_short), 
										Toast.LENGTH_LONG
								);
								W_log.d("Message with text \"" + msg_short + "\" queued for sending");
							} else {
								result = Toast.makeText( 
									W_send_msg.this, 
									getString(R.string.msg_send_error), 
									Toast.LENGTH_LONG
								);
								W_log.d("Error sending message!");
							}
							result.show();	
						}
					};
					
					// Indeterminate and without a title; the worker thread dismisses it.
					dialog = ProgressDialog.show(W_send_msg.this, "", getString(R.string.preparing_send), true);

					Thread thr = new Thread(new Runnable() {
						public void run() {
							// Little delay before sending
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								W_log.d(e);
								e.printStackTrace();
							}

							// Creating result message
							Message result = new Message();

							// connected is still false if the service was not running at onCreate,
							// or if the bind has not completed within the 100 ms pause; this gives
							// the error toast.
							if (connected) {
								
								String msg = text_msg.getText().toString();
									
								W_log.d( "Sending text message=" + msg );
								// The message is typed "M", stamped with the current time in
								// milliseconds and has its text prefixed with "#M#".
								w_service.Send_packet(new W_message(System.currentTimeMillis(), "M", "#M#" + msg));

								dialog.dismiss(); 
								finish();
								
								result.what = 1;
								handler.sendMessage(result);

							} else {
								dialog.dismiss(); 
								finish();
								
								result.what = 0;
								handler.sendMessage(result);
							}
						}
					});
					thr.start();
					
				} else {
					// Prompting if service not started
					AlertDialog.Builder alert = new AlertDialog.Builder(W_send_msg.this);
					alert.setTitle("Service not started");

					W_log.d("Service not started! Please start this and try again.");

					alert.setCancelable(false);

					alert.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
						}
					}); 

					alert.create();
					alert.show();
				}
				
			}
		});

	}

	/**
	 * Scans every running service (limit Integer.MAX_VALUE) for the exact class name without
	 * stopping early; if W_service is renamed or moved to another package, this literal no longer
	 * matches and the method returns false.
	 */
	private boolean is_service_running() {
		boolean service_running = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("bravaro.GPS_Tag.W_service".equals(service.service.getClassName()))
				service_running = true;
		}
		return service_running;
	}

}
