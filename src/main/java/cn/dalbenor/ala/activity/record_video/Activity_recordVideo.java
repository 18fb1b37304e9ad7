/*
 * Shows a full-screen camera preview and records MP4 video with sound to the video directory.
 * onCreate picks the first back camera and a 90 degree preview angle. surfaceCreated opens that
 * camera and starts the preview, and surfaceChanged sets its preview size. A record click, or a
 * matching beacon alert, runs prepareAndRecord, which reopens the camera, configures the
 * MediaRecorder in startRecording and starts it with a timer. The next click runs stopRecording
 * and closes the screen. The static recorder field is the recording flag, so each path that ends a
 * recording releases it and sets it to null.
 */
package cn.dalbenor.ala.activity.record_video;

import base.BaseActivity;

import R.AppUtils;

import app.StoragePaths;

import permission.PermissionRequester;

import model.Constants;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_recordVideo extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	Camera camera;
	/**
	 * Starting value. selectBackCamera replaces it with the first back-facing camera, and
	 * switchCamera cycles it.
	 */
	int cameraId = 1;
	boolean previewing = false;
	boolean cameraClosed = true; // if Camera is null, check this variable to stop preview
	/**
	 * Static, so it is shared by all instances of this activity. Non-null means a recording is
	 * prepared or running.
	 */
	static MediaRecorder recorder;
	String outputPath;

	public Context context = this;

	Button recordButton;
	ImageView closeButton;
	ImageView switchCameraButton;
	TextView timeText;
	ImageView flashButton;
	ImageView indicatorView;
	ImageView thumbButton;
	Timer timer;

	String beaconId,tagName;

	/**
	 * displayOrientation is preset to 90 in onCreate and used for the preview, and startRecording
	 * recomputes it.
	 */
	int displayOrientation = 0, rotation = 0;
	int extraCount = 0;

	/**
	 * Written by the Timer thread and read in Runnables posted to the main looper.
	 */
	int minutes = 0, seconds = 0;

	long recordStartTime = -1;

	Handler handler = new Handler(Looper.getMainLooper());

