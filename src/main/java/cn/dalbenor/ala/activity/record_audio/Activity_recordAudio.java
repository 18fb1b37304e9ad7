/*
 * Records audio to a WAV file in the audio directory and shows the elapsed time. A click on the
 * thumb button, or a matching beacon alert, toggles between startRecording and stopRecording, and
 * the Timer doubles as the recording flag. The file is first written as startTime.wav and renamed
 * on stop to startTime&&stopDateTime@@m:s.wav, the layout Activity_audioList parses. While the
 * screen is in the foreground it turns MainService alerts off, and it turns them back on when
 * paused.
 */
package cn.dalbenor.ala.activity.record_audio;

import base.BaseActivity;

import R.AppUtils;

import app.StoragePaths;

import permission.PermissionRequester;

import model.Constants;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_recordAudio extends BaseActivity implements View.OnClickListener{
    public Context context = this;

    Util_mediaRecord recorder;
    /**
     * Millisecond timestamp set at start. It names the file and must stay unchanged until
     * stopRecording renames that file.
     */
    long startTime = -1;

    RelativeLayout backButtonLayout,listButtonLayout;
    TextView titleText,timeText;
    ImageView recordButton;
    Timer timer;
    String beaconId,tagName;
    Handler handler = new Handler(Looper.getMainLooper());

//Permissions
    String[] permissions = {permission.RECORD_AUDIO, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE};
    final int requestCode = 100;
    /**
     * Time of the last accepted beacon alert, used to drop alerts that come within 500 ms of it.
     */
    long lastAlertTime =0;

    /**
     * A non-null timer means recording, since only startTimer sets it and only cancelTimer clears
     * it.
     */
    boolean isRecording() {
        return (timer != null);
    }


    void initViews() {
        backButtonLayout = findViewById(R.id.backLayout);
        backButtonLayout.setOnClickListener(this);

        titleText = findViewById(R.id.titleText);
        titleText.setText(getString(R.string.LabelRecordAudio));

        timeText = findViewById(R.id.timeText);

        recordButton = findViewById(R.id.thumbButton);
        recordButton.setOnClickListener(this);

        listButtonLayout = findViewById(R.id.listButtonLayout);
        listButtonLayout.setOnClickListener(this);


    }

    void startRecording() {
        String dir = StoragePaths.getAudioDir();

        File fileDir = new File(dir);
        if (!fileDir.isDirectory()) {
            fileDir.mkdirs();
        }

        startTime = System.currentTimeMillis();

        startTimer();

        // The temporary name is just the start timestamp, and stopRecording rebuilds it from
        // startTime to find the file.
        String filePath = dir+"/"+startTime+".wav";
        recorder.start(filePath);
    }

    int minutes ,seconds;

    void startTimer() {
        minutes = 0;
        seconds = 0;

        timer = new Timer();
        timeText.setText("00:00");

        // The first tick comes after 1000 ms, so the label shows 00:00 for the first second.
        // seconds wraps at 60 into minutes.
        timer.schedule(new TimerTask() {
            public void run() {
                ++seconds;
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
        }, 1000, 1000);
    }

    void stopRecording() {
        // The timer is cancelled first so isRecording turns false and minutes and seconds stop
        // changing before they are read into the name.
        cancelTimer();
        recorder.stop();

        String fileName = "";

        Locale locale = Locale.US;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        // The time is taken at stop, not at start.
        String dateString = dateFormat.format(new Date(System.currentTimeMillis()));
        // The fields are not padded: 1 minute 5 seconds gives "1:5", which the list screen shows
        // as the duration.
        String durationString =  String.format(locale, "%d:%d", minutes, seconds);

        fileName = startTime+"&&"+dateString+"@@"+durationString+".wav";

        // Passes the directory, the temporary name and the new name.
        AppUtils.renameFile(StoragePaths.getAudioDir(), startTime+".wav", fileName);
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel(); timer = null;
        }
    }

//EVENTS
    public void onBeaconData(String mac, byte[] data, String alertString)
    {
        super.onBeaconData(mac, data, alertString);

        // All three must hold: the same MAC ignoring case, exactly "Alert=True", and more than 500
        // ms since the last accepted alert. Two alerts 300 ms apart toggle only once.
        if (mac.equalsIgnoreCase(this.beaconId)&&alertString.equals("Alert=True")&& (System.currentTimeMillis()-lastAlertTime)>500) {
            recordButton.performClick();
            lastAlertTime = System.currentTimeMillis();
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.thumbButton) {
            if (!isRecording()) {
                startRecording();
                recordButton.setImageResource(R.drawable.icon_recorder);
            }
            else {
                stopRecording();
                recordButton.setImageResource(R.drawable.icon_play);
            }
        }
        else if (view.getId() == R.id.backLayout) {
            finish();
        }
        else if (view.getId() == R.id.listButtonLayout) {
            startActivity(new Intent(context,Activity_audioList.class));
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        PermissionRequester.request(permissions, requestCode);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_recorder);

        // Falls back to a fixed literal when the caller sends no MAC or name.
        beaconId = getIntent().hasExtra(Constants.keyDevicesMac) ? getIntent().getStringExtra(Constants.keyDevicesMac) : "LOVE";
        tagName = getIntent().hasExtra(Constants.keyDevicesName) ? getIntent().getStringExtra(Constants.keyDevicesName) : "LOVE";

        initViews();

        // The recorder comes from Util_mediaRecord.getIntance and is only started and stopped
        // here.
        recorder = Util_mediaRecord.getIntance();
    }

    protected void onDestroy() {
        stopRecording();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();

        // The null check covers the case where the service is not running.
        if (MainService.getInstance() != null) {
            MainService.getInstance().setAlertsEnabled(true);
        }
    }

    protected void onResume() {
        super.onResume();

        // Alerts stay off while this screen is in front. onPause turns them back on.
        if (MainService.getInstance() != null) {
            MainService.getInstance().setAlertsEnabled(false);
        }

    }

}
