/*
 * Covers the video recording screen and the audio recording, listing and playback screens under
 * Robolectric shadows for the camera, MediaRecorder and MediaPlayer. Video tests add a camera,
 * call the SurfaceView callbacks by hand and read the screen's static recorder by reflection. A
 * start, by the record button or a tag button press, must put the recorder in the recording state
 * with a timestamped file, and a second press must release it and close the screen. Audio tests go
 * through the Util_mediaRecord singleton, whose file is renamed on stop to carry its start date
 * and duration, which the list and player screens then show.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import app.StoragePaths;
import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_audio.Activity_audioList;
import cn.dalbenor.ala.activity.record_audio.Activity_audioPlay;
import cn.dalbenor.ala.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.ala.activity.record_audio.Util_mediaRecord;
import cn.dalbenor.ala.activity.record_video.Activity_recordVideo;
import model.Constants;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;
import testing.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest extends HostedTest {

    /**
     * Only the first video test stores a tag under this MAC.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        Hosted.allow();
    }

    static String time(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theButtonOrTheTagsAlertRecordsAVideoUntilTappedAgain() {
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
        // One camera, id 0, so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC);
        tag.advertise();
        Hosted.launch();
        // A tag's button press reaches the phone through BLE notifications, so the test waits for
        // them to be on before pressing.
        Hosted.waitFor(tag::notificationsEnabled);
        Intent intent = new Intent(Hosted.app(), Activity_recordVideo.class).putExtra(Constants.keyDevicesMac, MAC);
        // Round 0 starts and stops with the record button, round 1 with the tag's button. Each
        // round builds a fresh screen and destroys it at the end, so the static recorder checked
        // is the one that round created.
        for (int round = 0; round < 2; round++) {
            ActivityController<Activity_recordVideo> screen = Robolectric.buildActivity(Activity_recordVideo.class, intent).setup();
            Activity_recordVideo v = screen.get();
            SurfaceHolder holder = ((SurfaceView) v.findViewById(R.id.SurfaceView)).getHolder();
            // The test calls the surface callbacks itself, with a 1080 × 1920 size.
            v.surfaceCreated(holder);
            v.surfaceChanged(holder, 0, 1080, 1920);
            Runnable tap = round == 0 ? () -> v.findViewById(R.id.button_record).performClick() : tag::pressButton;
            tap.run();
            Hosted.idle();
            MediaRecorder recorder = ReflectionHelpers.getStaticField(Activity_recordVideo.class, "recorder");
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
            // The output is a digits-only .mp4 name directly inside the video directory.
            assertTrue(shadowOf(recorder).getOutputPath().matches(Pattern.quote(StoragePaths.getVideoDir()) + "/\\d+\\.mp4"));
            Hosted.run(1100);
            assertEquals(View.VISIBLE, v.findViewById(R.id.timeTextView).getVisibility());
            // After 1.1 s the timer shows between one and nine seconds.
            assertTrue(time(v, R.id.timeTextView).matches("00:0[1-9]"));
            tap.run();
            Hosted.idle();
            // The second tap releases the recorder and finishes the screen.
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            assertTrue(v.isFinishing());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theScreenComesBackAfterLeavingAndSwitchingCameraEndsTheRecording() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Hosted.launch();
        Activity_recordVideo v = Robolectric.buildActivity(Activity_recordVideo.class).setup().get();
        SurfaceHolder holder = ((SurfaceView) v.findViewById(R.id.SurfaceView)).getHolder();
        v.surfaceCreated(holder);
        v.surfaceChanged(holder, 0, 1080, 1920);
        v.surfaceDestroyed(holder);   // the user leaves and returns
        v.surfaceCreated(holder);
        v.surfaceChanged(holder, 0, 1080, 1920);
        v.findViewById(R.id.button_record).performClick();
        MediaRecorder recorder = ReflectionHelpers.getStaticField(Activity_recordVideo.class, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Switching camera mid-recording releases the recorder but keeps the screen open.
        v.findViewById(R.id.imageView_switchCamera).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertFalse(v.isFinishing());
    }

    /** The storage is full: the recorder cannot prepare its file. */
    @Implements(MediaRecorder.class)
    public static class FullStorage {
        @Implementation
        protected void prepare() throws IOException {
            // Thrown on every prepare, so each start attempt fails at this step.
            throw new IOException("No space left on device");
        }
    }

    @Test
    @Config(shadows = FullStorage.class)
    public void aRecordingThatCannotPrepareLeavesNoRecorderAndFreesTheCamera() {
        // Under FullStorage, the failed start must leave the static recorder and the screen's
        // camera field null, and leave the record button enabled for another try.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Hosted.launch();
        Activity_recordVideo v = Robolectric.buildActivity(Activity_recordVideo.class).setup().get();
        v.surfaceCreated(((SurfaceView) v.findViewById(R.id.SurfaceView)).getHolder());
        v.findViewById(R.id.button_record).performClick();
        assertNull(ReflectionHelpers.getStaticField(Activity_recordVideo.class, "recorder"));
        assertNull(ReflectionHelpers.getField(v, "camera"));
        assertTrue(v.findViewById(R.id.button_record).isEnabled());
    }

    @Test
    public void aPausedAudioRecordingResumes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Util_mediaRecord recording = Util_mediaRecord.getIntance();
        // This recording goes to a file in the cache directory, not in the audio directory.
        recording.start(new File(Hosted.app().getCacheDir(), "paused.wav").getPath());
        MediaRecorder recorder = ReflectionHelpers.getField(recording, "mRecorder");
        recording.pause();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());   // paused, not stopped (the shadow knows no pause)
        recording.resume();
        // Resuming and then stopping ends in the released state, so a paused recording still stops
        // normally.
        recording.stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void recordingsAreNamedByStartDateAndDurationListedAndPlayed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity_tagList home = Hosted.launch().get();
        home.findViewById(R.id.btn_tagList_audio).performClick();
        Activity_recordAudio rec = Robolectric.buildActivity(Activity_recordAudio.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The thumb button starts the recording here and stops it below.
        rec.findViewById(R.id.thumbButton).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(Util_mediaRecord.getIntance(), "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        File recording = new File(shadowOf(recorder).getOutputPath());
        // While recording, the file has a digits-only .wav name in the audio directory. That stem
        // reappears as the first part of the final name.
        assertTrue(recording.getPath().matches(Pattern.quote(StoragePaths.getAudioDir()) + "/\\d+\\.wav"));
        assertTrue(recording.createNewFile());   // what the real recorder writes
        // Waits until the on-screen timer shows one to nine seconds, so the duration written into
        // the name is a single digit of seconds.
        assertTrue(Hosted.waitFor(() -> time(rec, R.id.timeText).matches("00:0[1-9]")));
        rec.findViewById(R.id.thumbButton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        String start = recording.getName().replace(".wav", "");
        String[] names = new File(StoragePaths.getAudioDir()).list();
        assertEquals(1, names.length);
        // On stop the file is renamed to stem&&date time@@duration.wav. After a wait under ten
        // seconds the duration is 0: followed by one digit, and this is the only file left in the
        // directory.
        assertTrue(names[0], names[0].matches(start + "&&\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d@@0:\\d\\.wav"));

        rec.findViewById(R.id.listButtonLayout).performClick();
        Activity_audioList list = Robolectric.buildActivity(Activity_audioList.class,
                shadowOf(rec).getNextStartedActivity()).setup().get();
        // Gives the list screen 300 ms to read the directory.
        Hosted.run(300);
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals(start + ".wav", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // The row shows the name without the date and duration parts. Its date text is taken from
        // between && and @@, and its duration from between @@ and .wav.
        assertEquals(names[0].substring(names[0].indexOf("&&") + 2, names[0].indexOf("@@")),
                ((TextView) row.findViewById(R.id.tv_record_date)).getText().toString());
        assertEquals(names[0].substring(names[0].indexOf("@@") + 2, names[0].indexOf(".wav")),
                ((TextView) row.findViewById(R.id.tv_long_time)).getText().toString());

        row.findViewById(R.id.relativeLayout).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        String path = new File(StoragePaths.getAudioDir(), names[0]).getPath();
        // Tapping the row passes the full renamed path as recordFilePath.
        assertEquals(path, play.getStringExtra("recordFilePath"));
        // Registering 60 s of media info for that path lets the shadow player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<Activity_audioPlay> playerScreen = Robolectric.buildActivity(Activity_audioPlay.class, play).setup();
        Activity_audioPlay player = playerScreen.get();
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "mediaPlayer")).isPlaying());
        Hosted.run(1100);
        // After 1.1 s the player's timer shows one to nine seconds.
        assertTrue(time(player, R.id.timeText).matches("00:0[1-9]"));
        player.findViewById(R.id.backLayout).performClick();
        assertTrue(player.isFinishing());
        playerScreen.pause().stop().destroy();   // stops its timer
    }
}
