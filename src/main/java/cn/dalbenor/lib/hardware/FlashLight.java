/*
 * Controls the camera torch through the legacy Camera API. startFlash runs a Timer that calls
 * turnOnOff once a second with the opposite of _isLightOn and counts _flashCountMax down to
 * stopFlash. turnOnOff keeps one opened Camera in _camera while the light is on and releases it
 * when turning off. The static fields are shared by all callers and are touched from the Timer
 * thread as well as the caller's thread.
 */
package cn.dalbenor.lib.hardware;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 手电筒控制。使用传统 Camera 类来控制硬件手电筒
 */
public class FlashLight {

	/** 启动手电筒的「定时器」 */
	static Timer _flashTimer;

	/** 启动手电筒之后, 经过多少秒之后自动关闭 */
	static int _flashCountMax = 3;

	/** 闪光灯是否打开 */
	static boolean _isLightOn = false;

	/** 手电筒亮着时保持打开的相机, 关灯时才释放 */
	static Camera _camera;

	/**
	 * 打开手电筒闪烁
	 * @param context
	 */
	public static void startFlash(final Context context) {
		// 999999 ticks at one per second is about 11.5 days, so this flashes until stopFlash is
		// called.
		startFlash(context, 999999);
	}

	/**
	 * 打开手电筒, 每秒切换一次亮灭
	 * @param context
	 * @param maxFlashSecond 照明总共多少秒之后, 自动关闭
	 */
	public static void startFlash(final Context context, int maxFlashSecond) {
		// If a timer is already running, only the remaining count is reset; the timer and the
		// context it captured stay as they were.
		_flashCountMax = maxFlashSecond;
		if (_flashTimer == null) {
			_flashTimer = new Timer();
			// The first tick runs at once, then one runs every 1000 ms. With maxFlashSecond 3, the
			// light goes on at 0 s, off at 1 s and on at 2 s; the count reaches 0 there, so
			// stopFlash turns it off.
			_flashTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					turnOnOff(context, !_isLightOn);

					_flashCountMax--;
					if (_flashCountMax <= 0) {
						stopFlash(context);
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * 关闭手电筒
	 * @param context
	 */
	public static void stopFlash(Context context) {
		if (_flashTimer != null) {
			_flashTimer.cancel();
		}
		// Clearing the field lets the next startFlash create a fresh Timer, since a cancelled
		// Timer cannot schedule again.
		_flashTimer = null;
		turnOnOff(context, false);
	}

	/**
	 * 控制手电筒开关
	 * @param turnOn true - 开; false - 关
	 * @param context
	 */
	public static void turnOnOff(Context context, boolean turnOn) {
		// requestPermissions only shows a prompt and returns at once, so the second check usually
		// still fails on the first call. The torch then works on a later call once the user has
		// granted the permission.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			String[] permissions = new String[] {
					Manifest.permission.CAMERA,
			};
			// 只有 Activity 才能申请权限
			if (context instanceof Activity)
				ActivityCompat.requestPermissions((Activity) context, permissions, 1);
		}
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {
			return;
		}

		if (Camera.getNumberOfCameras() == 0) {
			return;
		}

		int index = Camera.CameraInfo.CAMERA_FACING_BACK;
		// While the torch is on, the held Camera is reused, because Camera.open fails for a camera
		// that is already open.
		Camera camera = _camera;
		try {
			if (camera == null)
				camera = Camera.open(index);
		}
		catch (Exception e) {
			Log.d("DalbenorLib", e.getMessage().toString());
			return;
		}
		if (camera == null) {
			return;
		}

		try {
			camera.lock();
			if (turnOn && !_isLightOn) {
				Parameters mParameters = camera.getParameters();
				mParameters.setFlashMode(Parameters.FLASH_MODE_TORCH);
				camera.setParameters(mParameters);
				camera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera cam) {
					}
				});
				camera.startPreview();
			}
			else if (!turnOn && _isLightOn) {
				Parameters mParameters = camera.getParameters();
				mParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
				camera.setParameters(mParameters);
				camera.setPreviewCallback(null);
				camera.stopPreview();
			}
			// Set even when nothing changed: turnOn while already on only refreshes the flag and
			// keeps the camera.
			_isLightOn = turnOn;
			camera.unlock();
			// Turning on keeps the opened camera for the next call; turning off releases it so the
			// camera can be opened again.
			if (turnOn) {
				_camera = camera;
			} else {
				camera.release();
				_camera = null;
			}
		}
		catch (Exception ex) {
			// Any failure releases the camera and clears _camera, so the next call opens it
			// afresh.
			camera.unlock();
			camera.release();
			_camera = null;
		}
	}

}
