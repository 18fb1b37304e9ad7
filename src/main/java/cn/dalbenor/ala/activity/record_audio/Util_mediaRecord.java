/*
 * Records microphone audio to a file as 3GPP with AMR-NB encoding through one shared
 * MediaRecorder, and reports its level. start creates and starts the recorder only when external
 * storage is mounted and none is running. stop releases it and sets it back to null so that start
 * can begin a new file. getAmplitudeEMA smooths getAmplitude readings, and start resets its
 * running average to zero once the recorder has started.
 */
package cn.dalbenor.ala.activity.record_audio;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;

public class Util_mediaRecord {
    MediaRecorder mRecorder = null;

    static Util_mediaRecord mediaRecordUtil;
    /**
     * Creates the single shared instance lazily on first call.
     */
    public static Util_mediaRecord getIntance() {
        if (mediaRecordUtil == null) {
            mediaRecordUtil = new Util_mediaRecord();
        }

        return mediaRecordUtil;
    }

    public void start(String filePath) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }

        // A second start while a recorder exists is ignored, so the first file keeps recording.
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(filePath);
            try {
                mRecorder.prepare();
                mRecorder.start();
                mEMA = 0.0;
            } catch (IllegalStateException e) {
                System.out.print(e.getMessage());
            } catch (IOException e) {
                System.out.print(e.getMessage());
            }

        }
    }

    public void stop() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                mRecorder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mRecorder = null;
        }
    }

    // MediaRecorder pauses from Android 7 on; before it the recording runs on
    public void pause() {
        if (mRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mRecorder.pause();
        }
    }

    public void resume() {
        if (mRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mRecorder.resume();
        }
    }

    static final double EMA_FILTER = 0.6;

    double mEMA = 0.0;

    /**
     * Current recording amplitude, scaled down from the recorder's max amplitude.
     *
     * @return the scaled amplitude, or 0 when not recording
     */
    public double getAmplitude() {
        // getMaxAmplitude returns the peak since its previous call, so each read starts a new
        // window; a peak of 5400 gives 2.0.
        if (mRecorder != null)
            return (mRecorder.getMaxAmplitude() / 2700.0);
        else
            return 0;

    }

    /**
     * Exponential moving average of the amplitude.
     *
     * @return the smoothed amplitude
     */
    public double getAmplitudeEMA() {
        double amp = getAmplitude();
        // Weights the new reading 0.6 and the old average 0.4; starting from 0 with steady
        // readings of 1.0, it goes 0.6, then 0.84.
        mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
        return mEMA;
    }
}
