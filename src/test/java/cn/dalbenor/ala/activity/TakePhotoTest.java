package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import model.Constants;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TakePhotoTest.CameraPicture.class)
public class TakePhotoTest {

    static final String MAC = "AA:BB:CC:DD:EE:01", OTHER = "AA:BB:CC:DD:EE:02";

    /** Stands in for the camera's sensor: hands the JPEG callback a small picture (ShadowCamera hands an empty array). */
    @Implements(Camera.class)
    public static class CameraPicture extends ShadowCamera {
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            try {
                ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            jpeg.onPictureTaken(picture.toByteArray(), real);
        }
    }

    @Before
    public void setUp() {
        Hosted.reset();
        for (String mac : new String[]{MAC, OTHER}) {
            TagDao.insert(new TagInfo(mac, mac, "AlertSwitchStatus_Both"));
            DeviceSettingsDao.createDefault(mac);
        }
    }

    static boolean alertsEnabled() {
        return ReflectionHelpers.getField(MainService.getInstance(), "alertsEnabled");
    }

    @Test
    public void theTagsButtonTakesAPhotoSavedThroughMediaStore() {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        Hosted.allow();
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC), other = new SimulatedTag(Hosted.app(), OTHER);
        tag.advertise();
        other.advertise();
        long t0 = System.nanoTime();
        Hosted.launch();
        for (int i = 0; i < 100 && !(tag.notificationsEnabled() && other.notificationsEnabled()); i++) {
            Hosted.run(100);
        }

        System.err.println("DBG0 " + (System.nanoTime() - t0) / 1000000 + " " + tag.notificationsEnabled() + " " + other.notificationsEnabled());
        ActivityController<Activity_takePhoto> controller = Robolectric.buildActivity(Activity_takePhoto.class,
                new Intent(Hosted.app(), Activity_takePhoto.class).putExtra(Constants.keyDevicesMac, MAC)).setup();
        Activity_takePhoto a = controller.get();
        a.surfaceCreated(a.surfaceView.getHolder());
        a.surfaceChanged(a.surfaceView.getHolder(), 0, 1080, 1920);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(alertsEnabled());

        tag.pressButton();
        Hosted.idle();
        shadowOf(a.camera).invokeAutoFocusCallback(true, a.camera);
        Hosted.run(1100);
        assertEquals(a.getString(R.string.saved_file), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertTrue(values.getAsString(MediaStore.Images.ImageColumns.DISPLAY_NAME).endsWith(".jpg"));

        System.err.println("DBG " + a.lastTriggerTime + " " + android.os.SystemClock.uptimeMillis() + " " + tag.isConnected() + " " + tag.notificationsEnabled() + " " + other.notificationsEnabled() + " " + a.camera);
        tag.pressButton(SimulatedTag.CLICK);   // within 500 ms of the last shot
        other.pressButton();
        Hosted.idle();
        assertFalse(shadowOf(a.camera).hasRequestedAutoFocus());
        Hosted.run(500);
        System.err.println("DBG2 " + a.lastTriggerTime + " " + android.os.SystemClock.uptimeMillis() + " " + tag.isConnected());
        tag.pressButton(SimulatedTag.DOUBLE_CLICK);
        Hosted.idle();
        assertTrue(shadowOf(a.camera).hasRequestedAutoFocus());

        controller.pause();
        assertTrue(alertsEnabled());
    }
}
