/*
 * Follows the path from the tag list to the tag detail, and from its info button to the location
 * records screen. It checks that screen lists only the chosen tag's lost records, newest first,
 * with time, date and address on each row. Tapping a row moves the marker icon to that row. The
 * static record helper is shared with LostMapsTest.
 */
package cn.dalbenor.ala.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.GregorianCalendar;

import app.storage.DeviceSettingsDao;
import app.storage.LostDao;
import app.storage.TagDao;
import cn.dalbenor.ala.R;
import model.LostRecord;
import model.TagInfo;
import testing.Hosted;
import testing.HostedTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRecordsTest extends HostedTest {

    static final String MAC = "AA:BB:CC:DD:EE:03";

    /**
     * Stores a lost record at a fixed position, 48.86 and 2.35, so only the MAC, time and address
     * vary between records.
     */
    static void record(String mac, long time, String address) {
        LostRecord r = new LostRecord();
        r.mac = mac;
        r.timeMillis = time;
        r.latitude = 48.86;
        r.longitude = 2.35;
        r.address = address;
        LostDao.insert(r);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the child view at position i, so the row must already be laid out in the list.
     */
    static boolean marked(ListView rows, int i) {
        return rows.getChildAt(i).findViewById(R.id.iv_map_lost_list_tag).getVisibility() == View.VISIBLE;
    }

    @Before
    public void setUp() {
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
    }

    @Test
    public void listsTheTagsRecordsNewestFirstAndTappingMarksOne() {
        // GregorianCalendar months count from zero. So month argument 2 on the second record shows
        // as 03 in the date text, and hour 14, minute 30 shows as 02:30 PM.
        record(MAC, new GregorianCalendar(2023, 0, 2, 9, 5).getTimeInMillis(), "Old street");
        record(MAC, new GregorianCalendar(2024, 2, 5, 14, 30).getTimeInMillis(), "New street");
        // This record belongs to a MAC with no stored tag and must not be listed.
        record("AA:BB:CC:DD:EE:99", new GregorianCalendar(2024, 5, 1, 8, 0).getTimeInMillis(), "Other tag");
        Hosted.allow();
        Activity_tagList list = Hosted.launch().get();
        ((ListView) list.findViewById(R.id.lv_tagList)).performItemClick(null, 0, 0);
        Activity_tagDetail detail = Robolectric.buildActivity(Activity_tagDetail.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        detail.findViewById(R.id.button_info).performClick();
        Activity_LocationRecords screen = Robolectric.buildActivity(Activity_LocationRecords.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        Hosted.idle();

        ListView rows = screen.findViewById(R.id.id_list);
        // Two rows: the other MAC's record is left out.
        assertEquals(2, rows.getChildCount());
        View first = rows.getChildAt(0);
        assertEquals("02:30 PM", text(first, R.id.tv_item_lost_list_time));
        assertEquals("03/05/2024", text(first, R.id.tv_item_lost_list_date));
        assertEquals("New street", text(first, R.id.tv_item_lost_list_address));
        assertEquals("Old street", text(rows.getChildAt(1), R.id.tv_item_lost_list_address));

        // The first record is marked (and drawn) in onMapReady, which Play services calls: never under Robolectric.
        rows.getChildAt(1).performClick();
        Hosted.idle();
        // After the tap the second row shows the marker and the first does not.
        assertTrue(marked(rows, 1));
        assertFalse(marked(rows, 0));

        screen.findViewById(R.id.id_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
