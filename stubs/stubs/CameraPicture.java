/*
 * CameraPicture: a stand-in for the camera's sensor, which cannot be had here.
 *
 * Robolectric's ShadowCamera hands the JPEG callback an empty array; this shadow hands it a small real JPEG, as a
 * camera delivers one, and counts autoFocus requests. Use with @Config(shadows = CameraPicture.class).
 */
package stubs;

import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraPicture extends ShadowCamera {
    public static final ByteArrayOutputStream JPEG = new ByteArrayOutputStream();
    @RealObject Camera real;
    public int focusRequests;

    static {
        try {
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", JPEG);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        focusRequests++;
        super.autoFocus(callback);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        jpeg.onPictureTaken(JPEG.toByteArray(), real);
    }
}
