/*
 * Drives the per-tag settings screen under Robolectric. It checks that each control writes to the
 * stored device config straight away, and that a reopened screen shows what was stored. It also
 * covers how reset, sleep and the tag's parameter replies behave. setUp stores two tags, MAC and
 * FAR, with default settings, and open builds the screen with the extras the detail screen passes.
 * connected brings up the app and waits until the simulated tag for MAC has been asked for its
 * battery, so in this file only MAC has a simulated device. The helpers read text, switch state
 * and button selection, and confirmAndClose accepts the info dialog and checks the delayed finish
 * with result 66.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.time.Duration;

import R.AppUtils;
import R.SettingLookup;
import app.dialog.InfoDialog;
import app.dialog.ListDialog;
import app.storage.DeviceSettingsDao;
import app.storage.LostDao;
import app.storage.TagDao;
import cn.dalbenor.ala.R;
import model.Constants;
import model.DeviceConfig;
import model.LostRecord;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;
import testing.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostedTest {

    /**
     * MAC is the tag a simulated device is created for; FAR stays stored without one, so it covers
     * the default values and the not-connected branch of sleep.
     */
    static final String MAC = "AA:BB:CC:DD:EE:21", FAR = "AA:BB:CC:DD:EE:22";

    @Before
    public void setUp() {
        // Both tags get a tag row and a default config row; tests that change settings load and
        // update these rows rather than creating new ones.
        for (String mac : new String[]{MAC, FAR}) {
            TagDao.insert(new TagInfo(mac, "Keys", "AlertSwitchStatus_Both"));
            DeviceSettingsDao.createDefault(mac);
        }
    }

    /** Opened as the detail screen opens it. */
    static Activity_settings open(String mac) {
        // Both extras are set as the detail screen sets them; opensRecordsRemoteCameraAndSettings
        // in TagDetailTest checks that the detail screen sends these same two extras.
        Intent intent = new Intent(Hosted.app(), Activity_settings.class)
                .putExtra(Constants.keyDevicesMac, mac).putExtra(Constants.keyDevicesName, "Keys");
        // setup() runs create, start and resume, so the views already show the stored config when
        // this returns.
        return Robolectric.buildActivity(Activity_settings.class, intent).setup().get();
    }

    /** The app is up and the service has connected the tag MAC. */
    static SimulatedTag connected() {
        // Without Hosted.allow the launch leaves no service running, as the last TagListTest test
        // shows, so the tag would never connect.
        Hosted.allow();
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC);
        tag.advertise();
        Hosted.launch();
        // The battery query Bat? is the sign that the service has connected and begun talking to
        // the tag; waiting for it avoids asserting before the connection exists.
        Hosted.waitFor(() -> tag.receivedText().contains("Bat?"));
        assertTrue(tag.isConnected());
        return tag;
    }

    static String text(Activity_settings a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean on(Activity_settings a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    static boolean selected(Activity_settings a, int id) {
        // The screen marks the chosen interval by drawing its text in text_white rather than by a
        // checked state, so selection is read from the text colour.
        return ((Button) a.findViewById(id)).getCurrentTextColor() == a.getColor(R.color.text_white);
    }

    /**
     * setProgress alone only updates the label; the value is saved in onStopTrackingTouch, so the
     * listener is called by hand to act as lifting the finger.
     */
    static void release(Activity_settings a, int id, int progress) {
        SeekBar bar = a.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    static void idleFor(long ms) {
        // Advances the paused main looper clock by ms, running any delayed work that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Confirms the InfoDialog on top, with its extra box ticked or not; the screen closes 2 s later with 66. */
    static void confirmAndClose(Activity_settings a, boolean extra) {
        // The InfoDialog is taken as the latest dialog, so this must run right after the click
        // that shows it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InfoDialog);
        ((CheckBox) dialog.findViewById(R.id.id_di_checkbox)).setChecked(extra);
        dialog.findViewById(R.id.id_di_confirm).performClick();
        // At 1900 ms the screen is still open and by 2100 ms it has finished, which pins the
        // delayed finish between those two points.
        idleFor(1900);
        assertFalse(a.isFinishing());
        idleFor(200);
        assertTrue(a.isFinishing());
        // 66 is the result the detail screen answers by finishing itself, as
        // opensRecordsRemoteCameraAndSettings in TagDetailTest checks.
        assertEquals(66, shadowOf(a).getResultCode());
    }

    @Test
    public void showsTheSavedSettings() {
        Hosted.allow();
        // The config for MAC is changed before the screen opens, so every field shown must have
        // been read back from storage.
        DeviceConfig c = DeviceSettingsDao.findByMac(MAC);
        c.alertSeconds = 120;
        c.distance = 0.5f;
        c.maxHistoryCount = 7;
        c.sosEnabled = true;
        c.sosByDoubleClick = true;
        c.sosByLongPress = false;
        c.sosPhoneNumbers = "110";
        c.alertSound = Constants.ringtoneJingle;
        DeviceSettingsDao.update(c);

        Activity_settings a = open(MAC);
        // alertSeconds 120 selects only the 120 button; the 10 and off buttons must stay
        // unselected.
        assertTrue(selected(a, R.id.btn_interval_120));
        assertFalse(selected(a, R.id.btn_interval_10) || selected(a, R.id.btn_interval_off));
        // A distance of 0.5 is shown with an m suffix, while the default 15 shows as 15m with no
        // decimal.
        assertEquals("0.5m", text(a, R.id.text_interval_value));
        assertEquals("7", text(a, R.id.text_count_value));
        // The count seek bar's progress equals the history count, with no offset.
        assertEquals(7, ((SeekBar) a.findViewById(R.id.seek_count)).getProgress());
        assertTrue(on(a, R.id.switch_sms) && on(a, R.id.switch_opt_a) && !on(a, R.id.switch_opt_b));
        // The SOS block is visible only while the SMS switch is on; FAR, left at defaults, shows
        // it GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.sms_content).getVisibility());
        assertEquals("110", text(a, R.id.edit_note));
        assertEquals(Constants.ringtoneJingle, text(a, R.id.text_name));

        // FAR keeps the values from createDefault: the 10 button selected, 15m distance and SMS
        // off.
        a = open(FAR);
        assertTrue(selected(a, R.id.btn_interval_10));
        assertEquals("15m", text(a, R.id.text_interval_value));
        assertFalse(on(a, R.id.switch_sms));
        assertEquals(View.GONE, a.findViewById(R.id.sms_content).getVisibility());
    }

    @Test
    public void eachControlSavesAtOnce() {
        Hosted.allow();
        Activity_settings a = open(MAC);
        // Each button press saves alertSeconds at once, and the off button stores -1.
        a.findViewById(R.id.btn_interval_120).performClick();
        assertEquals(120, DeviceSettingsDao.findByMac(MAC).alertSeconds);
        a.findViewById(R.id.btn_interval_10).performClick();
        assertEquals(10, DeviceSettingsDao.findByMac(MAC).alertSeconds);
        a.findViewById(R.id.btn_interval_off).performClick();
        assertEquals(-1, DeviceSettingsDao.findByMac(MAC).alertSeconds);
        assertTrue(selected(a, R.id.btn_interval_off) && !selected(a, R.id.btn_interval_10));

        ((SeekBar) a.findViewById(R.id.seek_interval)).setProgress(0);
        assertEquals("0.5m", text(a, R.id.text_interval_value));
        assertEquals(15f, DeviceSettingsDao.findByMac(MAC).distance, 0);
        // Releasing at progress 0 saves 0.5, the value the label showed, and releasing at 30 saves
        // 30; SettingLookup reads the saved value back for the MAC.
        release(a, R.id.seek_interval, 0);
        assertEquals(0.5f, SettingLookup.getDistance(MAC), 0);
        release(a, R.id.seek_interval, 30);
        assertEquals(30f, SettingLookup.getDistance(MAC), 0);
        // The count bar also saves on release, with progress 25 stored as 25.
        release(a, R.id.seek_count, 25);
        assertEquals("25", text(a, R.id.text_count_value));
        assertEquals(25, DeviceSettingsDao.findByMac(MAC).maxHistoryCount);

        ((CompoundButton) a.findViewById(R.id.switch_sms)).setChecked(true);
        ((CompoundButton) a.findViewById(R.id.switch_opt_a)).setChecked(true);
        ((CompoundButton) a.findViewById(R.id.switch_opt_b)).setChecked(false);
        ((EditText) a.findViewById(R.id.edit_note)).setText("110;120");
        // Switches and the text field save on each change with no release step, so the config read
        // straight away holds all four values; switch_opt_a pairs with sosByDoubleClick and
        // switch_opt_b with sosByLongPress.
        DeviceConfig c = DeviceSettingsDao.findByMac(MAC);
        assertTrue(c.sosEnabled && c.sosByDoubleClick && !c.sosByLongPress);
        assertEquals("110;120", c.sosPhoneNumbers);
        assertEquals(View.VISIBLE, a.findViewById(R.id.sms_content).getVisibility());

        // Reopening shows every stored value, including off as the selected interval and 30m from
        // the last release.
        a = open(MAC);
        assertTrue(selected(a, R.id.btn_interval_off));
        assertEquals("30m", text(a, R.id.text_interval_value));
        assertEquals("25", text(a, R.id.text_count_value));
        assertTrue(on(a, R.id.switch_sms) && on(a, R.id.switch_opt_a) && !on(a, R.id.switch_opt_b));
        assertEquals("110;120", text(a, R.id.edit_note));
    }

    @Test
    public void smsWithoutPermissionAsksForIt() {
        // Hosted.allow is not called, so SEND_SMS is missing and turning SMS on first shows an
        // explanation dialog.
        Activity_settings a = open(MAC);
        ((CompoundButton) a.findViewById(R.id.switch_sms)).setChecked(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The permission is requested only after the positive button, with request code 123123.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosted.idle();
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(123123, shadowOf(a).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onlyTurningSmsOnAsksToBeTheDefaultSmsApp() {
        // sosEnabled starts true so the switch is already on when the screen opens; turning it off
        // starts nothing, and only the off-to-on change launches the request to become the default
        // SMS app.
        Hosted.allow();
        DeviceConfig c = DeviceSettingsDao.findByMac(MAC);
        c.sosEnabled = true;
        DeviceSettingsDao.update(c);
        Activity_settings a = open(MAC);
        CompoundButton sms = a.findViewById(R.id.switch_sms);
        sms.setChecked(false);
        assertNull(shadowOf(a).getNextStartedActivity());
        sms.setChecked(true);
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, shadowOf(a).getNextStartedActivity().getAction());
    }

    static View row(ListDialog d, int i) {
        // A new row view is built from the adapter each time, so its radio button reflects the
        // adapter's current choice.
        ListView list = d.findViewById(R.id.list_view);
        return list.getAdapter().getView(i, null, list);
    }

    static boolean checked(ListDialog d, int i) {
        return ((RadioButton) row(d, i).findViewById(R.id.rbtn_select_ringing)).isChecked();
    }

    @Test
    public void ringtoneDialogPlaysAndSavesTheChoice() {
        // Every media source is reported as 1000 ms long and prepared with no delay; the create
        // listener keeps the shadow of the newest player for state checks.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        Activity_settings a = open(MAC);

        a.findViewById(R.id.layout_name).performClick();
        ListDialog d = (ListDialog) ShadowDialog.getLatestDialog();
        // The list has 21 rows: with the default config row 0 is checked, row 1 is the jingle and
        // row 20 is mute.
        assertEquals(21, ((ListView) d.findViewById(R.id.list_view)).getAdapter().getCount());
        assertTrue(checked(d, 0) && !checked(d, 1));
        row(d, 1).performClick();
        // Tapping a row previews its sound from the android.resource URI built from the package
        // name and AppUtils.getSoundResId.
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        assertEquals(DataSource.toDataSource("android.resource://cn.dalbenor.ala/"
                + AppUtils.getSoundResId(Constants.ringtoneJingle)), player[0].getDataSource());
        row(d, 20).performClick(); // Mute
        // Picking mute ends the preview instead of playing anything.
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        row(d, 1).performClick();
        // Confirm saves the last tapped row and also ends any preview still playing.
        d.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        assertEquals(Constants.ringtoneJingle, DeviceSettingsDao.findByMac(MAC).alertSound);
        assertEquals(Constants.ringtoneJingle, text(a, R.id.text_name));

        // The reopened dialog checks row 1, the stored sound; tapping row 2 and cancelling stops
        // the preview and keeps both the stored sound and the label.
        a.findViewById(R.id.layout_name).performClick();
        d = (ListDialog) ShadowDialog.getLatestDialog();
        assertTrue(checked(d, 1));
        row(d, 2).performClick();
        d.findViewById(R.id.dialog_cancel).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        assertEquals(Constants.ringtoneJingle, DeviceSettingsDao.findByMac(MAC).alertSound);
        assertEquals(Constants.ringtoneJingle, text(a, R.id.text_name));
    }

    @Test
    public void resetForgetsTheTag() throws Exception {
        // MAC is connected first so the reset must also drop the live connection, not only the
        // stored row.
        SimulatedTag tag = connected();
        Activity_settings a = open(MAC);
        a.findViewById(R.id.btn_reset).performClick();
        // With the extra box unticked, reset removes the tag and disconnects it but keeps its
        // settings row.
        confirmAndClose(a, false);
        assertFalse(TagDao.exists(MAC));
        assertFalse(tag.isConnected());
        assertTrue(DeviceSettingsDao.exists(MAC));

        // FAR gets a lost record and a photo file named after its MAC, so the ticked box can be
        // shown to remove them too.
        LostRecord record = new LostRecord();
        record.mac = FAR;
        LostDao.insert(record);
        File photo = new File(AppUtils.getStorageDir(a, "CropPhoto") + "/" + FAR + ".jpg");
        assertTrue(photo.createNewFile());
        a = open(FAR);
        a.findViewById(R.id.btn_reset).performClick();
        // Ticking the box also deletes the lost records, the settings row and the photo file.
        confirmAndClose(a, true);
        assertFalse(TagDao.exists(FAR));
        assertTrue(LostDao.findByMac(FAR).isEmpty());
        assertNull(DeviceSettingsDao.findByMac(FAR));
        assertFalse(photo.exists());
    }

    @Test
    public void sleepOnlyOnAConnectedTag() {
        SimulatedTag tag = connected();
        // The latest dialog is kept to prove that sleep on an unconnected tag opens no new dialog
        // and only shows a toast.
        Dialog before = ShadowDialog.getLatestDialog();
        Activity_settings a = open(FAR);
        a.findViewById(R.id.btn_sleep).performClick();
        assertEquals(a.getString(R.string.not_connect_tip), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());

        a = open(MAC);
        a.findViewById(R.id.btn_sleep).performClick();
        // On the connected tag, sleep uses the same confirm-and-close path, shows a notice and
        // sends Sleep to the tag within a second.
        confirmAndClose(a, false);
        assertEquals(a.getString(R.string.ble_function_tip), ShadowToast.getTextOfLatestToast());
        Hosted.run(1000);
        assertTrue(tag.receivedText().contains("Sleep"));
    }

    @Test
    public void tagAnswersToSavedParameters() {
        SimulatedTag tag = connected();
        Activity_settings a = open(MAC);
        // A failure reply from the tag shows a toast and leaves the screen open for another try.
        tag.send("ParamSaveFailed");
        Hosted.run(200);
        assertEquals("Failed to save, please try again !", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // A success reply closes the screen and makes the app send Reboot to the tag.
        tag.send("ParamSaveOK");
        Hosted.run(1000);
        assertTrue(a.isFinishing());
        assertTrue(tag.receivedText().contains("Reboot"));
    }
}
