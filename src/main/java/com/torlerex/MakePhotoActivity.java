package com.torlerex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The camera screen that Draw starts with request code 0. It shows the preview of the camera
 * that Settings asks for and takes a JPEG when the capture button is pressed.<br>
 * The JPEG is written to the MediaStore.EXTRA_OUTPUT Uri when the intent carries one, else to a
 * new file in Draw.EXTERNAL_STORAGE_DIR. The result is RESULT_OK with the picture's Uri in the
 * 'PICTURE_IMAGE' extra; Back gives RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class MakePhotoActivity extends Activity {

	public static final String EXTRA_PICTURE_IMAGE = "PICTURE_IMAGE";

	// JPEG quality for each index of Settings.imageQualityItems: Superfine, Fine, Normal.
	private static final int[] JPEG_QUALITIES = {100, 90, 75};

	private SharedPreferences prefs;
	private FrameLayout cameraPreviewFrame;
	private Button captureButton;
	private Camera mCamera = null;
	private int mCameraId;
	private CameraPreview mPreview = null;
	// Where the caller wants the picture, or null for a new file of our own.
	private Uri saveUri = null;

	// With a shutter callback the camera plays its shutter sound; without one it stays quiet.
	private final Camera.ShutterCallback mShutter = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	};

	private final Camera.PictureCallback mJpeg = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Uri uri = saveUri;
			try {
				OutputStream out;
				if (uri != null) {
					out = getContentResolver().openOutputStream(uri);
				} else {
					File storagePath = new File(Draw.EXTERNAL_STORAGE_DIR);
					storagePath.mkdirs();
					// The same name pattern as the pictures Draw saves.
					SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss", Locale.US);
					File file = new File(storagePath, "torlerex_img_" + sDateFormat.format(new Date()) + ".jpg");
					out = new FileOutputStream(file);
					uri = Uri.fromFile(file);
				}
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// Nothing was written, so there is no picture to hand back.
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_PICTURE_IMAGE, uri));
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		saveUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		cameraPreviewFrame = (FrameLayout) findViewById(R.id.camera_preview);
		captureButton = (Button) findViewById(R.id.capture_button);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a camera the button does nothing.
				if (mCamera != null) {
					boolean shutterSound = prefs.getBoolean(Settings.KEY_SHUTTER_SOUND, true);
					mCamera.takePicture(shutterSound ? mShutter : null, null, mJpeg);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = openCamera();
		if (mCamera == null) {
			return;
		}
		Camera.Parameters params = mCamera.getParameters();
		int quality = prefs.getInt(Settings.KEY_IMAGE_QUALITY, 0);
		params.setJpegQuality(JPEG_QUALITIES[Math.max(0, Math.min(quality, JPEG_QUALITIES.length - 1))]);
		mCamera.setParameters(params);
		// Some devices play the shutter sound even without a shutter callback; this turns it off
		// where the system allows it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
				&& !prefs.getBoolean(Settings.KEY_SHUTTER_SOUND, true)) {
			mCamera.enableShutterSound(false);
		}
		setDisplayOrientation();
		mPreview = new CameraPreview(this, mCamera);
		cameraPreviewFrame.addView(mPreview);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mPreview != null) {
			cameraPreviewFrame.removeView(mPreview);
			mPreview = null;
		}
		// The camera is shared by the whole device, so it is given back whenever we leave.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Opens the front-facing camera when Settings' self portrait is on, else the back one. When
	 * the wanted camera is missing the first camera is used. Returns null when there is no camera
	 * or it cannot be opened (for example, another app holds it).
	 */
	private Camera openCamera() {
		int count = Camera.getNumberOfCameras();
		if (count == 0) {
			return null;
		}
		int facing = prefs.getBoolean(Settings.KEY_SELF_PORTRAIT, false)
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		mCameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				mCameraId = i;
				break;
			}
		}
		try {
			return Camera.open(mCameraId);
		} catch (RuntimeException e) {
			return null;
		}
	}

	// Turns the preview upright for the screen's rotation, as the Camera documentation shows.
	// The JPEG itself is left as the sensor gives it; Draw turns it by its EXIF orientation.
	private void setDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front preview is mirrored, so it turns the other way.
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		mCamera.setDisplayOrientation(result);
	}

	/**
	 * The preview surface: it starts the camera's preview once its surface exists.
	 */
	private static class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

		private final Camera mCamera;

		CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				// The surface could not take the preview, so the screen stays blank.
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Nothing to do: onPause stops the preview and releases the camera.
		}
	}
}