//Permissions
	String[] permissions = {permission.CAMERA, permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE};
	final int requestCode = 100;
	long lastAlertTime =0;
	/**
	 * Called by openCamera once the preview starts, and does nothing here.
	 */
	void onPreviewReady() {
	}

	/**
	 * Picks the supported size whose aspect ratio is within 0.1 of width/height and whose height
	 * is closest to the requested height. If no size is within that tolerance, it takes the
	 * closest height at any ratio. Returns null for a null or empty list.
	 */
	private Camera.Size chooseBestPreviewSize(List<Camera.Size> supportList, int width, int height) {
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) width / height;
		if (supportList == null)
			return null;

		Camera.Size optimalSize = null;
		double minDifHeightAnyRatio = Double.MAX_VALUE;
		double minDifHeight = Double.MAX_VALUE;

		// Example: asked for 1920 by 1080 (ratio 1.78), 640x480 (ratio 1.33) is skipped, 1280x720
		// differs in height by 360 and 1920x1080 by 0, so 1920x1080 wins.
		for (Camera.Size size : supportList) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
				continue;
			if (Math.abs(size.height - height) < minDifHeight) {
				optimalSize = size;
				minDifHeight = Math.abs(size.height - height);
				continue;
			}
		}

		if (optimalSize == null) {
			for (Camera.Size size : supportList) {
				if (Math.abs(size.height - height) < minDifHeightAnyRatio) {
					optimalSize = size;
					minDifHeightAnyRatio = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

//BUTTON
	void switchCamera() {
		// Any running recording is ended first, because the camera is about to be released.
		stopRecording();

		cameraId++;
		// With two cameras, id 1 becomes 2 and wraps to 0.
		if (cameraId >= Camera.getNumberOfCameras()) {
			cameraId = 0;
		}

		releaseCamera();
		openCamera();
	}

//RECORD
	void startRecording() {
		// Does nothing if a recorder already exists.
		if (recorder == null) {
			// Used as the video size when reading the preview size fails.
			int width = 1920;
			int height = 1080;

			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

				// The surface height is passed as width and the width as height, so a portrait
				// surface is matched against landscape camera sizes.
				Camera.Size previewSize = chooseBestPreviewSize(parameters.getSupportedPreviewSizes(), surfaceView.getHeight(), surfaceView.getWidth());
				width = previewSize.width;
				height = previewSize.height;
			}
			catch (Exception ex) {
			}

			camera.stopPreview();
			previewing = false;

			// The camera must be unlocked before MediaRecorder.setCamera can use it. stopRecording
			// and the failure path in prepareAndRecord lock it again.
			camera.unlock();

			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);

			int degrees = 0;

			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			switch (rotation) {
				case Surface.ROTATION_0: degrees = 0; break;
				case Surface.ROTATION_90: degrees = 90; break;
				case Surface.ROTATION_180: degrees = 180; break;
				case Surface.ROTATION_270: degrees = 270; break;
			}

			// Example: a back camera with sensor orientation 90 at ROTATION_0 gives 90. A front
			// camera at 270 gives 270, then 90 after the mirror step.
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				displayOrientation = (info.orientation + degrees) % 360;
				displayOrientation = (360 - displayOrientation) % 360;		//compensate the mirror
			}
			else {
				displayOrientation = (info.orientation - degrees + 360) % 360;
			}

			try {
				recorder = new MediaRecorder();
				recorder.setCamera(camera);

				// MediaRecorder needs this order: sources, then output format, then encoders and
				// sizes, then output file, then prepare.
				recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				recorder.setVideoSize(width, height);
				recorder.setVideoFrameRate(30);
				// 900*1024 = 921600 bits per second.
				recorder.setVideoEncodingBitRate(900*1024);
				// For a front camera the hint is the angle before the mirror step, (orientation +
				// degrees) % 360. A back camera uses displayOrientation.
				recorder.setOrientationHint(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (info.orientation + degrees) % 360 : displayOrientation);

				recorder.setPreviewDisplay(surfaceHolder.getSurface());

				recordStartTime = System.currentTimeMillis();

				// The start timestamp names the file, for example 1500.mp4.
				outputPath = StoragePaths.getVideoDir() + "/" + recordStartTime + ".mp4";
				recorder.setOutputFile(outputPath);

				recorder.prepare();
			}
			catch (IOException ex) {
				// Wrapped so that prepareAndRecord's catch handles it along with other failures.
				throw new RuntimeException(ex);
			}
		}
	}


//INITIALIZATION
	void initViews() {
		closeButton = findViewById(R.id.imageView_close);
		closeButton.setOnClickListener(this);

		switchCameraButton = findViewById(R.id.imageView_switchCamera);
		switchCameraButton.setOnClickListener(this);

		flashButton = findViewById(R.id.imageView_flash);
		flashButton.setOnClickListener(this);

		indicatorView = findViewById(R.id.imageView_indicator);
		indicatorView.setVisibility(View.INVISIBLE);

		surfaceView = findViewById(R.id.SurfaceView);
		recordButton = findViewById(R.id.button_record);
		recordButton.setOnClickListener(this);
		recordButton.setBackgroundResource(R.drawable.button_onclick_selector_red);

		thumbButton = findViewById(R.id.imageView_thumb);
		thumbButton.setImageResource(R.drawable.back_skin_hollywood);
		thumbButton.setOnClickListener(this);
		thumbButton.setVisibility(View.INVISIBLE);

		// The activity receives surfaceCreated, surfaceChanged and surfaceDestroyed, which open,
		// size and release the camera.
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setKeepScreenOn(true);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		timeText = findViewById(R.id.timeTextView);
		timeText.setVisibility(View.INVISIBLE);
	}

