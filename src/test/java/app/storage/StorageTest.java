/*
 * Robolectric test of the tag, device settings and lost-record stores, with the database
 * initialised on the test application. It saves a tag with default settings for one MAC, then
 * checks the stored name and each default setting. It updates the tag's alert status and checks
 * that lost records come back newest first. It also checks that deleting one record by MAC and
 * time leaves the next newest as latest, and that an unknown MAC finds no tag.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import model.DeviceConfig;
import model.LostRecord;
import model.TagInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    /**
     * Builds a lost record for MAC with a fixed position and address, so only the time differs
     * between records.
     */
    static LostRecord record(long time) {
        LostRecord r = new LostRecord();
        r.mac = MAC;
        r.timeMillis = time;
        r.latitude = 22.5;
        r.longitude = 114.1;
        r.address = "Shenzhen";
        return r;
    }

    @Test
    public void tagSettingsAndLostRecordsAreKept() {
        DatabaseHelper.init(RuntimeEnvironment.getApplication());
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);

        TagInfo tag = TagDao.findByMac(MAC);
        assertEquals("Keys", tag.name);
        DeviceConfig config = DeviceSettingsDao.findByMac(MAC);
        assertEquals(15.0f, config.distance, 0.001f);
        assertEquals(10, config.alertSeconds);
        assertEquals(10, config.maxHistoryCount);
        assertFalse(config.sosEnabled);
        assertTrue(config.sosByLongPress);

        tag.alertStatus = "AlertSwitchStatus_Lost";
        TagDao.update(tag);
        assertEquals("AlertSwitchStatus_Lost", TagDao.findByMac(MAC).alertStatus);

        // Inserted out of time order (1000, 3000, 2000), so the checks below show findByMac sorts
        // by time, newest first, rather than by insertion.
        LostDao.insert(record(1000));
        LostDao.insert(record(3000));
        LostDao.insert(record(2000));
        List<LostRecord> records = LostDao.findByMac(MAC);
        assertEquals(3000, records.get(0).timeMillis);
        assertEquals(1000, records.get(2).timeMillis);
        assertEquals("Shenzhen", records.get(0).address);

        LostDao.deleteByMacAndTime(MAC, 3000);
        // With the 3000 record deleted, 2000 is the newest one left.
        assertEquals(2000, LostDao.findLatestByMac(MAC).timeMillis);
        assertNull(TagDao.findByMac("AA:BB:CC:DD:EE:99"));
    }
}
