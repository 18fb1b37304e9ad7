package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;

import app.storage.DeviceSettingsDao;
import app.storage.TagDao;
import cn.dalbenor.ala.R;
import model.Constants;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TagDetailTest {

    static final String MAC = "AA:BB:CC:DD:EE:02";

    Activity_tagList list;
    ActivityController<Activity_tagDetail> detail;
    SimulatedTag tag;

    @Before
    public void setUp() {
        Hosted.reset();
        Hosted.allow();
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
    }

    @After
    public void tearDown() {
        if (detail != null) {
            detail.pause().stop().destroy();
        }
    }

    /** The tag list is up with the tag connected; tapping its row opens the detail screen. */
    Activity_tagDetail open(String firmware) {
        tag = new SimulatedTag(Hosted.app(), MAC, firmware);
        tag.advertise();
        list = Hosted.launch().get();
        for (int i = 0; i < 100 && !tag.receivedText().contains("Bat?"); i++) {
            Hosted.run(100);
        }
        Hosted.run(200);
        ListView rows = list.findViewById(R.id.lv_tagList);
        rows.performItemClick(null, 0, 0);
        detail = Robolectric.buildActivity(Activity_tagDetail.class, shadowOf(list).getNextStartedActivity()).setup();
        return detail.get();
    }

    static String text(Activity_tagDetail a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int image(Activity_tagDetail a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsStatusOfTheConnectedTag() {
        tag = null;
        Activity_tagDetail a = open(SimulatedTag.NAME);
        assertEquals("Keys", text(a, R.id.tag_detail_name));
        assertEquals(R.drawable.icon_connected, image(a, R.id.tag_list_am_connect));
        assertEquals("88%", text(a, R.id.battery_px));
        tag.send("Bat=" + (char) 50);
        Hosted.run(2200);
        assertEquals("55%", text(a, R.id.battery_px));
        assertTrue(text(a, R.id.duration), text(a, R.id.duration).matches("00:00:0[2-9]"));

        tag.setRssi(-100);
        Hosted.run(3000);
        assertEquals(R.drawable.icon_single_1, image(a, R.id.signal));
        assertEquals("19.5 m", text(a, R.id.distance));
        assertEquals(Constants.colorAlert, ((TextView) a.findViewById(R.id.distance)).getCurrentTextColor());
        tag.setRssi(-160);
        Hosted.run(3000);
        assertEquals("N/A", text(a, R.id.distance));
        tag.setRssi(-70);
        Hosted.run(3000);
        assertEquals(R.drawable.icon_single_4, image(a, R.id.signal));
        assertEquals("2.1 m", text(a, R.id.distance));
        assertEquals(Color.parseColor("#20B2AA"), ((TextView) a.findViewById(R.id.distance)).getCurrentTextColor());

        Address address = new Address(Locale.US);
        address.setCountryName("France");
        address.setAddressLine(0, "1 Rue de Rivoli");
        shadowOf(new android.location.Geocoder(a)).setFromLocation(Collections.singletonList(address));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.86);
        here.setLongitude(2.35);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Hosted.run(500);
        assertEquals(a.getString(R.string.tag_list_watcher) + "France,1 Rue de Rivoli", text(a, R.id.tag_detail_address));

        tag.stopAdvertising();
        tag.disconnect();
        Hosted.run(300);
        assertEquals(R.drawable.icon_disconnected, image(a, R.id.tag_list_am_connect));
        assertEquals("N/A", text(a, R.id.battery_px));
    }
}
