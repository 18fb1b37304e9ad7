/*
 * Plays a fixed vibration pattern through one cached Vibrator, and can cancel it after a delay or
 * on request.
 */
package cn.dalbenor.lib.hardware;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/** 手机震动控制 */
public class VibratorEx {

	static Vibrator _vibrator;

	/**
	 * The Vibrator is looked up once from the first context passed, then shared by both methods.
	 */
	static void initIfHasNot(Context cxt) {
		if (_vibrator == null)
			_vibrator = (Vibrator) cxt.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * 开始震动
	 * @param cxt
	 * @param duration 要震动多长时间, 单位毫秒, 不大于 0 时不会提前停止, 震动模式播放一遍
	 */
	public static void startVibrate(Context cxt, long duration) {
		initIfHasNot(cxt);

		// 间隔震动
		long[] pattern = {0, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600};
		// Index 0 is the start delay, then on and off times in ms. The 24 times sum to 9600 ms,
		// and -1 plays the pattern once without repeating.
		_vibrator.vibrate(pattern, -1);

		//如果 大于 0, 则到时后停止震动
		if (duration > 0) {
			// The cancel runs on the main looper after duration ms; for example, 2000 stops the
			// pattern 2 s in.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					_vibrator.cancel();
				}
			}, duration);
		}
	}

	/**
	 * 关闭手机震动
	 * @param cxt
	 */
	public static void stopVibrate(Context cxt) {
		initIfHasNot(cxt);
		_vibrator.cancel();
	}

}
