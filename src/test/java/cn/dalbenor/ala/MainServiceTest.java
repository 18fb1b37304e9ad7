package cn.dalbenor.ala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.storage.DeviceSettingsDao;
import app.storage.LostDao;
import app.storage.TagDao;
import beacon.BeaconBridge;
import model.TagInfo;
import stubs.SimulatedTag;
import testing.Hosted;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";
    SimulatedTag tag;

    @Before
    public void setUp() {
        Hosted.reset();
        TagDao.insert(new TagInfo(MAC, "Keys", "AlertSwitchStatus_Both"));
        DeviceSettingsDao.createDefault(MAC);
        Hosted.allow();
        tag = new SimulatedTag(Hosted.app(), MAC);
    }

    void connect() {
        tag.advertise();
        long t0 = System.currentTimeMillis();
        Hosted.launch();
        System.out.println("launched after " + (System.currentTimeMillis() - t0));
        for (int i = 0; i < 100 && !tag.receivedText().contains("Bat?"); i++) {
            Hosted.run(100);
        }
    }

    @Test
    public void connectingRecordsThePositionAndReadsTheBattery() {
        MainService.latitude = 22.5;
        MainService.longitude = 114.1;
        tag.setBatteryLevel(50);
        long t0 = System.currentTimeMillis();
        connect();
        System.out.println("connected after " + (System.currentTimeMillis() - t0));
        assertTrue(tag.receivedText().contains("Bat?"));
        assertEquals(1, LostDao.findByMac(MAC).size());
        Hosted.run(300);
        assertEquals(55, BeaconBridge.getBeacon(MAC).batteryLevel);
    }
}
