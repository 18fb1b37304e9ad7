/*
 * Drives the photo screen under Robolectric, using simulated tags and a shadowed camera. The first
 * test opens the screen for one tag's address and checks which camera opens and that alerts are
 * off while the screen shows. It then counts autofocus requests as the buttons are pressed, checks
 * that the JPEG is written through MediaStore, and checks that alerts come back on pause. The
 * second test makes Camera.open throw and a save stream fail, and checks that the screen keeps
 * running and that saveBitmap reports the failed save. setUp stores both tags before anything is
 * launched, and HostedTest clears the app's static state around each test.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import model.Constants;
import model.TagInfo;
import stubs.CameraPicture;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPicture.class)
public class TakePhotoTest extends HostedTest {

    /**
     * Two tags are stored so the test can show that only the tag whose address is passed to the
     * screen takes photos.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01", OTHER = "AA:BB:CC:DD:EE:02";

    @Before
    public void setUp() {
        for (String mac : new String[]{MAC, OTHER}) {
            // Both tags are saved with default settings before launch, so the service connects to
            // each and enables their TX notifications.
            TagDao.insert(new TagInfo(mac, mac, "AlertSwitchStatus_Both"));
            DeviceSettingsDao.createDefault(mac);
        }
    }

    /**
     * Reads the running service's private flag by reflection, so MainService must already have
     * been started, as Hosted.launch does in the first test.
     */
    static boolean alertsEnabled() {
        return ReflectionHelpers.getField(MainService.getInstance(), "alertsEnabled");
    }

    @Test
    public void theTagsButtonTakesAPhotoSavedThroughMediaStore() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The back camera is at index 0 and the front camera at 1, and the assertion below expects
        // index 0 to be opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());   // facing back
        ShadowCamera.addCameraInfo(1, front);
        Hosted.allow();
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC), other = new SimulatedTag(Hosted.app(), OTHER);
        tag.advertise();
        other.advertise();
        Hosted.launch();
        // SimulatedTag.send drops button messages until notifications are enabled, so the presses
        // below depend on this wait.
        Hosted.waitFor(() -> tag.notificationsEnabled() && other.notificationsEnabled());

        ActivityController<Activity_takePhoto> controller = Robolectric.buildActivity(Activity_takePhoto.class,
                new Intent(Hosted.app(), Activity_takePhoto.class).putExtra(Constants.keyDevicesMac, MAC)).setup();
        Activity_takePhoto a = controller.get();
        // The surface callbacks are invoked by hand, because no real surface is created here.
        a.surfaceCreated(a.surfaceView.getHolder());
        a.surfaceChanged(a.surfaceView.getHolder(), 0, 1080, 1920);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(alertsEnabled());

        CameraPicture camera = Shadow.extract(a.camera);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Captures the bytes written to the URI with id 1, which the test expects the single
        // insert to receive.
        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        tag.pressButton();
        Hosted.idle();
        // The first press counts as a shot, and this repeat comes within 500 ms, so it must not
        // add a focus request.
        tag.pressButton(SimulatedTag.CLICK);   // a repeat within 500 ms
        Hosted.idle();
        assertEquals(2, camera.focusRequests);   // on opening, then before the shot
        // The shot waits on autofocus; reporting success lets the picture be taken, and run(1100)
        // gives the save and the toast time to happen.
        camera.invokeAutoFocusCallback(true, a.camera);
        Hosted.run(1100);
        assertEquals(a.getString(R.string.saved_file), ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertTrue(inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"));
        assertTrue(saved.size() > 0);
        // A press on the other tag, which the screen was not opened for, takes no shot, so the
        // count stays at 2.
        other.pressButton();
        Hosted.idle();
        assertEquals(2, camera.focusRequests);
        tag.pressButton(SimulatedTag.DOUBLE_CLICK);
        Hosted.idle();
        assertEquals(3, camera.focusRequests);
        a.findViewById(R.id.bt_capture).performClick();   // the screen's own capture button
        assertEquals(4, camera.focusRequests);

        // Leaving the screen turns alerts back on.
        controller.pause();
        assertTrue(alertsEnabled());
    }

    /** Another app holds the camera: it does not open. */
    @Implements(Camera.class)
    public static class BusyCamera extends CameraPicture {
        /**
         * Throws as Camera.open does when another app holds the camera, while extending
         * CameraPicture keeps the rest of its shadow behavior.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void aCameraThatWontOpenIsNoCrashAndAPhotoThatWontSaveIsNoSuccess() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Activity_takePhoto a = Robolectric.buildActivity(Activity_takePhoto.class).setup().get();
        a.surfaceCreated(a.surfaceView.getHolder());
        // Switching cameras while none is open must not crash, and the flash control stays hidden.
        a.findViewById(R.id.rl_preview_camera_switch).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.rl_preview_flash).getVisibility());

        shadowOf(a.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), new OutputStream() {
                    // Every write fails, as on a full disk, so saveBitmap must return false.
                    public void write(int b) throws IOException {
                        throw new IOException("No space left on device");
                    }
                });
        assertFalse(a.saveBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), "1.jpg"));
    }
}
