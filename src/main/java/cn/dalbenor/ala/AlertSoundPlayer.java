/*
 * Keeps two queues keyed by tag address: alert records waiting to be shown in a modal dialog, and
 * pending sounds waiting to be played. A new alert for an address replaces that address's older
 * entries. A java.util.Timer calls run every tickPeriod milliseconds on its own thread. Each tick
 * shows the oldest record when no dialog is up, then either starts the next sound and vibration or
 * stops the current one once its duration has passed. Pressing OK in the dialog runs on the UI
 * thread, empties both queues and stops playback. start must be called once before any tick
 * happens.
 */
package cn.dalbenor.ala;

import model.Constants;
import model.DeviceConfig;

import app.storage.DeviceSettingsDao;

import R.PrefsHelper;
import R.SoundPlayer;

import lifecycle.AppContext;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// Queues alert dialogs and plays alert sounds and vibration, driven by a periodic timer tick.
public class AlertSoundPlayer extends TimerTask {
    class PendingAlert {
        String address;
        int durationSeconds;

        public PendingAlert(String address, int durationSeconds) {
            this.address = address;
            this.durationSeconds = durationSeconds;
        }
    }

    enum AlertSoundState {
        NotPlayingAlertSound,
        PlayingAlertSound
    }
    Vibrator vibrator;

    /**
     * Tick interval in milliseconds; run turns tickCount into elapsed time with it, so 5 ticks
     * make one second.
     */
    protected static long tickPeriod = 200;

    protected Context context;
    protected Timer timer;
    protected AlertSoundState state;
    /**
     * Ticks since the last state change; setState resets it to 0, and run increments it at the end
     * of every tick that does not return early.
     */
    protected long tickCount = 0;
    /**
     * The sound now playing, or null; while it is set, playNextPending starts nothing else, and
     * stopPlayback clears it.
     */
    protected PendingAlert currentPending;

    protected void setState(AlertSoundState state) {
        if (state != this.state) {
            this.state = state;
            this.tickCount = 0;
        }
    }

    protected ArrayList<PendingAlert> pendingQueue = new ArrayList<>();

    /**
     * Queues a dialog record and a sound for address. Without forceAdd, a repeat of the text
     * already shown or queued for that address (case ignored) is dropped entirely. With forceAdd,
     * the sound is queued again even when the dialog already shows that exact text.
     */
    public void addAlert(String address, String text, int durationSeconds,
                         boolean forceAdd) {
        if (!forceAdd) {
            AlertRecord alertRecord = findAlertRecord(address);
            if (alertRecord != null) {
                if (alertRecord.message != null
                        && alertRecord.message.equalsIgnoreCase(text)) {
                    return;
                }
            }
        }

        // Drops older pending sounds and records for the same address; the index steps back after
        // each removal so the element that slid into slot i is checked too.
        for (int i = 0; i < pendingQueue.size(); ++i) {
            PendingAlert alert = pendingQueue.get(i);
            if (alert.address.equalsIgnoreCase(address)) {
                pendingQueue.remove(i);
                --i;
            }
        }
        for (int i = 0; i < alertRecords.size(); ++i) {
            AlertRecord r = alertRecords.get(i);
            if (r.address.equalsIgnoreCase(address)) {
                alertRecords.remove(i);
                --i;
            }
        }

        // No record is added when the dialog on screen already shows this address and text, so the
        // same message is not shown twice.
        if (currentAlert == null
                || !currentAlert.isSameAs(address, text)) {
            alertRecords.add(new AlertRecord(address, text));
        }
        if (currentAlert == null || !currentAlert.isSameAs(address, text)
                || forceAdd) {
            pendingQueue.add(new PendingAlert(address, durationSeconds));
        }
    }

    /**
     * Called from the dialog's OK button and from MainService; it discards the queued alerts of
     * every address, not only the one on screen.
     */
    void clearAlerts() {
        if (alertRecords != null) {
            alertRecords.clear();
        }
        if (pendingQueue != null) {
            pendingQueue.clear();
        }
        dismissDialog();
        stopPlayback();
    }
    protected AlertDialog alertDialog;
    protected AlertRecord currentAlert;
    protected ArrayList<AlertRecord> alertRecords = new ArrayList<>();
    protected boolean dialogShowing = false;

    /**
     * Closes the dialog only if its window is still attached. currentAlert is cleared only when a
     * dialog object existed, but dialogShowing is always reset so the next tick may show another
     * record.
     */
    public void dismissDialog()
    {
        if(alertDialog != null) {
            if(alertDialog.getWindow()!=null && alertDialog.getWindow().getWindowManager()!=null) {
                alertDialog.dismiss();
            }
            alertDialog=null;
            currentAlert = null;
        }
        dialogShowing = false;
    }

    /**
     * Checks the alert on screen first, then scans queued records from newest to oldest so the
     * latest record for the address wins; addresses compare ignoring case.
     */
    AlertRecord findAlertRecord(String address) {
        if(currentAlert != null && currentAlert.address!=null
                && currentAlert.address.equalsIgnoreCase(address)){
            return currentAlert;
        }
        for(int i=alertRecords.size()-1; i>=0; --i)
        {
            AlertRecord record = alertRecords.get(i);
            if(record.address.equalsIgnoreCase(address)){
                return record;
            }
        }
        return null;
    }

