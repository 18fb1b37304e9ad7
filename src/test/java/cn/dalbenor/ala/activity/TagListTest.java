/*
 * Checks the tag list, the screen Hosted.launch starts. With permissions, launch starts the
 * foreground service, installs the crash handler and connects the stored tag, and the rows show
 * each stored tag's live state. Other tests cover the name filter, the alert switch cycle, crash
 * logging to storage, and that no service starts without permissions. setUp stores one tag with
 * default settings; text and image read a row's text and drawable resource id.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import app.CrashHandler;
import app.StoragePaths;
import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import beacon.BeaconBridge;
import model.DeviceConfig;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;
import testing.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagListTest extends HostedTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        // This tag is the only row in the launch test; the rows test adds a second tag.
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
    }

    @Test
    public void launchingStartsTheServiceThatKeepsTheSavedTags() {
        Hosted.allow();
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC);
        tag.advertise();
        Activity_tagList activity = Hosted.launch().get();

        // Launch installs CrashHandler as the default uncaught handler and records the activity as
        // the shared instance.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(activity, Activity_tagList.getInstance());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_tagList)).getAdapter().getCount());

        MainService service = MainService.getInstance();
        // The service runs in the foreground with a notification titled with the app name and the
        // running text.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notification_running), n.extras.getString(Notification.EXTRA_TEXT));

        // waitFor returns whether the condition came true, so the assert fails if the battery
        // query never arrives.
        assertTrue(Hosted.waitFor(() -> tag.receivedText().contains("Bat?")));
        assertTrue(tag.isConnected());
    }

    static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowEachTagAndTheFilterAndAlertSwitchWork() {
        TagDao.insert(new TagInfo("AA:BB:CC:DD:EE:02", "Wallet", "AlertSwitchStatus_Both"));
        Hosted.allow();
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC);
        tag.setBatteryLevel(50);
        tag.advertise();
        Activity_tagList activity = Hosted.launch().get();
        // Waits until the beacon bridge has a battery reading for MAC, so the row built below
        // shows live data; a level of 50 is shown as 55%.
        Hosted.waitFor(() -> BeaconBridge.getBeacon(MAC).batteryLevel != 0);
        ListView list = activity.findViewById(R.id.lv_tagList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Keys", text(row, R.id.tv_tagList_name));
        assertEquals(MAC, text(row, R.id.tv_tagList_mac));
        assertTrue(text(row, R.id.tv_tagList_connection_state).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("55%", text(row, R.id.tv_tagList_battery_level));
        assertEquals(R.drawable.connected, image(row, R.id.iv_tagList_connection_status));
        assertEquals(R.drawable.alert_switch_both, image(row, R.id.iv_tagList_alertSwitch));
        assertEquals(R.drawable.xinhao_5, image(row, R.id.iv_tagList_signal));
        // The label shows the distance estimate and the configured limit; with a limit of 0 only
        // the estimate shows, in white.
        assertEquals("1.0m/15.0m", text(row, R.id.tv_tagList_distance));
        DeviceConfig config = DeviceSettingsDao.findByMac(MAC);
        config.distance = 0; // no limit
        DeviceSettingsDao.update(config);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("1.0m", text(row, R.id.tv_tagList_distance));
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.tv_tagList_distance)).getCurrentTextColor());

        EditText filter = activity.findViewById(R.id.et_tagList_filter);
        // The lower-case wal matches Wallet, so the filter ignores case; clearing it brings both
        // rows back.
        filter.setText("wal");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Wallet", ((TagInfo) list.getAdapter().getItem(0)).name);
        filter.setText("");
        assertEquals(2, list.getAdapter().getCount());

        // This row was built before the filter changed, yet its switch still writes to MAC's
        // stored tag: clicks move Both to Lost, Found, None and back to Both, and the icon returns
        // to the both drawable.
        ImageView alertSwitch = row.findViewById(R.id.iv_tagList_alertSwitch);
        String[] cycle = {"AlertSwitchStatus_Lost", "AlertSwitchStatus_Found", "AlertSwitchStatus_None", "AlertSwitchStatus_Both"};
        for (String status : cycle) {
            alertSwitch.performClick();
            assertEquals(status, TagDao.findByMac(MAC).alertStatus);
        }
        assertEquals(R.drawable.alert_switch_both, image(row, R.id.iv_tagList_alertSwitch));
    }

    @Test
    public void aCrashIsLoggedToStorageAndHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // A recording handler is set first; the CrashHandler registered after it must log the
        // crash and pass the same throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        Hosted.launch();
        RuntimeException crash = new RuntimeException("boom");
        CrashHandler.getInstance(Hosted.app()).register();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn.get());
        boolean logged = false;
        // Any file in the storage directory whose name starts with crash- is checked, so the test
        // does not depend on the log file's exact name.
        for (File log : new File(StoragePaths.getStorageDirectory()).listFiles((dir, name) -> name.startsWith("crash-"))) {
            logged |= new String(Files.readAllBytes(log.toPath())).contains("java.lang.RuntimeException: boom");
        }
        assertTrue(logged);
    }

    @Test
    public void withoutPermissionsTheServiceDoesNotStart() {
        // Hosted.allow is not called, so the launch leaves no MainService instance.
        Hosted.launch();
        assertNull(MainService.getInstance());
    }
}
