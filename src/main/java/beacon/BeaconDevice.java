/*
 * Holds what is known about one Bluetooth LE device, keyed by address: fields decoded from its
 * latest advertisement, its RSSI, advertising timing, connection state and GATT handle.
 * parseAdvertisement is the entry point: it stores the raw bytes, splits them into length-prefixed
 * structures in adStructures, then runs each frame parser, which fills public fields and sets a
 * has-flag. RSSI and connection-state changes are posted to the main looper and delivered to every
 * handler from BeaconBridge.getHandlers(). A scanner sets the public fields and calls the
 * package-private parse and connection methods.
 */
package beacon;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.AppContext;
import app.ByteUtils;

import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import numeric.NumberUtils;

import permission.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public class BeaconDevice implements Comparable {

    @Override
    public int compareTo(Object device) {
        BeaconDevice _device = (BeaconDevice) device;
        return this.compareByRssi(_device);
    }
    public int compareByRssi(BeaconDevice device2){
        // Example: a device at -70 compared with one at -50 gives -20, so the -70 device sorts
        // first.
        return this.getRssi() - device2.getRssi();
    }

    public int companyId;
    public String uuid;
    public int major;
    public int minor;
    private int flags;
    public int txPower;
    public byte minRssi = 60;
    /**
     * The state becomes Disconnected and listeners are notified at once, while the GATT handle is
     * closed on the main thread 100 ms later.
     */
    public void disconnect()
    {
        lastSeenTime = 0;
        new Handler(Looper.getMainLooper()).postDelayed(
        () -> BeaconDevice.this.disconnectGatt(),100);

        setConnectionState(ConnectionState.Disconnected);
    }

    private void disconnectGatt() {
        // If a new connection has moved the state to Connecting during the 100 ms delay, the
        // handle is kept rather than closed.
        if (gatt == null || getState() == ConnectionState.Connecting) {
            return;
        }

        // From Android 12 closing the handle needs BLUETOOTH_CONNECT; without it the permission is
        // requested and the handle stays open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(AppContext.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
                return;
            }
        }
        if(gatt != null)
        {
            gatt.close();
            gatt = null;
        }
    }


    public byte getBatteryLevel()
    {
        // Reads the structure whose type byte is 0x19 and returns its first payload byte, or 0
        // when no such structure or no advertisement exists.
        byte[] voltage = AdParser.findAdStructure((short)0x19, rawAdvData);
        return voltage != null && voltage.length > 0 ? voltage[0] : 0;
    }

    public String namespaceId;
    public String instanceId;
    public String url;
    public String urlScheme;
    /**
     * These and the RSSI fields start at -255 until a parse or update writes them.
     */
    public int urlTxPower = -255;
    public float distanceMeters = -255;
    public float temperature;
    public float humidity;
    public int batteryLevel;
    public int sensorValue;

    public boolean hasIbeaconFrame = false;
    public boolean hasEddystone = false;
    public boolean hasTempHumidity = false;
    public boolean hasUnknownFrame = false;
    public boolean hasDalbenorFrame = false;
    /**
     * Replaced on each parseAdvertisement call; frame parsers read it or adStructures, never both
     * copies out of step since both are set together.
     */
    private byte[] rawAdvData = null;
    /**
     * Each element is an ArrayList of Byte holding one whole structure, with its length byte at
     * index 0 and its type byte at index 1, so its size is length + 1.
     */
    private final ArrayList adStructures = new ArrayList<>();
    /**
     * Rebuilds adStructures from rawAdvData under a lock on the list; rawAdvData must be non-null.
     * Splitting stops at a zero length byte, which ends the significant part of the data.
     */
    void parseAdStructures()
    {
        synchronized (adStructures) {
            adStructures.clear();
            int i = 0;

            while (i < rawAdvData.length) {
                // Each structure keeps its length byte as the first element.
                int len = rawAdvData[i] & 0xff;
                if (len == 0) break;
                // A structure needs len + 1 bytes, so it is dropped when len is at least the bytes
                // left; for example, with 7 bytes left, len 6 is kept and len 7 stops the loop.
                if (len >= rawAdvData.length - i) break;
                ArrayList structure = new ArrayList();
                for (int j = 0; j < len + 1; j++)
                    structure.add(rawAdvData[i++]);
                adStructures.add(structure);
            }
        }
    }

    public BeaconDevice(String address)
    {
        this.address = address;
    }

    public String address = null;
    public String name = null;
    public int rssi = -255;
    public int previousRssi = -255;
    public int rawRssi = -255;
    public ConnectionState getState() {
        return state;
    }
    private volatile ConnectionState state = ConnectionState.Disconnected;
    private volatile ConnectionState previousState = ConnectionState.Disconnected;
    public volatile boolean visible = false;

    /**
     * Set by setConnectionState; getTimeSinceStateChange measures from it.
     */
    public long stateChangeTime = 0;
    /**
     * Starts at construction time, so the first advertising interval is measured from when the
     * device object was created.
     */
    private long lastAdvTime = System.currentTimeMillis();
    public long lastSeenTime = 0;
    public long getTimeSinceStateChange(){
        return System.currentTimeMillis() - stateChangeTime;
    }
    /**
     * Starts high so the first gap of at least 20 ms replaces it.
     */
    private long shortestInterval = 1000000;


    /**
     * Set on each scan result and cleared when an offline event is sent, so each silence is
     * reported once.
     */
    public boolean pendingReport = false;

    BluetoothDevice device = null;
    BluetoothGatt gatt = null;
    public int getRssi()
    {
        return rssi;
    }
    /**
     * The BluetoothDevice name, when non-null, overwrites the cached one; without
     * BLUETOOTH_CONNECT on Android 12+ the result is an empty string.
     */
    public String getName()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(AppContext.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
                return "";
            }
        }
        if (device != null)
        {
            String _name = device.getName();
            if (_name != null && _name != name)
                name = _name;
        }
        if (name != null)
            return name;
        return "";
    }
    public long getTimeSinceAdvertised()
    {
        return System.currentTimeMillis() - lastAdvTime;
    }

    /**
     * parseAdStructures must run first because the frame parsers, other than the Eddystone one,
     * read adStructures. Fields from a frame type absent in this advertisement keep their earlier
     * values; only the flags are reset.
     */
    void parseAdvertisement(byte[] rawAdv)
    {
        rawAdvData = rawAdv;
        parseAdStructures();
        // txPower is written by three parsers, so after this sequence it holds the value from the
        // last one that matched.
        hasIbeaconFrame = parseIbeaconFrame();
        hasEddystone = parseEddystone();
        hasTempHumidity = parseTempHumidityFrame();
        hasUnknownFrame = parseUnknownFrame();
        hasDalbenorFrame = parseDalbenorFrame();
    }
    /**
     * Accepts an 8-byte structure with length 7 and type 0xFF, then takes signed txPower from byte
     * 4, unsigned battery level (0 to 255) from byte 5 and sensorValue from bytes 6 and 7.
     */
    boolean parseDalbenorFrame()
    {
        // A null name passes this check; a non-null name must start with the fixed prefix.
        if (name != null && name.indexOf("JW1407DM") != 0)
            return false;

        for (int i = 0; i < adStructures.size(); i++) {

            ArrayList<Byte> structure = (ArrayList<Byte>)adStructures.get(i);
            if (structure.size() != 8)
                continue;
            if (structure.get(0) != 0x7 || (structure.get(1) & 0xFF) != 0xFF)
                continue;

            var data = ByteUtils.unboxBytes(structure.toArray(new Byte[0]));
            ByteUtils.readChar(data,2);
            txPower = structure.get(4);
            batteryLevel = structure.get(5) & 0xff;
            sensorValue = ByteUtils.readChar(data,6);
            return true;
        }

        return false;
    }
    /**
     * Matches a fixed layout at the start of the raw data rather than searching adStructures:
     * flags 02 01 06, a service UUID list 03 03 AA FE, then a service data structure of type 0x16
     * for UUID AA FE. Byte 7, the length of that last structure, is not checked.
     */
    boolean parseEddystone()
    {
        // Check for the Eddystone header in the raw advertisement.
        if (rawAdvData.length < 12)
            return false;
        if (rawAdvData[0] != 0x02 || rawAdvData[1] != 0x01 || rawAdvData[2] != 0x06
                || rawAdvData[3] != 0x03 || rawAdvData[4] != 0x03 || rawAdvData[5] != (byte)0xAA
                || rawAdvData[6] != (byte)0xFE || rawAdvData[8] != 0x16 || rawAdvData[9] != (byte)0xAA || rawAdvData[10] != (byte)0xFE)
        {
            return false;
        }


        // URL or UID frame
        {

            // Frame type 0x10 carries a signed tx power at 12, a scheme byte at 13 (0x01 sets
            // https, 0x02 sets http, others leave urlScheme unchanged) and URL text from 14.
            if (rawAdvData[11] == 0x10)
            {
                if (rawAdvData.length < 14)
                    return false;
                url = ByteUtils.readString(rawAdvData, 14).trim();
                urlTxPower = rawAdvData[12];
                if (rawAdvData[13] == 0x01)
                    urlScheme = "https";
                else if (rawAdvData[13] == 0x02)
                    urlScheme = "http";
            }
            else if (rawAdvData[11] == 0x00)
            {
                // Frame type 0x00 needs 29 bytes: a 10-byte namespace from index 13 and a 6-byte
                // instance from index 23 ending at 28.
                if (rawAdvData.length < 29)
                    return false;
                namespaceId = "";
                instanceId = "";
                namespaceId = ByteUtils.toHexRange(rawAdvData, 13, 10, false, null);
                instanceId = ByteUtils.toHexRange(rawAdvData, 23, 6, false, null);
                return true;
            }
            // Any other frame type still counts as a match without setting fields.
            return true;
        }

    }

    /**
     * Looks for a structure of at least 12 bytes whose first five bytes are 0B 16 05 18 01;
     * temperature comes from bytes 5 and 6, humidity from 8 and 9, and tx power from byte 11, with
     * bytes 7 and 10 not read.
     */
    boolean parseTempHumidityFrame()
    {
        for (int i = 0; i < adStructures.size(); i++) {
            ArrayList<Byte> structure = (ArrayList<Byte>)adStructures.get(i);
            if (structure.size() < 12)
                continue;
            if (structure.get(0) != 0xB || structure.get(1) != 0x16 ||  structure.get(2) != 0x05 || structure.get(3) != 0x18 || structure.get(4) != 0x01)
                continue;

            temperature = NumberUtils.toTemperature(structure.get(5), structure.get(6));
            humidity = NumberUtils.toHumidity(structure.get(8),  structure.get(9));
            txPower = structure.get(11);

            return true;
        }

        return false;
    }

    boolean parseUnknownFrame()
    {
        for (int i = 0; i < adStructures.size(); i++) {
            ArrayList<Byte> structure = (ArrayList<Byte>)adStructures.get(i);
        }
        return false;
    }

    /**
     * Looks for a manufacturer structure (type 0xFF, length at least 26) whose bytes 4 and 5 are
     * 0x02 and 0x15 (21), and takes the first one found.
     */
    boolean parseIbeaconFrame()
    {
        for (int i = 0; i < adStructures.size(); i++) {
            // Is an iBeacon frame?
            ArrayList<Byte> structure = (ArrayList<Byte>)adStructures.get(i);

            if (structure.size() < 27 || ByteUtils.unsignedByte(structure.get(0)) < 26 ||
                    ByteUtils.unsignedByte(structure.get(1).byteValue()) != 255)
                continue;

            // Little-endian: bytes 0x4C, 0x00 give 76. It is assigned before the subtype test
            // below, so a manufacturer structure that then fails it still changes companyId.
            companyId = ByteUtils.unsignedByte(structure.get(2)) + ByteUtils.unsignedByte(structure.get(3)) * 256;

            // Is an iBeacon frame?
            if (structure.get(4) != 2 || structure.get(5) != 21)
                continue;

            // UUID
            {
                // The 16 UUID bytes become 32 hex characters, which are split 8-4-4-4-12 with
                // dashes.
                var uuidString = ByteUtils.joinHexList(structure, 6, 16, false, null);
                uuid = uuidString.substring(0, 8) + "-" +
                        uuidString.substring(8, 12) + "-" +
                        uuidString.substring(12, 16) + "-" +
                        uuidString.substring(16, 20) + "-" +
                        uuidString.substring(20, 32);
            }

            // Major
            {
                int n1 = ByteUtils.unsignedByte(structure.get(22));
                int n2 = ByteUtils.unsignedByte(structure.get(23));
                // Big-endian: bytes 0x01, 0x02 give 1 * 256 + 2 = 258; minor is built the same
                // way.
                major = n1 * 256 + n2;
            }
            // Minor
            {
                int n1 = ByteUtils.unsignedByte(structure.get(24));
                int n2 = ByteUtils.unsignedByte(structure.get(25));
                minor= n1 * 256 + n2;
            }
            // Tx Power
            {
                // Kept as a signed byte, so 0xC5 becomes -59.
                txPower = structure.get(26);
                return true;
            }
        }


        return false;
    }
    /**
     * Returns the state being left, or the current state when nothing changes; an unchanged state
     * sends no notification.
     */
    public ConnectionState setConnectionState(ConnectionState newState)
    {
        if ( newState == state)
            return state;

        previousState = state;
        state = newState;

        stateChangeTime = System.currentTimeMillis();
        // The transition is copied into locals so the posted notification reports this change even
        // if state moves again before it runs.
        ConnectionState from = previousState, to = state;
        new Handler(Looper.getMainLooper()).post(() -> notifyConnectStatus(from, to));
        return previousState;

    }
    /**
     * Keeps the shortest gap of at least 20 ms between advertisements; for example, lastAdvTime
     * 1000 and nowTime 1150 record 150, while a 10 ms gap only moves lastAdvTime.
     */
    public void updateAdvInterval(long nowTime) {
        long interval = nowTime - lastAdvTime;
        if (interval >= 20 && interval < shortestInterval)  // 只记录正常间隔
            shortestInterval = interval;
        lastAdvTime = nowTime;
    }
    public void updateRssi(int rssi)
    {
        // rawRssi keeps the unadjusted reading, while rssi may be rewritten by the sensor
        // adjustment below.
        rawRssi = rssi;
        lastSeenTime = System.currentTimeMillis();
        if (BeaconBridge.isSensorActive())
            rssi = BeaconBridge._core.sensor.adjustRssi(address, rssi);

        // Listeners are told only when the stored value changes, on the main looper.
        int oldRssi = this.rssi;
        previousRssi = oldRssi;
        this.rssi = rssi;
        if (rssi != oldRssi)
        {
            int newRssi = rssi;
            new Handler(Looper.getMainLooper()).post(() -> notifyRssi(oldRssi, newRssi));
        }
    }
    private void notifyRssi(int oldRssi, int newRssi)
    {
        for (OnBeaconEventHandler handler : (List<OnBeaconEventHandler>) BeaconBridge.getHandlers()) {
            handler.onBeaconRssiChanged(address, oldRssi, newRssi);
        }
    }
    private void notifyConnectStatus(ConnectionState from, ConnectionState to)
    {
        for (OnBeaconEventHandler handler : (List<OnBeaconEventHandler>) BeaconBridge.getHandlers()) {
            handler.onBeaconConnectStatusChanged(address, from, to);
        }
    }
}
