/*
 * Checks the two lost-records map screens that the tag list's map button opens: the default Google
 * map screen, and the AMap screen when the stored map choice is GaoDeMap. Two tags, each with one
 * record at the shared fixed position from LocationRecordsTest, appear on the list tab, and the
 * tabs toggle map and list visibility. The AMap screen also recentres between the records and the
 * phone's converted position. A last test checks that closing either screen leaves no location
 * receiver and no extra live AMap map behind.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import app.LocationTracker;
import app.storage.TagDao;
import cn.dalbenor.ala.R;
import model.Constants;
import model.TagInfo;
import testing.Hosted;
import testing.HostedTest;
import R.PrefsHelper;

import com.amap.api.maps2d.MapsInitializer;
import com.amap.api.maps2d.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LostMapsTest extends HostedTest {

    static final String KEYS = "AA:BB:CC:DD:EE:05", BAG = "AA:BB:CC:DD:EE:04";
    /**
     * Fixed epoch milliseconds; T1, the earlier one, belongs to Keys.
     */
    static final long T1 = 1700000000000L, T2 = 1710000000000L;

    @Before
    public void setUp() {
        TagDao.insert(new TagInfo(KEYS, "Keys", "AlertSwitchStatus_Both"));
        TagDao.insert(new TagInfo(BAG, "Bag", "AlertSwitchStatus_Both"));
        LocationRecordsTest.record(KEYS, T1, "Beijing street");
        LocationRecordsTest.record(BAG, T2, "Tianjin road");
        Hosted.allow();
    }

    /** The main screen's map button: the screen it opens. */
    static Intent openMap() {
        Activity_tagList list = Hosted.launch().get();
        list.findViewById(R.id.btn_tagList_map).performClick();
        return shadowOf(list).getNextStartedActivity();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The markers and the phone-position chain (GCJ-02, GPS, network, toast) run from onMapReady: not here. */
    @Test
    public void googleMapListsEveryRecordAndSwitchesTabs() {
        Activity_googleMap screen = Robolectric.buildActivity(Activity_googleMap.class, openMap()).setup().get();
        View map = screen.findViewById(R.id.id_map_container);
        ListView rows = screen.findViewById(R.id.id_map_list);
        // The list starts hidden, with the map shown.
        assertEquals(View.GONE, rows.getVisibility());

        screen.findViewById(R.id.id_list_tab).performClick();
        Hosted.idle();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, map.getVisibility());
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("Keys", text(first, R.id.tv_tagList_name));
        assertEquals("Beijing street", text(first, R.id.tv_address));
        // The time text is matched against Date.toLocaleString of the record's time, so the check
        // holds in any default locale and zone.
        assertEquals(new Date(T1).toLocaleString(), text(first, R.id.tv_lost_time));
        assertNotNull(((ImageView) first.findViewById(R.id.iv_tagList_devices_logo)).getDrawable());
        assertEquals("Bag", text(rows.getChildAt(1), R.id.tv_tagList_name));

        screen.findViewById(R.id.id_map_tab).performClick();
        assertEquals(View.GONE, rows.getVisibility());
        assertEquals(View.VISIBLE, map.getVisibility());
        screen.findViewById(R.id.id_left_layout).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gaodeMapOpensWhenChosenListsRecordsAndRecentresOnThePhone() {
        // The stored map choice decides which screen the map button starts.
        PrefsHelper.putString(Constants.keyMapChoose, "GaoDeMap");
        // Turns off AMap network access for the test.
        MapsInitializer.setNetworkEnable(false);
        Intent intent = openMap();
        assertEquals(Activity_gaoDeMap.class.getName(), intent.getComponent().getClassName());
        Activity_gaoDeMap screen = Robolectric.buildActivity(Activity_gaoDeMap.class, intent).setup().get();

        ListView rows = screen.findViewById(R.id.lv_lost_list);
        screen.findViewById(R.id.rl_showLostListPage).performClick();
        Hosted.idle();
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rl_gaode_map).getVisibility());
        assertEquals(2, rows.getChildCount());
        assertEquals("Tianjin road", text(rows.getChildAt(1), R.id.tv_address));
        screen.findViewById(R.id.rl_showMapPage).performClick();
        assertEquals(View.GONE, rows.getVisibility());

        // The phone's GPS fix (WGS-84) reaches app.LocationTracker, which keeps it and its GCJ-02 form for the map.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9);
        here.setLongitude(116.4);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Hosted.idle();
        Location gcj02 = LocationTracker.getInstance().getConvertedLocation();
        // The GCJ-02 form is shifted from the 39.9, 116.4 fix by about 0.0014 in latitude and
        // 0.0062 in longitude.
        assertEquals(39.901404, gcj02.getLatitude(), 1e-6);
        assertEquals(116.406243, gcj02.getLongitude(), 1e-6);
        screen.findViewById(R.id.iv_moveToShowPhoneLocation).performClick();
        LatLng target = screen.aMap.getCameraPosition().target;
        // Both records sit at 48.86, 2.35, so the camera lands midway between that point and the
        // converted phone position: (48.86 + 39.901404) / 2 = 44.380702 and (2.35 + 116.406243) /
        // 2 = 59.3781215.
        assertEquals((48.86 + 39.901404) / 2, target.latitude, 1e-5);
        assertEquals((2.35 + 116.406243) / 2, target.longitude, 1e-5);
    }

    /** The maps AMap's CancelAnimObserver (com.amap.api.mapcore2d.n, obfuscated) keeps until MapView.onDestroy. */
    static List<?> liveAMaps() throws Exception {
        // Calls the static no-argument method a of com.amap.api.mapcore2d.n by reflection, then
        // reads the declared field b of the type it returns from the returned instance.
        // setAccessible keeps access checks from blocking either step.
        Method observer = Class.forName("com.amap.api.mapcore2d.n").getDeclaredMethod("a");
        observer.setAccessible(true);
        Field maps = observer.getReturnType().getDeclaredField("b");
        maps.setAccessible(true);
        return (List<?>) maps.get(observer.invoke(null));
    }

    @Test
    public void closedMapScreensLeaveNoReceiverOrMapBehind() throws Exception {
        MapsInitializer.setNetworkEnable(false);
        Hosted.launch();
        // The baseline is taken after the launch, so whatever the app holds at that point counts
        // as the starting size.
        int maps = liveAMaps().size();
        Robolectric.buildActivity(Activity_googleMap.class).setup().pause().stop().destroy();
        Robolectric.buildActivity(Activity_gaoDeMap.class).setup().pause().stop().destroy();
        // Once both screens are destroyed, no registered receiver may still listen for the
        // RECIRE_LOCATION action.
        assertTrue(shadowOf(Hosted.app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction("RECIRE_LOCATION")));
        // Destroyed screens must leave the live map list at its baseline size.
        assertEquals(maps, liveAMaps().size());
    }
}
