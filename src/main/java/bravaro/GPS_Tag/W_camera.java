/*
 * Full-screen activity that shows a camera preview and takes one picture, saves it as a JPEG and
 * returns its path to the caller. The surface callbacks drive the camera: surfaceCreated opens it,
 * surfaceChanged sets the orientation and starts the preview, and surfaceDestroyed stops and
 * releases it. A button press, after autofocus if that is checked, calls takePicture, and
 * jpegCallback writes the image under /sdcard/.GPS Tag/images, sets the result and finishes the
 * activity. previewIsRunning tracks whether stopPreview is needed before the surface is set up
 * again.
 */
package bravaro.GPS_Tag;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class W_camera extends Activity implements SurfaceHolder.Callback {

	private CheckBox chkAutofocus;
	private ImageButton btnCaptI;
	private SurfaceView svCameraView;
	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private boolean previewIsRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera);

		svCameraView = (SurfaceView) findViewById(R.id.svCameraView);
		surfaceHolder = svCameraView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		chkAutofocus = (CheckBox) findViewById(R.id.chkAutofocus);

		btnCaptI = (ImageButton) findViewById(R.id.imageButton1);
		btnCaptI.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// camera stays null until surfaceCreated has run, so a press before that does
				// nothing.
				if (camera != null) {
					if (chkAutofocus.isChecked()) {
						camera.autoFocus(new AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera c) {
								takePicture();
							}
						});
					} else {
						takePicture();
					}
				}
			}
		});
		W_log.d("Camera activity started");
	}

	private void takePicture() {
		camera.takePicture(shutterCallback, null, jpegCallback);
		// The camera stops its preview after it takes a picture, so the flag is cleared here and
		// set again once the callback restarts the preview.
		previewIsRunning = false;
	}

	private ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	private PictureCallback jpegCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			camera.startPreview();
			previewIsRunning = true;

			ProgressDialog progress = ProgressDialog.show(W_camera.this, "",
					getString(R.string.preparing_send), true);

			File saveDir = new File("/sdcard/.GPS Tag/images");

			if (!saveDir.exists()) {
				saveDir.mkdirs();
			}

			// Files are named by the current time in milliseconds, so each capture gets a new
			// name.
			String path = String.format("/sdcard/.GPS Tag/images/%d.jpg",
					System.currentTimeMillis());

			try {
				FileOutputStream os = new FileOutputStream(path);
				try {
					os.write(data);
				} finally {
					os.close();
				}

				// The path is returned only once the file is written. If writing threw, the
				// caller gets the default canceled result.
				Intent int_data = new Intent();

				int_data.putExtra("picture", path);
				setResult(Activity.RESULT_OK, int_data);
				W_log.d("Camera activity result OK. Path for picture=" + path);

			} catch (FileNotFoundException e) {
				W_log.d(e);
				e.printStackTrace();
			} catch (IOException e) {
				W_log.d(e);
				e.printStackTrace();
			}

			progress.dismiss();

			finish();
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// stopPreview runs only if a preview was started, because the surface can change before
		// the first preview.
		if (previewIsRunning) {
			camera.stopPreview();
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			// API level 8 and above rotate the preview through setDisplayOrientation, and older
			// levels get the rotation as camera parameters.
			if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
				setDisplayOrientation(camera, 90);
			} else {
				parameters.set("orientation", "landscape");
				parameters.set("rotation", 90);
			}
			camera.setParameters(parameters);
			camera.setPreviewDisplay(holder);

		} catch (Exception e) {
			// A failure here is logged, and the preview is still started below.
			W_log.d(e);
			e.printStackTrace();
		}

		camera.startPreview();
		previewIsRunning = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		previewIsRunning = false;
		camera.release();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Any configuration change keeps the screen in portrait, which matches the 90-degree
		// rotation set on the preview.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void setDisplayOrientation(Camera camera,
			int angle) {
		Method method;
		try {
			// Looked up by reflection, so the class still loads on platform levels where Camera
			// has no setDisplayOrientation.
			method = camera.getClass().getMethod(
					"setDisplayOrientation", new Class[] { int.class });
			if (method != null)
				method.invoke(camera, new Object[] { angle });
		} catch (Exception e1) {
			W_log.d(e1);
			e1.printStackTrace();
		}
	}
}
