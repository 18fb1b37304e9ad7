/*
 * Queues per-tag alerts, each a dialog message plus a timed alarm sound and vibration, and plays
 * them one at a time from a 100 ms timer. appendAlert fills two pending lists keyed by the tag's
 * mac string. On each tick, run posts the head of the dialog list to the main thread and, while
 * idle, starts the head of the sound list. A sound stops once its time length has passed in ticks,
 * and the dialog's OK button clears both queues and stops sound and vibration. init must run
 * first, because it starts the timer and fetches the vibrator.
 */
package cn.dalbenor.ala;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceSettingInfo;
import cn.dalbenor.ala.db.DBTable_Settings;
import cn.dalbenor.ala.utils.Mp3;
import cn.dalbenor.ala.utils.Settings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlertThread extends TimerTask {

	enum State {
		NotPlayingAlertSound,
		PlayingAlertSound,
	}

	protected Timer _timer;
	protected State _state;
	protected Context _context;

	/**
	 * Ticks since the last state change made through SetState; run multiplies it by
	 * TIMER_INTERVAL_MS to get elapsed milliseconds.
	 */
	protected long _timerCount = 0;
	protected static long TIMER_INTERVAL_MS = 100;

	protected ArrayList<AlertSoundTask> _alertSoundTasks = new ArrayList<AlertSoundTask>();
	protected ArrayList<AlertDialogTask> _alertDialogTasks = new ArrayList<AlertDialogTask>();
	protected AlertSoundTask _currentSoundTask;
	protected AlertDialogTask _currentDialogTask;

	protected AlertDialog _dlg;
	/**
	 * Set while a dialog is posted or on screen so run posts no other; cleared when no activity is
	 * found, on OK, or by closeDialogIfExist.
	 */
	protected boolean _isShowingDialog = false;

	class AlertSoundTask {
		String _mac;
		int _timeLength_sec;
		public AlertSoundTask(String mac, int timeLength_sec) {
			_mac = mac;
			_timeLength_sec = timeLength_sec;
		}
		public boolean equals(AlertSoundTask t) {
			if (t == null)
				return false;
			if (_mac == null && t._mac != null)
				return false;
			else if ((_mac.equalsIgnoreCase(t._mac) && (_timeLength_sec == t._timeLength_sec)))
				return true;
			return false;
		}
		public boolean equals(String mac, String msg) {
			return equals(new AlertDialogTask(mac, msg));
		}
	}

	class AlertDialogTask {
		String _mac;
		String _msg;
		public AlertDialogTask(String mac, String msg) {
			_mac = mac;
			_msg = msg;
		}
		public boolean equals(AlertDialogTask t) {
			if (t == null)
				return false;
			if (_mac == null && t._mac != null)
				return false;
			if (_msg == null && t._msg != null)
				return false;
			else if ((_mac.equalsIgnoreCase(t._mac) && (_msg.equalsIgnoreCase(t._msg))))
				return true;
			return false;
		}
		public boolean equals(String mac, String msg) {
			return equals(new AlertDialogTask(mac, msg));
		}
	}

	/**
	 * The _timer guard makes repeated calls do nothing, since a TimerTask can be scheduled only
	 * once; ticks start at once at a fixed rate.
	 */
	public void init(Context context) {
        if (_timer == null) {
			_context = context;

			_timer = new Timer();
			_timer.scheduleAtFixedRate(this, 0, TIMER_INTERVAL_MS);

			_state = State.NotPlayingAlertSound;

			_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	/**
	 * Looks at the dialog on screen first, then at pending dialogs from newest to oldest; returns
	 * null when the tag has none.
	 */
	AlertDialogTask getLatestDialogTaskForTag(String mac) {
		if ((_currentDialogTask != null) &&
				(_currentDialogTask._mac != null) &&
				(_currentDialogTask._mac.equalsIgnoreCase(mac)))
			return _currentDialogTask;
		for (int i = _alertDialogTasks.size() - 1; i >= 0; i--)
			if (_alertDialogTasks.get(i)._mac.equalsIgnoreCase(mac))
				return _alertDialogTasks.get(i);
		return null;
	}

	public void appendAlert (String mac, String msg, int timeLength_sec, boolean forcePopUserDialog) {
		// Unless forced, an alert whose message matches the tag's latest dialog, ignoring case, is
		// dropped, so a repeated report does not ring again.
		if (!forcePopUserDialog) {
			AlertDialogTask t = getLatestDialogTaskForTag(mac);
			if ((t != null)
					&& (t._msg != null) && (t._msg.equalsIgnoreCase(msg))
					)
				return;
		}

		// Drops every queued sound and dialog for this tag so only its newest alert waits; i--
		// keeps the index on the element that shifted into the removed slot.
		for (int i = 0; i < _alertSoundTasks.size(); i++) {
			if (_alertSoundTasks.get(i)._mac.equalsIgnoreCase(mac)) {
				_alertSoundTasks.remove(i);
				i--;
			}
		}
		for (int i = 0; i < _alertDialogTasks.size(); i++) {
			if (_alertDialogTasks.get(i)._mac.equalsIgnoreCase(mac)) {
				_alertDialogTasks.remove(i);
				i--;
			}
		}
		// A dialog is queued unless the same tag and message are already on screen; in that case a
		// sound is still queued when forced, so forcing re-rings without a second dialog.
		if ((_currentDialogTask == null) || !_currentDialogTask.equals(mac, msg))
			_alertDialogTasks.add(new AlertDialogTask(mac, msg));
		if ((_currentDialogTask == null) || !_currentDialogTask.equals(mac, msg) || forcePopUserDialog)
			_alertSoundTasks.add(new AlertSoundTask(mac, timeLength_sec));
	}

	void clearAlert() {
		if (_alertDialogTasks != null)
			_alertDialogTasks.clear();
		if (_alertSoundTasks != null)
			_alertSoundTasks.clear();
		closeDialogIfExist();
		stopAlarmSoundVibrateIfPlaying ();
	}

	Vibrator _vibrator;
	/**
	 * Returns true whenever a task was dequeued, even when its sound is muted, so run still enters
	 * PlayingAlertSound and times the task out.
	 */
	protected boolean startNextPendingAlarmSoundVibrateIfNotPlaying() {
		if (_currentSoundTask != null)
			return false;
		if (_alertSoundTasks.size() > 0) {
			_currentSoundTask = _alertSoundTasks.get(0);
			_alertSoundTasks.remove(_currentSoundTask);

			// Uses the tag's stored alert sound when settings exist for it, else the default ring;
			// the mute value skips playback, but vibration still follows the global vibrate
			// setting.
			String sndPath = Const.RingDefault;
			DeviceSettingInfo dev = DBTable_Settings.getFirst(_currentSoundTask._mac);
			if (dev != null)
				sndPath = dev._alertSound;
			if (!sndPath.equals(Const.RingMute))
				Mp3.playRing(sndPath, _currentSoundTask._timeLength_sec * 1000, true);

			if (Settings.get(Const.KEY_VIBRATE, true)) {

				// Millisecond durations alternating off and on, starting with no delay; repeat
				// index 10 loops from that entry until cancel() in stopAlarmSoundVibrateIfPlaying.
				long[] pattern = new long[]{0, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600, 300, 300, 300, 300, 600, 600};
				_vibrator.vibrate(pattern, 10);
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets _state directly rather than through SetState, so _timerCount is not reset here; it is
	 * reset when the next sound switches the state to PlayingAlertSound.
	 */
	public void stopAlarmSoundVibrateIfPlaying () {
		Mp3.stop();
		_vibrator.cancel();

		_currentSoundTask = null;
		_state = State.NotPlayingAlertSound;
	}

	/**
	 * Resets the tick count only on a real change, so setting the same state again keeps the
	 * timing.
	 */
	protected void SetState(State state) {
		if (state  != _state) {
			_state = state;
			_timerCount = 0;
		}
	}

	public void closeDialogIfExist() {
		if (_dlg != null) {
			// only dismiss while the dialog is still attached to a window manager
			if (_dlg.getWindow() != null)
				if (_dlg.getWindow().getWindowManager() != null)
					_dlg.dismiss();
			_dlg = null;
			_currentDialogTask = null;
		}
		// Cleared even when no dialog exists so the next tick may post a pending one.
		_isShowingDialog = false;
	}

	public void showNextPendingAlertDialogIfNoDialogIsShownAndAppIsInForeground() {
		if (_currentDialogTask != null)
			return;

		if (_alertDialogTasks.size() <= 0)
			return;

		showAlertDialogIfAppIsInForeground(_alertDialogTasks.get(0));
	}

	protected void showAlertDialogIfAppIsInForeground(final AlertDialogTask dlgTask) {

		_isShowingDialog = true; // no more posts from the next ticks while this one waits for the main thread
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no current activity the task stays queued and the flag is cleared, so a
				// later tick tries again.
				AppCompatActivity activity = ActivityMgr.getInstance().currentActivity();
				if (activity == null) {
					_isShowingDialog = false;
					return;
				}

				_isShowingDialog = true;
				_alertDialogTasks.remove(dlgTask);
				_currentDialogTask = dlgTask;

				// OK is the only way out, because the dialog is not cancelable; it clears every
				// queued alert, not just this one.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						clearAlert();
						_isShowingDialog = false;
						_currentDialogTask = null;
						SetState(State.NotPlayingAlertSound);
					}
				};
				_dlg = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_info).setTitle(dlgTask._msg)
						.setMessage(_context.getString(R.string.alert_stopAlarm_body))
						.setPositiveButton(_context.getString(R.string.ok), positiveListener)
						.setCancelable(false)
						.create();
				// swallow the search key so it cannot dismiss the dialog
				_dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
						return (keyCode == KeyEvent.KEYCODE_SEARCH);
					}
				});
				_dlg.show();
			}
		});
	}

	@Override
	public void run() {
		long current_timerCount = _timerCount * TIMER_INTERVAL_MS;

		if (!_isShowingDialog)
			showNextPendingAlertDialogIfNoDialogIsShownAndAppIsInForeground();

		if (_state == State.NotPlayingAlertSound) {
			// Returns before incrementing, so the first tick in PlayingAlertSound sees a count of
			// 0.
			if (startNextPendingAlarmSoundVibrateIfNotPlaying()) {
				SetState(State.PlayingAlertSound);
				return;
			}

		} else if (_state == State.PlayingAlertSound) {
			AlertSoundTask soundTask = _currentSoundTask; // the OK button may clear it on the main thread meanwhile
			if (soundTask != null) {
				// With a 5 s task, the count runs 0..49 below 5000 ms; at 50 it reaches 5000 and
				// the sound stops, about 51 ticks after it started.
				if (current_timerCount >= soundTask._timeLength_sec * 1000) {
					stopAlarmSoundVibrateIfPlaying();
					SetState(State.NotPlayingAlertSound);
					return;
				}
			}
		}
		_timerCount++;
	}
}
