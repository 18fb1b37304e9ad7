/*
 * Plays one recording passed in the "recordFilePath" extra, reusing the recorder layout with the
 * list button and play button hidden. onCreate starts playback by clicking the play button in
 * code. playFile prepares and starts a MediaPlayer and starts a once-a-second timer that shows
 * elapsed mm:ss. The timer's presence is the play-state flag, so onClick starts playback when it
 * is null and stops it otherwise. stopPlayback cancels the timer and releases the player; it is
 * reached on completion, on a second click or in onDestroy.
 */
package cn.dalbenor.ala.activity.record_audio;

import base.BaseActivity;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dalbenor.ala.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_audioPlay extends BaseActivity implements View.OnClickListener{
    public Context context = this;

    RelativeLayout backLayout;
    TextView titleText;
    TextView timeText;
    ImageView playButton; //thumb image

    MediaPlayer mediaPlayer;

    Timer timer;
    /**
     * Written on the Timer thread and read in the Runnable posted to the main thread.
     */
    int minutes ,seconds;

    Handler handler = new Handler(Looper.getMainLooper());

    String filePath;

    /**
     * True from startTimer until cancelTimer, so it doubles as the playing flag.
     */
    boolean isTimerRunning(){
        return (timer != null);
    }

//METHODS
    void initViews() {
        backLayout = findViewById(R.id.backLayout);
        backLayout.setOnClickListener(this);

        titleText = findViewById(R.id.titleText);
        titleText.setText(getString(R.string.LabelNewRecord));

        timeText = findViewById(R.id.timeText);

        playButton = findViewById(R.id.thumbButton);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.INVISIBLE);

        findViewById(R.id.listButtonLayout).setVisibility(View.INVISIBLE);
    }

    void playFile(String filePath) {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion is moved onto the main looper because stopPlayback touches views.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopPlayback();
                        }
                    });
                }
            });
            // prepare blocks until the file is ready. A failure here or in setDataSource skips
            // startTimer, leaving the timer null so a later click tries again.
            mediaPlayer.prepare();
            mediaPlayer.start();

            startTimer();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, "Failed to play the recording.", Toast.LENGTH_SHORT).show();
        }
    }

    void startTimer() {
        minutes = 0;
        seconds = 0;

        timer = new Timer();
        timeText.setText("00:00");

        // With no initial delay the first tick runs at once, so the label reads 00:01 right away.
        // After 60 ticks seconds wraps to 0 and it reads 01:00.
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
                        playButton.setImageResource(R.drawable.icon_play);
                    }
                });
            }
        }, 0, 1000);
    }

    void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                // Cancelling first clears the timer, so isTimerRunning reports false before the
                // player is released.
                cancelTimer();
                mediaPlayer.release();
                mediaPlayer = null;
                playButton.setImageResource(R.drawable.icon_play);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    void cancelTimer() {
        if (timer != null) {
            timer.cancel(); timer = null;
        }
    }

//EVENTS
    public void onClick(View view) {
        if (view.getId() == R.id.thumbButton) {
            if (!isTimerRunning()) {
                playFile(filePath);
            }
            else {
                stopPlayback();
            }
        }
        else if (view.getId() == R.id.backLayout) {
            finish();
        }
        else {
            view.getId();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_recorder);

        initViews();

        if (getIntent().hasExtra("recordFilePath")) {
            filePath = getIntent().getStringExtra("recordFilePath");
            // The play button is invisible, so this performClick is the only way playback starts.
            // An empty path leaves the screen idle.
            if (!filePath.equals("")) {
                playButton.performClick();
            }
        }
    }

    protected void onDestroy() {
        // Releases the player and stops the timer thread before the activity goes away.
        this.stopPlayback();
        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
    }

}