//CAMERA
	void selectBackCamera() {
		// Leaves cameraId unchanged when no camera faces back.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(i, cameraInfo);

			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
	}

	/**
	 * Uses the same angle rule as startRecording, applied directly to the preview.
	 */
	void setCameraDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int degrees = 0;

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}

		int result = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;		//compensate the mirror
		}
		else {
			result = (info.orientation - degrees + 360) % 360;
		}

		camera.setDisplayOrientation(result);
	}

	void openCamera() {
		try {
			camera = Camera.open(cameraId);
			// Clearing cameraClosed lets releaseCamera stop the preview before releasing.
			cameraClosed = false;
		}
		catch (Exception e) {
			Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
			// On failure camera stays null and no preview starts.
			return;
		}

		setCameraDisplayOrientation();
		try {
			camera.setPreviewDisplay(surfaceHolder);
		}
		catch (IOException ex) {
			Toast.makeText(context, "_camera.setPreviewDisplay(_surfaceHolder)  failed", Toast.LENGTH_SHORT).show();
		}

		camera.startPreview();
		previewing = true;

		this.onPreviewReady();
	}

	void prepareAndRecord() {
		// Releases the preview camera so it can be opened again for recording.
		if (previewing) {
			releaseCamera();
		}

		try {
			camera = Camera.open(cameraId);
		}
		catch (Exception e) {
			Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
			return;
		}

		// displayOrientation here is still the value from onCreate or the last recording.
		// startRecording computes the new one afterwards.
		camera.setDisplayOrientation(displayOrientation);

		try {
			startRecording();
			// startRecording only prepares and start begins writing. Any exception here, including
			// the wrapped IOException, goes to the catch.
			recorder.start();
			startTimer();

			timeText.setVisibility(View.VISIBLE);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Undoes a partial start: releases the recorder, relocks and releases the camera, and
			// restores the controls.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			camera.lock();
			releaseCamera();
			timeText.setVisibility(View.INVISIBLE);
			switchCameraButton.setEnabled(true);
			thumbButton.setEnabled(true);
			recordButton.setEnabled(true);
		}
	}

	void startTimer() {
		minutes = 0;
		seconds = 0;

		timer = new Timer();
		timeText.setText("00:00");
		// With no initial delay the first tick runs at once, so the label shows 00:01 right after
		// recording starts.
		timer.schedule(new TimerTask() {
			public void run() {
				seconds++;
				if (seconds == 60) {
					seconds = 0;
					minutes++;
				}

				handler.post(new Runnable() {
					public void run() {
						timeText.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
					}
				});
			}
		}, 0, 1000);
	}

	/**
	 * Calling it again does nothing, since camera is set to null.
	 */
	void releaseCamera() {
		if(camera != null){
			// stopPreview runs only when openCamera opened this camera, because openCamera is the
			// one place that clears cameraClosed.
			if (!cameraClosed) {
				camera.stopPreview();
			}

			camera.release();
			cameraClosed = true;

			camera = null;
			previewing = false;
		}
	}

	void stopRecording() {
		try {
			// The controls are reset even when nothing is recording.
			timeText.setVisibility(View.INVISIBLE);

			switchCameraButton.setEnabled(true);
			thumbButton.setEnabled(true);
			recordButton.setEnabled(true);

			if (recorder != null) {
				cancelTimer();

				try {
					recorder.stop();
				} catch (RuntimeException e) {
					new File(outputPath).delete();	// stopped before any data: the file is no video
				}
				recorder.reset();
				recorder.release();
				recorder = null;

				// Relocks the camera that startRecording unlocked for the recorder.
				camera.lock();
				releaseCamera();

				// Asks the media scanner to index the file so that it shows up in media apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(outputPath)));
				sendBroadcast(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	void cancelTimer() {
		if (timer != null) {
			timer.cancel(); timer = null;
		}
	}

//CALLBACK
	public void onBeaconData(String mac, byte[] data, String alertString)
	{
		super.onBeaconData(mac, data, alertString);

		// Uses the same filter as the audio screen: a matching MAC, exactly "Alert=True", and more
		// than 500 ms since the last accepted alert. The click starts a recording, or stops it and
		// closes the screen.
		if (mac.equalsIgnoreCase(this.beaconId)&&alertString.equals("Alert=True")&& (System.currentTimeMillis()-lastAlertTime)>500) {
			recordButton.performClick();
			lastAlertTime = System.currentTimeMillis();
		}
	}

//EVENTS
	public void onClick(View view) {
		if (view.getId() == R.id.button_record) {
			// A null recorder means idle.
			if (recorder == null) {
				prepareAndRecord();
			}
			else {
				stopRecording();
				finish();
			}
		}
    else if (view.getId() == R.id.imageView_close) {
    	finish();
    }
    else if (view.getId() == R.id.imageView_switchCamera) {
    	switchCamera();
    }
    else if (view.getId() == R.id.imageView_flash) {
    	flashButton.setImageResource(R.drawable.ic_flash_on_white_48dp);
    }
	}

	public void onCreate(Bundle savedInstanceState) {
		PermissionRequester.request(permissions, requestCode);
		super.onCreate(savedInstanceState);

		beaconId = getIntent().hasExtra(Constants.keyDevicesMac) ? getIntent().getStringExtra(Constants.keyDevicesMac) : "LOVE";
		tagName = getIntent().hasExtra(Constants.keyDevicesName) ? getIntent().getStringExtra(Constants.keyDevicesName) : "LOVE";

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //keep the screen on, don't sleep

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		setContentView(R.layout.activity_record);

		initViews();
		selectBackCamera();
		// Preview angle used by surfaceCreated until a recording recomputes it.
		displayOrientation = 90;
		rotation = 90;

		File dir = new File(StoragePaths.getVideoDir());
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared static recorder if it is still present.
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen ends any recording.
		stopRecording();

		if (MainService.getInstance() != null) {
			MainService.getInstance().setAlertsEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (MainService.getInstance() != null) {
			MainService.getInstance().setAlertsEnabled(false);
		}

	}

//SurfaceView
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceHolder = holder;

		// A null camera means surfaceCreated failed to open it, so the screen shows an error and
		// closes.
		if (this.camera == null) {
			AppUtils.showToast(this, getResources().getString(R.string.FE00));
			finish();
			return;
		}

		Camera.Parameters parameters = camera.getParameters();
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );

		Camera.Size previewSize = chooseBestPreviewSize(parameters.getSupportedPreviewSizes(), surfaceView.getHeight(), surfaceView.getWidth());
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(parameters);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		surfaceView = findViewById(R.id.SurfaceView);

		// Opens a camera only if none is held yet. Errors while setting parameters are ignored,
		// and the preview then starts with the camera's defaults.
		if (camera == null) {
			try {
				camera = Camera.open(cameraId);
			}
			catch (Exception e) {
				Toast.makeText(this, "Fail to connectDevice camera, please restart app or phone.", Toast.LENGTH_LONG).show();
				return;
			}

			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE );

				Camera.Size previewSize = chooseBestPreviewSize(parameters.getSupportedPreviewSizes(), surfaceView.getHeight(), surfaceView.getWidth());
				parameters.setPreviewSize(previewSize.width, previewSize.height);
				camera.setParameters(parameters);
			}
			catch (Exception ex) {
			}

			try {
				camera.setDisplayOrientation(displayOrientation);
				camera.setPreviewDisplay(surfaceHolder);
				camera.startPreview();
				camera.cancelAutoFocus();

				this.previewing = true;
			}
			catch (IOException ioe) {
				Toast.makeText(context, "Can not connect the camera, please restart your mobile phone !", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The preview needs this surface, so the camera is released when the surface goes.
		// surfaceCreated looks the view up again.
		releaseCamera();
		surfaceView = null;
	}


}
