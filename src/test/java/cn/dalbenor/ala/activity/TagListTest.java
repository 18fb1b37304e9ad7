package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.ListView;

import app.CrashHandler;
import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagListTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    @Before
    public void setUp() {
        Hosted.reset();
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
    }

    @Test
    public void launchingStartsTheServiceThatKeepsTheSavedTags() {
        Hosted.allow();
        SimulatedTag tag = new SimulatedTag(Hosted.app(), MAC);
        tag.advertise();
        Activity_tagList activity = Hosted.launch().get();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(activity, Activity_tagList.getInstance());
        assertEquals(1, ((ListView) activity.findViewById(R.id.lv_tagList)).getAdapter().getCount());

        MainService service = MainService.getInstance();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.notification_running), n.extras.getString(Notification.EXTRA_TEXT));

        for (int i = 0; i < 200 && !tag.receivedText().contains("Bat?"); i++) {
            Hosted.run(100);
        }
        assertTrue(tag.isConnected());
        assertTrue(tag.receivedText().contains("Bat?"));
    }

    @Test
    public void withoutPermissionsTheServiceDoesNotStart() {
        Hosted.launch();
        assertNull(MainService.getInstance());
    }
}