    /**
     * The timer guard makes later calls do nothing, since a TimerTask may be scheduled only once;
     * with a delay of 0 the first tick runs at once.
     */
    public void start(Context ctx) {
        if (timer == null) {
            context = ctx;
            timer = new Timer();
            timer.schedule(this, 0, tickPeriod);
            state = AlertSoundPlayer.AlertSoundState.NotPlayingAlertSound;
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }
    /**
     * Runs on the timer thread. With no current activity it returns before touching any state, so
     * the record stays queued and the next tick tries again.
     */
    protected void showAlertDialog(AlertRecord alertToShow)
    {
        Activity currentActivity = AppContext.getInstance().getCurrentActivity();
        if(currentActivity == null){
            return;
        }

        // Set before the UI thread builds the dialog, so ticks arriving in between do not open a
        // second one.
        dialogShowing = true;

        // The record leaves the queue and becomes currentAlert, where findAlertRecord still finds
        // it for addAlert's duplicate checks.
        alertRecords.remove(alertToShow);
        currentAlert = alertToShow;

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // OK is the only way out: the dialog is not cancelable and the key listener below
                // swallows the search key.
                DialogInterface.OnClickListener onConfirm = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAlerts();
                        dialogShowing = false;
                        currentAlert=null;
                        setState(AlertSoundState.NotPlayingAlertSound);
                    }
                };
                alertDialog = new AlertDialog.Builder(currentActivity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(alertToShow.message)
                        .setMessage(context.getString(R.string.alert_stopAlarm_body))
                        .setPositiveButton(context.getString(R.string.ok), onConfirm)
                        .setCancelable(false)
                        .create();
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if(keyCode == KeyEvent.KEYCODE_SEARCH){
                            return true;
                        }else{
                            return false;
                        }
                    }
                });
                alertDialog.show();
            }
        });

    }

    public void showNextAlert()
    {
        if(currentAlert==null && !alertRecords.isEmpty()){
            showAlertDialog(alertRecords.get(0));
        }
    }

    /**
     * Takes the oldest pending sound (first in, first out). The sound name comes from the tag's
     * DeviceConfig, or Constants.modeHappy when the tag has none. A muted tag still vibrates if
     * the vibration preference (default on) allows it. Returns true whenever an entry was
     * dequeued, even if nothing audible started, so run still times it.
     */
    protected boolean playNextPending(){
        if(currentPending != null){
            return false;
        }
        if(pendingQueue.size()>0) {

            currentPending=pendingQueue.get(0);
            pendingQueue.remove(currentPending);

            String mode = Constants.modeHappy;
            DeviceConfig settingInfo = DeviceSettingsDao.findByMac(currentPending.address);
            if(settingInfo!= null) {
                mode = settingInfo.alertSound;
            }
            if(!mode.equals(Constants.modeMute)) {
                SoundPlayer.playNamedDelayed(mode, currentPending.durationSeconds * 1000, true);
            }
            boolean playVibrate = PrefsHelper.getBoolean(Constants.keyVibrationSwitches, true);
            if(playVibrate){
                int buzz = 300;
                int pause = 300;
                long[] vibrationPattern = {0, buzz, pause, buzz, pause, 600, 600, buzz, pause, buzz, pause, 600, 600, buzz, pause, buzz, pause, 600, 600, buzz, pause, buzz, pause, 600, 600};

                // Repeats from index 10 until cancelled.
                vibrator.vibrate(vibrationPattern, 10);
            }


            return true;
        }
        return false;
    }

    /**
     * Also frees currentPending so a later tick can dequeue the next sound; tickCount is not
     * touched here and is reset only when setState switches to PlayingAlertSound.
     */
    public void stopPlayback() {
        SoundPlayer.stop();
        vibrator.cancel();
        currentPending = null;
        state = AlertSoundState.NotPlayingAlertSound;
    }

    /**
     * On the tick that starts a sound it returns before incrementing, so counting starts from 0 on
     * the following tick.
     */
    @Override
    public void run() {
        long ms = tickCount * tickPeriod;
        if (!dialogShowing) {
            showNextAlert();
        }

        if (state == AlertSoundState.NotPlayingAlertSound) {
            if (playNextPending()) {
                setState(AlertSoundState.PlayingAlertSound);
                return;
            }
        } else {
            PendingAlert pending = currentPending; // the OK button may clear it on the main thread meanwhile
            if (state == AlertSoundState.PlayingAlertSound && pending != null) {
                // Example: durationSeconds 10 gives a limit of 10000 ms, reached when tickCount is
                // 50, about ten seconds at 200 ms per tick.
                if (ms >= (pending.durationSeconds * 1000)) {
                    stopPlayback();
                    setState(AlertSoundState.NotPlayingAlertSound);
                    return;
                }
            }
        }

        tickCount++;
    }

    /**
     * A message waiting for, or shown in, the dialog; two records match when address and message
     * are equal ignoring case.
     */
    class AlertRecord {
        String address;
        String message;

        public AlertRecord(String address, String message) {
            this.address = address;
            this.message = message;
        }

        public boolean matchesRecord(AlertRecord rhs) {
            if (rhs == null) {
                return false;
            }
            if (address == null && rhs.address != null) {
                return false;
            }
            if (message == null && rhs.message != null) {
                return false;
            }
            return address.equalsIgnoreCase(rhs.address)
                    && message.equalsIgnoreCase(rhs.message);
        }

        public boolean isSameAs(String address, String message) {
            return matchesRecord(new AlertRecord(address, message));
        }
    }
}
