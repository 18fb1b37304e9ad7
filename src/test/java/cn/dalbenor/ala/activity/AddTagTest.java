/*
 * Tests the add-tag screen opened from the tag list. A BLE scan of SimulatedTags lists only
 * in-range tags that are not stored and that advertise SimulatedTag.NAME, and it drops a tag that
 * stops advertising. Tapping a row stores that tag with default settings and connects it. Leaving
 * the screen must end scanning for good. The list screen is then resumed to check that it shows
 * what was saved.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.R;
import model.DeviceConfig;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddTagTest extends HostedTest {

    /**
     * SAVED is stored before the scan, NEW is the tag to be found, and OTHER advertises the name
     * "Other" instead of SimulatedTag.NAME.
     */
    static final String SAVED = "AA:BB:CC:DD:EE:11", NEW = "AA:BB:CC:DD:EE:12", OTHER = "AA:BB:CC:DD:EE:13";

    ActivityController<Activity_tagList> list;

    @Before
    public void setUp() {
        Hosted.allow();
    }

    /** The tag list is up; its Add button opens the add-tag screen. */
    ActivityController<Activity_addTag> open() {
        // The list is kept in a field so tests can resume it after the add screen closes.
        list = Hosted.launch();
        list.get().findViewById(R.id.btn_tagList_add).performClick();
        // The list is paused as it would be when the add screen covers it, and the add screen is
        // built from the intent the Add button started.
        list.pause();
        return Robolectric.buildActivity(Activity_addTag.class, shadowOf(list.get()).getNextStartedActivity()).setup();
    }

    static ListView rows(Activity_addTag a) {
        return a.findViewById(R.id.id_bluethooth_device_list);
    }

    static String count(Activity_addTag a) {
        return ((TextView) a.findViewById(R.id.id_bluethooth_devices_count)).getText().toString();
    }

    @Test
    public void scanListsTheUnsavedTagsInRange() {
        TagDao.insert(new TagInfo(SAVED, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(SAVED);
        SimulatedTag saved = new SimulatedTag(Hosted.app(), SAVED);
        SimulatedTag tag = new SimulatedTag(Hosted.app(), NEW);
        saved.advertise();
        tag.advertise();
        new SimulatedTag(Hosted.app(), OTHER, "Other").advertise();
        ActivityController<Activity_addTag> screen = open();
        Activity_addTag a = screen.get();
        // The radar view shows while the scan runs.
        assertTrue(a.findViewById(R.id.id_radar_view).isShown());

        // Just over the 3 s scan window, so the first scan's results are in.
        Hosted.run(3100);
        assertEquals(1, rows(a).getAdapter().getCount());
        View row = rows(a).getAdapter().getView(0, null, rows(a));
        assertEquals(SimulatedTag.NAME, ((TextView) row.findViewById(R.id.tv_tagList_name)).getText().toString());
        assertEquals(NEW, ((TextView) row.findViewById(R.id.tv_tagList_mac)).getText().toString());
        assertEquals("1", count(a));

        tag.stopAdvertising();
        Hosted.waitFor(() -> rows(a).getAdapter().getCount() == 0);
        assertEquals(0, rows(a).getAdapter().getCount());
        assertEquals("0", count(a));

        // Waits for the stored tag to receive the battery query, showing it got connected while
        // the screen was scanning.
        Hosted.waitFor(() -> saved.receivedText().contains("Bat?"));
        a.findViewById(R.id.id_back_left).performClick();
        screen.pause().stop().destroy();
        list.resume();
        // At every half second over seven seconds, no LE scan callback is registered, so the scan
        // cycle does not restart once the screen is gone.
        for (int i = 0; i < 14; i++) { // longer than a scan cycle (3 s scan, 3 s pause)
            Hosted.run(500);
            assertTrue(shadowOf(((BluetoothManager) a.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                    .getLeScanCallbacks().isEmpty());
        }
    }

    @Test
    public void tappingATagSavesIt() {
        SimulatedTag tag = new SimulatedTag(Hosted.app(), NEW);
        tag.advertise();
        ActivityController<Activity_addTag> screen = open();
        Activity_addTag a = screen.get();
        Hosted.run(3100);
        // Tapping the row's add area saves the tag.
        rows(a).getAdapter().getView(0, null, rows(a)).findViewById(R.id.rl_add).performClick();

        assertEquals(0, rows(a).getAdapter().getCount());
        assertEquals(a.getString(R.string.add_tag_tag_is_added), ShadowToast.getTextOfLatestToast());
        assertEquals(SimulatedTag.NAME, TagDao.findByMac(NEW).name);
        DeviceConfig config = DeviceSettingsDao.findByMac(NEW);
        // A newly saved tag gets alertSeconds 10 and distance 15 by default.
        assertEquals(10, config.alertSeconds);
        assertEquals(15f, config.distance, 0);
        assertTrue(Hosted.waitFor(tag::isConnected));

        // Closing the add screen and resuming the list shows the new tag as the list's only item.
        a.findViewById(R.id.id_back_left).performClick();
        screen.pause().stop().destroy();
        list.resume();
        ListView tags = list.get().findViewById(R.id.lv_tagList);
        assertEquals(1, tags.getAdapter().getCount());
        assertEquals(NEW, ((TagInfo) tags.getAdapter().getItem(0)).mac);
    }
}
