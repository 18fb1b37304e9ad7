package beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ByteUtils;
import cn.dalbenor.ala.activity.Activity_tagList;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;
import cn.dalbenor.lib.bluetooth.UUIDHelper;
import stubs.SimulatedTag;
import testing.Hosted;
import testing.HostedTest;

@RunWith(RobolectricTestRunner.class)
public class BeaconBridgeTest extends HostedTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    /** What the engine reported to its handlers, one line per event. */
    final List<String> events = new ArrayList<>();
    SimulatedTag tag;

    @Before
    public void setUp() {
        Hosted.allow();
        Robolectric.buildActivity(Activity_tagList.class).setup(); // AppContext.init + BeaconBridge.initialize(1000, 3000)
        BeaconBridge.registerHandler(new OnBeaconEventHandler() {
            public void onBeaconConnectStatusChanged(String a, ConnectionState o, ConnectionState n) {
                events.add(a + " " + o + "->" + n);
            }

            public void onBeaconData(String a, byte[] data, String text) {
                events.add(a + " data " + Arrays.toString(data) + " " + text);
            }

            public void onDataSentToBeacon(String a, byte[] data, String text) {
                events.add(a + " sent " + Arrays.toString(data) + " " + text);
            }

            public void onBeaconRssiChanged(String a, int old, int rssi) {
                events.add(a + " rssi " + old + "->" + rssi);
            }

            public void onBeaconScanEvent(ScanEvent e) {
                events.add(e.address + " found=" + e.found
                        + (e.device == null ? "" : " " + e.device.getName() + " " + e.device.getRssi()));
            }
        }, true);
        tag = new SimulatedTag(Hosted.app(), MAC);
        tag.setRssi(-65);
    }

    void await(BooleanSupplier condition) {
        assertTrue(events.toString(), Hosted.waitFor(condition));
    }

    /** As the add-tag screen scans. */
    void scan() {
        BeaconBridge.addNameWhitelist("JW-ALARM");
        BeaconBridge.resetScanTimer(-1);
        BeaconBridge.runScanCycle();
        tag.advertise();
        await(() -> events.contains(MAC + " found=true JW-ALARM -65"));
    }

    void connect() {
        scan();
        BeaconBridge.setBeaconEnabled(MAC, true);
        await(() -> BeaconBridge.isConnected(MAC));
        Hosted.idle();
    }

    List<String> states() {
        List<String> states = new ArrayList<>();
        for (String e : events) {
            if (e.contains("onn")) {
                states.add(e);
            }
        }
        return states;
    }

    @Test
    public void scanningReportsWhitelistedTagsComingAndGoing() {
        SimulatedTag other = new SimulatedTag(Hosted.app(), "AA:BB:CC:DD:EE:02", "OTHER");
        other.advertise(); // its packets come just before the tag's
        scan();
        assertFalse(events.toString(), events.toString().contains("EE:02"));

        tag.stopAdvertising();
        await(() -> events.get(events.size() - 1).equals(MAC + " found=false"));
    }

    @Test
    public void enabledTagsAreKeptConnectedOverUartUntilDisabled() {
        connect();
        assertEquals(Arrays.asList(MAC + " Disconnected->Connecting", MAC + " Connecting->Connected"), states());
        assertTrue(tag.isConnected());
        assertTrue(tag.notificationsEnabled());

        tag.disconnect();
        Hosted.idle();
        assertEquals(MAC + " Connected->Disconnected", states().get(2));
        await(() -> tag.isConnected() && BeaconBridge.isConnected(MAC));

        events.clear();
        BeaconBridge.setBeaconEnabled(MAC, false);
        Hosted.idle();
        assertFalse(tag.isConnected());
        assertEquals(Arrays.asList(MAC + " Connected->Disconnecting", MAC + " Disconnecting->Disconnected"), states());
    }

    @Test
    public void dataGoesBothWays() {
        BeaconBridge.sendText(MAC, "Bat?");
        scan();
        assertTrue(tag.received().isEmpty());
        BeaconBridge.setBeaconEnabled(MAC, true);
        await(() -> events.contains(MAC + " sent [66, 97, 116, 63] Bat?"));
        assertEquals(Arrays.asList("Bat?"), tag.receivedText());

        await(() -> events.contains(MAC + " data [66, 97, 116, 61, 80] Bat=P"));
        tag.pressButton(SimulatedTag.DOUBLE_CLICK);
        Hosted.idle();
        assertTrue(events.toString(), events.contains(MAC + " data [30, 2] \u001e\u0002"));
    }

    @Test
    public void aFailedWriteIsTriedAgainOnTheEnginesNextTicksNotInATightLoop() {
        connect();
        BluetoothGatt gatt = BeaconBridge.getBeacon(MAC).gatt;
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        BeaconBridge.sendText(MAC, "Bat?");
        Hosted.run(500);
        int tries = tag.received().size();
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        assertTrue("tries: " + tries, tries > 0 && tries < 20); // one try each pass through the send state
        await(() -> events.contains(MAC + " sent [66, 97, 116, 63] Bat?"));
    }

    @Test
    public void aChangedRssiIsReportedWithTheOldValue() {
        connect();
        tag.setRssi(-80);
        await(() -> events.contains(MAC + " rssi -65->-80"));
        assertEquals(-80, BeaconBridge.getBeacon(MAC).getRssi());
    }

    @Test
    public void rssiGivesTheDistanceAndSignalLevelTheScreensShow() {
        assertEquals(1.0, BeaconBridge.estimateDistance(-60, 3.1f, -60), 1e-6);
        assertEquals(10.0, BeaconBridge.estimateDistance(-60, 3.1f, -91), 1e-4);
        assertEquals(0.476, BeaconBridge.estimateDistance(-60, 3.1f, -50), 1e-3);
        assertEquals(5, BeaconBridge.rssiToLevelIndex(-60, -107, -60));
        assertEquals(3, BeaconBridge.rssiToLevelIndex(-60, -107, -80));
        assertEquals(0, BeaconBridge.rssiToLevelIndex(-60, -107, -107));
        assertEquals(5, BeaconBridge.rssiToLevelIndex(-60, -107, -40));
        assertEquals(0, BeaconBridge.rssiToLevelIndex(-60, -107, -127));
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void advertisingFramesAreRead() {
        BeaconDevice device = new BeaconDevice(MAC);
        device.parseAdvertisement(bytes(0x02, 0x01, 0x06, 0x1A, 0xFF, 0x4C, 0x00, 0x02, 0x15,
                0xFD, 0xA5, 0x06, 0x93, 0xA4, 0xE2, 0x4F, 0xB1, 0xAF, 0xCF, 0xC6, 0xEB, 0x07, 0x64, 0x78, 0x25,
                0x27, 0x11, 0x80, 0x01, 0xC5));
        assertTrue(device.hasIbeaconFrame);
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", device.uuid);
        assertEquals(10001, device.major);
        assertEquals(32769, device.minor);
        assertEquals(-59, device.txPower);

        device.parseAdvertisement(bytes(0x02, 0x01, 0x06, 0x07, 0xFF, 0x59, 0x00, 0xF4, 0x5A, 0x01, 0x02));
        assertTrue(device.hasDalbenorFrame);
        assertEquals(-12, device.txPower);
        assertEquals(90, device.batteryLevel);

        device.parseAdvertisement(bytes(0x0B, 0x16, 0x05, 0x18, 0x01, 0xFA, 0x80, 0x00, 0x3C, 0x40, 0x00, 0xC4));
        assertTrue(device.hasTempHumidity);
        assertFalse(device.hasIbeaconFrame || device.hasDalbenorFrame);
        assertEquals(-5.5f, device.temperature, 1e-6);
        assertEquals(60.25f, device.humidity, 1e-6);
        assertEquals(-60, device.txPower);
    }

    @Test
    public void uuidsTakeTheirNormalFormAndCharactersAbove127TheirByte() {
        assertEquals("fda50693-a4e2-4fb1-afcf-c6eb07647825", UUIDHelper.formatNormal("FDA50693A4E24FB1AFCFC6EB07647825"));
        assertEquals((byte) 0xE9, (byte) ByteUtils.charToByte('\u00e9'));
        assertEquals((byte) 200, (byte) ByteUtils.integerToByte(200));
    }
}
