/*
 * Exercises the tag detail screen, reached as a user reaches it: the tag list is launched with a
 * simulated tag connected and its first row is tapped. Tests check live status (battery,
 * connection time, distance from signal strength, and the phone location turned into an address)
 * along with ringing the tag, renaming on two firmware types and choosing a photo. The last test
 * covers the buttons that open other screens. setUp answers every geocoder lookup with one fixed
 * address and stores the tag with default settings. open keeps the list, controller and tag in
 * fields so tests can reach the list row and tearDown can destroy the screen.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import model.Constants;
import model.TagInfo;
import stubs.GeocoderService;
import stubs.SimulatedTag;
import testing.Hosted;
import testing.HostedTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class TagDetailTest extends HostedTest {

    static final String MAC = "AA:BB:CC:DD:EE:02";

    Activity_tagList list;
    /**
     * Kept so tearDown can take the screen through pause, stop and destroy; a test that destroys
     * it itself sets it to null.
     */
    ActivityController<Activity_tagDetail> detail;
    SimulatedTag tag;

    @Before
    public void setUp() {
        Address paris = new Address(Locale.US); // what the geocoder finds for any place
        paris.setCountryName("France");
        paris.setAddressLine(0, "1 Rue de Rivoli");
        GeocoderService.answer = Collections.singletonList(paris);
        Hosted.allow();
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
    }

    @After
    public void tearDown() {
        // Closing the screen removes its location listener, so a screen a test leaves open is torn
        // down here.
        if (detail != null) {
            detail.pause().stop().destroy();
        }
    }

    /** The tag list is up with the tag connected; tapping its row opens the detail screen. */
    Activity_tagDetail open(String firmware) {
        // firmware is the version the simulated tag reports; SimulatedTag.NAME and the versioned
        // string in the through-the-tag rename test lead to different rename paths.
        tag = new SimulatedTag(Hosted.app(), MAC, firmware);
        tag.advertise();
        list = Hosted.launch().get();
        Hosted.waitFor(() -> tag.receivedText().contains("Bat?"));
        // Runs pending work for 200 ms before the row is tapped.
        Hosted.run(200);
        ((ListView) list.findViewById(R.id.lv_tagList)).performItemClick(null, 0, 0);
        // The intent the row click started builds the detail screen, so the screen gets exactly
        // the extras the list sends.
        detail = Robolectric.buildActivity(Activity_tagDetail.class, shadowOf(list).getNextStartedActivity()).setup();
        return detail.get();
    }

    /** The text of a view, once it shows want (or after 10 s). */
    static String text(Activity_tagDetail a, int id, String want) {
        // If the wait runs out the current text is still returned, so a mismatch fails in the
        // caller's assertEquals and shows the actual text.
        Hosted.waitFor(() -> text(a, id).equals(want));
        return text(a, id);
    }

    static String text(Activity_tagDetail a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int image(Activity_tagDetail a, int id) {
        // Images are compared by the drawable resource id they were created from, read through the
        // Robolectric shadow.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int color(Activity_tagDetail a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void showsStatusOfTheConnectedTag() {
        Activity_tagDetail a = open(SimulatedTag.NAME);
        assertEquals("Keys", text(a, R.id.tag_detail_name));
        assertEquals(R.drawable.icon_connected, image(a, R.id.tag_list_am_connect));
        assertEquals("88%", text(a, R.id.battery_px));
        // A Bat= message pushed by the tag replaces the first reading, and text waits for the new
        // value.
        tag.send("Bat=" + (char) 50);
        assertEquals("55%", text(a, R.id.battery_px, "55%"));
        // The connection time keeps counting: after 1.1 s it still has the 00:00:ss form and sorts
        // after the earlier reading.
        String connectedFor = text(a, R.id.duration);
        Hosted.run(1100);
        assertTrue(text(a, R.id.duration).matches("00:00:\\d\\d") && text(a, R.id.duration).compareTo(connectedFor) > 0);

        // Distance follows the tag's RSSI: -100 gives 19.5 m with one signal bar in the alert
        // colour, -160 gives N/A, and -70 gives 2.1 m with four bars in #20B2AA.
        tag.setRssi(-100);
        assertEquals("19.5 m", text(a, R.id.distance, "19.5 m"));
        assertEquals(R.drawable.icon_single_1, image(a, R.id.signal));
        assertEquals(Constants.colorAlert, color(a, R.id.distance));
        tag.setRssi(-160);
        assertEquals("N/A", text(a, R.id.distance, "N/A"));
        tag.setRssi(-70);
        assertEquals("2.1 m", text(a, R.id.distance, "2.1 m"));
        assertEquals(R.drawable.icon_single_4, image(a, R.id.signal));
        assertEquals(Color.parseColor("#20B2AA"), color(a, R.id.distance));

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.35);
        // A location fix is pushed through the location manager shadow; the screen geocodes it and
        // shows the watcher label, then country and first address line joined by a comma.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        String address = a.getString(R.string.tag_list_watcher) + "France,1 Rue de Rivoli";
        assertEquals(address, text(a, R.id.tag_detail_address, address));

        // With the tag gone, after 300 ms the screen shows the disconnected icon, no battery icon
        // and N/A.
        tag.stopAdvertising();
        tag.disconnect();
        Hosted.run(300);
        assertEquals(R.drawable.icon_disconnected, image(a, R.id.tag_list_am_connect));
        assertEquals(R.drawable.icon_battery_none, image(a, R.id.battery));
        assertEquals("N/A", text(a, R.id.battery_px));
    }

    @Test
    public void ringsTheTag() {
        Activity_tagDetail a = open(SimulatedTag.NAME);
        View alert = a.findViewById(R.id.button_alert);
        // n counts the messages the tag already has, so later checks index only what the alert
        // button causes.
        int n = tag.received().size();
        alert.performClick();
        Hosted.waitFor(() -> tag.received().size() >= n + 2);
        // One press sends the text Alert=True followed by a two-byte command, and the label
        // switches to the on text.
        assertEquals("Alert=True", tag.receivedText().get(n));
        assertArrayEquals(new byte[]{0x16, 0x00}, tag.received().get(n + 1));
        assertEquals(a.getString(R.string.alert_button_on), text(a, R.id.text_alert));
        // After 12 s of main-looper time the alert stops by itself, sending Alert=False and
        // restoring the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Hosted.waitFor(() -> tag.received().size() >= n + 3);
        assertEquals("Alert=False", tag.receivedText().get(n + 2));
        assertEquals(a.getString(R.string.tag_list_button_alert), text(a, R.id.text_alert));

        // Two quick presses start and stop the alert: the first adds two messages and the second
        // one, the last being Alert=False.
        alert.performClick();
        alert.performClick();
        Hosted.waitFor(() -> tag.received().size() >= n + 6);
        assertEquals("Alert=False", tag.receivedText().get(n + 5));
        assertEquals(a.getString(R.string.tag_list_button_alert), text(a, R.id.text_alert));

        tag.stopAdvertising();
        tag.disconnect();
        Hosted.run(300);
        // With the tag gone the press only shows a toast, and the count stays at n + 6, so nothing
        // more was sent.
        alert.performClick();
        Hosted.run(300);
        assertEquals(a.getString(R.string.tag_list_disconn), ShadowToast.getTextOfLatestToast());
        assertEquals(n + 6, tag.received().size());
    }

    /** Types name into the rename dialog and submits it. */
    static void rename(Activity_tagDetail a, String name) {
        // Tapping the name opens the rename dialog, which is then the latest dialog.
        a.findViewById(R.id.tag_detail_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.id_ip_name)).setText(name);
        dialog.findViewById(R.id.id_dialog_ip_yes).performClick();
    }

    @Test
    public void renamesAJwAlarmTag() {
        Activity_tagDetail a = open(SimulatedTag.NAME);
        // A blank name is refused with a toast and the dialog stays open.
        rename(a, " ");
        assertEquals(a.getString(R.string.tag_list_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A valid name updates the label and the stored tag and closes the dialog.
        rename(a, "Wallet");
        assertEquals("Wallet", text(a, R.id.tag_detail_name));
        assertEquals("Wallet", TagDao.findByMac(MAC).name);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renamingWhileTheBridgeHasNoBeaconKeepsTheName() {
        Intent intent = new Intent(Hosted.app(), Activity_tagDetail.class)
                .putExtra(Constants.keyDevicesMac, MAC).putExtra(Constants.keyDevicesName, "Keys");
        detail = Robolectric.buildActivity(Activity_tagDetail.class, intent).setup(); // no service: no beacon
        Activity_tagDetail a = detail.get();
        // Without a known firmware version the rename is refused with a toast, and neither the
        // label nor the stored name changes.
        rename(a, "Wallet");
        assertEquals("Unknown device firmware version.", ShadowToast.getTextOfLatestToast());
        assertEquals("Keys", text(a, R.id.tag_detail_name));
        assertEquals("Keys", TagDao.findByMac(MAC).name);
    }

    @Test
    public void closingTheScreenStopsItsPhoneLocationUpdates() {
        Activity_tagDetail a = open(SimulatedTag.NAME);
        // While open, the screen is registered with the service's shared location tracker.
        assertTrue(MainService.locationTracker.listeners.contains(a));
        // Destroying removes it; detail is cleared so tearDown does not destroy the screen a
        // second time.
        detail.pause().stop().destroy();
        detail = null;
        assertFalse(MainService.locationTracker.listeners.contains(a));
    }

    @Test
    public void renamesADalbenorTagThroughTheTag() {
        Activity_tagDetail a = open("Dalbenor Alarm 2.0.6");
        // On this firmware a name with a non-English letter is refused with a toast.
        rename(a, "Clé");
        assertEquals("Only English name is supported.", ShadowToast.getTextOfLatestToast());
        // A valid name reaches the tag, which saves it; the label and stored name change and the
        // wait is for the success toast.
        rename(a, "Wallet");
        Hosted.waitFor(() -> "New Name saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Wallet", tag.savedName());
        assertEquals("Wallet", text(a, R.id.tag_detail_name));
        assertEquals("Wallet", TagDao.findByMac(MAC).name);

        // Each of two byte replies from the tag gives its own failure toast; the waits match part
        // of the text because an earlier toast stays the latest until the reply is handled.
        tag.send(new byte[]{0x21, 1});
        Hosted.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed, name"));
        assertEquals("Failed, name can be not over 18 characters.", ShadowToast.getTextOfLatestToast());
        tag.send(new byte[]{0x21, 2});
        Hosted.waitFor(() -> ShadowToast.getTextOfLatestToast().endsWith("invalid."));
        assertEquals("Failed, new name invalid.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void croppedPhotoBecomesTheTagsPhoto() throws Exception {
        Activity_tagDetail a = open(SimulatedTag.NAME);
        ImageView photo = a.findViewById(R.id.tag_detail_photo);
        photo.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancel only dismisses the dialog; the album choice starts a pick intent for a result.
        dialog.findViewById(R.id.dp_cancel).performClick();
        assertFalse(dialog.isShowing());
        photo.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dp_album).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        photo.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dp_camera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // The camera result leads to a crop request whose input is the camera's output URI.
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 48-pixel-wide JPEG is written to the crop output path before the crop result is
        // delivered, so the screen has a file to load.
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(48, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // A fresh list row built after the crop shows the same photo as the tag's logo.
        ListView rows = list.findViewById(R.id.lv_tagList);
        ImageView logo = rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_tagList_devices_logo);
        assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void opensRecordsRemoteCameraAndSettings() {
        Activity_tagDetail a = open(SimulatedTag.NAME);
        // The info button opens location records and the picture button the remote camera screen,
        // each given the tag's MAC.
        a.findViewById(R.id.button_info).performClick();
        Intent records = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_LocationRecords.class.getName(), records.getComponent().getClassName());
        assertEquals(MAC, records.getStringExtra(Constants.keyDevicesMac));
        a.findViewById(R.id.button_select_picture).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(Activity_takePhoto.class.getName(), camera.getComponent().getClassName());
        assertEquals(MAC, camera.getStringExtra(Constants.keyDevicesMac));

        // Settings is opened for a result, and result 66 makes this screen finish too; that is the
        // result settings returns after a confirmed reset or sleep.
        a.findViewById(R.id.button_setting).performClick();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Activity_settings.class.getName(), settings.getComponent().getClassName());
        assertEquals(MAC, settings.getStringExtra(Constants.keyDevicesMac));
        assertEquals("Keys", settings.getStringExtra(Constants.keyDevicesName));
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(settings, 66, null);
        assertTrue(a.isFinishing());
    }
}
