/*
 * Drives the app's main service end to end against a SimulatedTag. Each test stores one tag named
 * Keys with default settings and connects it. It then changes the RSSI, button presses, settings
 * or the phone position held in MainService's static fields, and checks the dialogs, sounds,
 * vibration, SMS and lost records that follow. Sounds are seen through a ShadowMediaPlayer create
 * listener that collects every player the app builds, so players are told apart by creation order.
 * Dialogs are read from Robolectric's latest-dialog record, so a new alert is told apart from an
 * old one by identity.
 */
package cn.dalbenor.ala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.telephony.ISms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.storage.DeviceSettingsDao;
import app.storage.LostDao;
import app.storage.TagDao;
import beacon.BeaconBridge;
import cn.dalbenor.ala.activity.Activity_tagList;
import cn.dalbenor.ala.activity.record_audio.Activity_recordAudio;
import model.Constants;
import model.DeviceConfig;
import model.FlagStore;
import model.LostRecord;
import model.TagInfo;
import stubs.SimulatedTag;
import stubs.SmsService;
import testing.Hosted;
import testing.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest extends HostedTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    SimulatedTag tag;
    Vibrator vibrator;
    /**
     * Filled by the create listener in creation order, so players.get(n) is the sound the app
     * created n-th, counting from zero.
     */
    final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
        Hosted.allow();
        tag = new SimulatedTag(Hosted.app(), MAC);
        vibrator = (Vibrator) Hosted.app().getSystemService(Context.VIBRATOR_SERVICE);
        // Every data source resolves to an empty MediaInfo, so any sound the app sets can be
        // prepared and played without a registered file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    static DeviceConfig settings() {
        return DeviceSettingsDao.findByMac(MAC);
    }

    static void waitFor(BooleanSupplier condition) {
        assertTrue(Hosted.waitFor(condition));
    }

    void connect() {
        tag.advertise();
        Hosted.launch();
        // The service sends the battery query once connected, so the arrival of "Bat?" at the tag
        // is used here as the sign that connecting has finished.
        waitFor(() -> tag.receivedText().contains("Bat?"));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Presses the positive button of the latest dialog, then calls Hosted.idle() so the
     * dismissal's work has run before the caller asserts. The dialog is returned so later checks
     * can compare it by identity with whatever dialog appears next.
     */
    static AlertDialog ok() {
        AlertDialog dialog = dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Hosted.idle();
        return dialog;
    }

    /**
     * True only while the vibrator runs and the newest player plays. At least one player must
     * exist, since with an empty list players.get(-1) throws.
     */
    boolean ringing() {
        return shadowOf(vibrator).isVibrating() && players.get(players.size() - 1).isPlaying();
    }

    @Test
    public void connectingRecordsThePositionAndReadsTheBattery() {
        MainService.latitude = 22.5;
        MainService.longitude = 114.1;
        tag.setBatteryLevel(50);
        connect();
        // The connection alone stores one lost record for the tag.
        assertEquals(1, LostDao.findByMac(MAC).size());
        // The stored level is not the raw value set on the tag (50 set, 55 expected), so both
        // expectations pin the service's conversion, the second one for a later unsolicited Bat=
        // message.
        waitFor(() -> BeaconBridge.getBeacon(MAC).batteryLevel == 55);
        tag.send("Bat=" + (char) 95);
        waitFor(() -> BeaconBridge.getBeacon(MAC).batteryLevel == 100);
    }

    @Test
    public void outOfTheSafeRangeAndBackRaiseLostAndFoundAsTheAlertSwitchSays() {
        DeviceConfig config = settings();
        // With distance 2, the factors in the inline comments give 0.7 × 2 = 1.4 m for found and
        // 1.3 × 2 = 2.6 m for lost. alertSeconds 1 keeps each ringing short enough to wait out.
        config.distance = 2;
        config.alertSeconds = 1;
        DeviceSettingsDao.update(config);
        MainService.latitude = 22.5;
        MainService.longitude = 114.1;
        connect();
        tag.setRssi(-61); // 1.0 m, within 0.7 x 2 m
        waitFor(() -> dialog() != null);
        assertEquals("Keys is found.", title(dialog()));
        waitFor(this::ringing);
        AlertDialog found = ok();

        // Moving the phone before the loss lets the later latitude check show that the lost record
        // takes the position at loss time.
        MainService.latitude = 22.6;
        // Counts what the tag has received so far, so the Alert=True check below only accepts a
        // write made after this loss.
        int sent = tag.received().size();
        tag.setRssi(-80); // 4.4 m, beyond 1.3 x 2 m
        waitFor(this::ringing);
        // The lost sound is the second player and loops, yet ringing still stops after
        // alertSeconds while the dialog stays up.
        assertTrue(players.get(1).isLooping());
        waitFor(() -> dialog() != found);
        assertEquals("Keys is out of the safe range!", title(dialog()));
        waitFor(() -> tag.receivedText().lastIndexOf("Alert=True") >= sent);
        assertEquals(22.6, LostDao.findLatestByMac(MAC).latitude, 0);
        waitFor(() -> !ringing()); // after the tag's alert time
        assertTrue(dialog().isShowing());

        // Switching the stored alert switch to Lost, and below to None, after connecting shows the
        // service goes by the switch as it stands at each transition.
        TagInfo info = TagDao.findByMac(MAC);
        info.alertStatus = "AlertSwitchStatus_Lost";
        TagDao.update(info);
        tag.setRssi(-61); // found: not raised with Lost
        // A found transition under Lost raises no dialog or sound, so the test waits on
        // FlagStore's flag for the tag instead.
        waitFor(() -> FlagStore.getFlag(MAC));
        tag.setRssi(-80); // lost again while the same alert is shown: not queued twice
        Hosted.run(1500);
        // Still two players: the second loss, while the first lost dialog was showing, started no
        // sound.
        assertEquals(2, players.size());
        AlertDialog lost = ok();

        info.alertStatus = "AlertSwitchStatus_None";
        TagDao.update(info);
        tag.setRssi(-61);
        Hosted.run(1500);
        tag.setRssi(-80);
        Hosted.run(1500);
        // Under None, neither found nor lost replaces the dismissed lost dialog or starts a sound.
        assertEquals(lost, dialog());
        assertEquals(2, players.size());
    }

    @Test
    public void aTagThatStaysAwayTwoSecondsRaisesConnectionLost() {
        connect();
        // Marks how much the tag had received before the drop, for the final check.
        int sent = tag.received().size();
        tag.stopAdvertising();
        tag.disconnect();
        // After 1500 ms there is still no dialog; the connection-lost alert only comes once the
        // tag has been gone for two seconds.
        Hosted.run(1500);
        assertNull(dialog());
        waitFor(() -> dialog() != null);
        assertEquals("Keys lost its connection!", title(dialog()));
        tag.advertise();
        waitFor(tag::isConnected);
        Hosted.run(1500);
        // Reconnecting after a connection-lost alert sends no Alert=True to the tag.
        assertTrue(tag.receivedText().lastIndexOf("Alert=True") < sent);
    }

    @Test
    public void theTagButtonRingsThePhoneUntilOk() {
        // Piano is chosen so the first player's data source can be matched to the raw resource
        // URI. alertSeconds 1 lets the first ringing end by itself.
        DeviceConfig config = settings();
        config.alertSeconds = 1;
        config.alertSound = Constants.ringtonePiano;
        DeviceSettingsDao.update(config);
        connect();
        tag.pressButton();
        waitFor(() -> dialog() != null);
        assertEquals("Keys is looking for the phone!", title(dialog()));
        assertEquals(DataSource.toDataSource(Hosted.app(), Uri.parse("android.resource://cn.dalbenor.ala/" + R.raw.piano)),
                shadowOf(players.get(0)).getDataSource());
        waitFor(() -> !ringing());

        // A single click starts a ringing. A second click within 500 ms adds no player, so after
        // 1600 ms the ringing has ended on its own with two players in all, the first one
        // released.
        tag.pressButton(SimulatedTag.CLICK);
        waitFor(this::ringing);
        tag.pressButton(SimulatedTag.CLICK); // within 500 ms: counted once
        Hosted.run(1600);
        assertFalse(ringing());
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState()); // stopped and released

        // A third ringing, stopped by OK: the vibration and the third player both stop.
        tag.pressButton(SimulatedTag.CLICK);
        waitFor(this::ringing);
        ok();
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(players.get(2).isPlaying());

        // With the audio recording screen open, a button press creates no fourth player and no
        // vibration.
        Activity_tagList list = (Activity_tagList) Hosted.current();
        list.findViewById(R.id.btn_tagList_audio).performClick();
        Robolectric.buildActivity(Activity_recordAudio.class, shadowOf(list).getNextStartedActivity()).setup();
        Hosted.run(600);
        tag.pressButton();
        Hosted.run(1000);
        assertEquals(3, players.size());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aClickedAlertNotificationOpensTheTagList() {
        // The broadcast is limited to the app's own package.
        Hosted.launch();
        Hosted.app().sendBroadcast(new Intent("cn.dalbenor.luggage_beacon.ALERT_NOTIFICATION_IS_CLICKED")
                .setPackage(Hosted.app().getPackageName()));
        Hosted.idle();
        Intent started = shadowOf(Hosted.app()).getNextStartedActivity();
        assertEquals(Activity_tagList.class.getName(), started.getComponent().getClassName());
        // The start carries FLAG_ACTIVITY_NEW_TASK, which Android needs when an activity is
        // started from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void sosSendsTheLocationToEveryNumberOfTheTag() {
        SmsService sms = new SmsService();
        // Registers the test's SmsService as the "isms" binder, so its messages counter shows how
        // many texts the app sends.
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        DeviceConfig config = settings();
        config.sosEnabled = true;
        config.sosByDoubleClick = true;
        config.sosByLongPress = false;
        // Four numbers split on a comma, a space, a semicolon and a full-width semicolon. The SOS
        // goes to each of them, the last one to 95555.
        config.sosPhoneNumbers = "10086, 10010;10000\uff1b95555";
        DeviceSettingsDao.update(config);
        connect();
        MainService.latitude = 22.5;
        MainService.longitude = 114.1;
        MainService.phoneAddress = "Civic Centre Plaza, Shennan Road 1001, Futian District, Shenzhen, Guangdong Province, China 518000";
        tag.pressButton(SimulatedTag.DOUBLE_CLICK);
        Hosted.run(300);
        assertEquals(4, sms.messages);
        ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("95555", last.getDestinationAddress());
        // In the text, the address keeps its words but loses its numeric tokens and the spaces
        // after commas, and ends with a comma. A maps link follows with both coordinates at six
        // decimals, and the whole text arrives as a multipart message.
        assertEquals("SOS! I need help. I am near Civic Centre Plaza,Shennan Road,Futian District,Shenzhen,Guangdong Province,China,:"
                + " http://maps.google.com/maps?q=22.500000,114.100000&z=18", String.join("", last.getParts()));

        config.sosByDoubleClick = false;
        config.sosByLongPress = true;
        DeviceSettingsDao.update(config);
        // A position of 0, 0 counts as unknown and gives the short single-part text.
        MainService.latitude = 0;
        MainService.longitude = 0;
        sms.messages = 0;
        tag.pressButton(SimulatedTag.LONG_PRESS);
        Hosted.run(300);
        assertEquals(4, sms.messages);
        assertEquals("SOS! I need help. My location is unknown.",
                shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

        config.sosEnabled = false;
        DeviceSettingsDao.update(config);
        sms.messages = 0;
        // With SOS off, neither a long press nor a plain press sends anything.
        tag.pressButton(SimulatedTag.LONG_PRESS);
        tag.pressButton();
        Hosted.run(300);
        assertEquals(0, sms.messages);
    }

    @Test
    public void aTagKeepsAtMostItsHistoryCountAndReplacesARecordYoungerThan10s() {
        DeviceConfig config = settings();
        config.maxHistoryCount = 3;
        DeviceSettingsDao.update(config);
        // Four older records, one to four minutes old, already exceed maxHistoryCount 3 before the
        // service runs.
        long now = System.currentTimeMillis();
        for (int i = 4; i > 0; i--) {
            LostRecord old = new LostRecord();
            old.mac = MAC;
            old.timeMillis = now - i * 60000;
            LostDao.insert(old);
        }
        Hosted.launch();
        MainService.getInstance().recordLocation(MAC); // the phone's position unknown: nothing recorded
        assertEquals(4, LostDao.findByMac(MAC).size());
        MainService.latitude = 22.5;
        MainService.longitude = 114.1;
        // With a known position, the new record is added and the two oldest, four and three
        // minutes old, are dropped. That leaves three records, newest first.
        MainService.getInstance().recordLocation(MAC);
        List<LostRecord> records = LostDao.findByMac(MAC);
        assertEquals(3, records.size());
        assertEquals(22.5, records.get(0).latitude, 0);
        assertEquals(now - 60000, records.get(1).timeMillis);
        assertEquals(now - 120000, records.get(2).timeMillis);

        MainService.latitude = 22.6;
        // A second call within 10 s of the newest record overwrites it: there are still three
        // records, and the one-minute-old record keeps its place.
        MainService.getInstance().recordLocation(MAC);
        records = LostDao.findByMac(MAC);
        assertEquals(3, records.size());
        assertEquals(22.6, records.get(0).latitude, 0);
        assertEquals(now - 60000, records.get(1).timeMillis);
    }
}
