/*
 * SimulatedTag: a stand-in for the physical JW-ALARM anti-loss tag, which cannot be had here.
 *
 * Test-side code, not part of the app. It plays only the tag's side of the link, on Robolectric's own
 * Bluetooth shadows: it advertises through the LE scan callbacks the app registered on the adapter
 * (ShadowBluetoothAdapter), accepts the app's GATT connection (ShadowBluetoothDevice's connection
 * interceptor) and offers the Nordic UART service on it (ShadowBluetoothGatt): TX notifies (with its 0x2902
 * descriptor), RX is written by the phone. It records every RX write and answers as the tag does:
 * "Bat?" -> "Bat=" + a level character, rename "0x20 len name" -> "0x21 0" (0x21 1 when longer than 18);
 * "Alert=True/False", "Sleep", "Reboot" are only recorded. Its button sends "Alert=True" or 0x1E + code.
 *
 * Timing: advertising packets, the link coming up and the tag's answers are posted to the main looper,
 * as a radio delivers them later; let them run with shadowOf(getMainLooper()).idle()/idleFor(...)
 * (not runToEndOfTasks: advertising repeats while the tag is in range).
 *
 *   SimulatedTag tag = new SimulatedTag(app, "AA:BB:CC:DD:EE:01");
 *   tag.advertise(); tag.setRssi(-70); tag.pressButton(); tag.received(); tag.stopAdvertising(); tag.disconnect();
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;

public class SimulatedTag {

    public static final String NAME = "JW-ALARM";
    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Button codes sent after 0x1E. */
    public static final int LONG_PRESS = 0, CLICK = 1, DOUBLE_CLICK = 2;

    public static final long ADVERTISING_INTERVAL_MS = 500;
    /** Time for the link to come up. */
    public static final long CONNECT_DELAY_MS = 100;
    /** Out of range, Android gives up a connection attempt with status 133 (after ~30 s on a phone; shorter here). */
    public static final long CONNECT_TIMEOUT_MS = 1000;
    public static final long ANSWER_DELAY_MS = 50;

    public final String address;
    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    private volatile int rssi = -60;
    private volatile int batteryLevel = 80;
    private volatile boolean advertising = false;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic tx;
    private volatile String savedName;

    public SimulatedTag(Context context, String address) {
        this(context, address, NAME);
    }

    /** name: the tag's Bluetooth name (e.g. "Dalbenor Alarm 2.0.6", the firmware that takes the rename command). */
    public SimulatedTag(Context context, String address, String name) {
        this.address = address;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Comes into range: advertises every ADVERTISING_INTERVAL_MS and accepts connections. */
    public void advertise() {
        if (advertising)
            return;
        advertising = true;
        main.post(advertisingLoop);
    }

    /** Goes out of range: no more advertising, connection attempts fail (an open link stays until disconnect()). */
    public void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advertisingLoop);
    }

    private final Runnable advertisingLoop = new Runnable() {
        @Override
        public void run() {
            if (!advertising)
                return;
            try {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
                    callback.onLeScan(device, rssi, scanRecord());
            } catch (ConcurrentModificationException e) {
                // the phone started or stopped its scan meanwhile: this packet is lost, the next one comes
            }
            main.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Flags, then the complete local name. */
    private byte[] scanRecord() {
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + name.length];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length + 1);
        record[4] = 0x09;
        System.arraycopy(name, 0, record, 5, name.length);
        return record;
    }

    /** Runs inside the phone's connectGatt with its new gatt. */
    private void onConnect(BluetoothGatt g) {
        BluetoothGattService uart = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic txChar = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        txChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic rxChar = new BluetoothGattCharacteristic(RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.add(value.clone());
                main.postDelayed(() -> answer(value.clone()), ANSWER_DELAY_MS);
                return super.setValue(value);
            }
        };
        uart.addCharacteristic(txChar);
        uart.addCharacteristic(rxChar);
        shadowOf(g).addDiscoverableService(uart);
        shadowOf(g).allowCharacteristicNotification(txChar);

        if (!advertising) {
            main.postDelayed(() -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 133,
                    BluetoothProfile.STATE_DISCONNECTED), CONNECT_TIMEOUT_MS);
            return;
        }
        main.postDelayed(() -> {
            shadowOf(g).setRssi(rssi);
            tx = txChar;
            gatt = g;
            shadowOf(g).notifyConnection(address);
        }, CONNECT_DELAY_MS);
    }

    private void answer(byte[] value) {
        if (new String(value, StandardCharsets.UTF_8).equals("Bat?")) {
            send(("Bat=" + (char) batteryLevel).getBytes(StandardCharsets.UTF_8));
        } else if (value.length >= 2 && value[0] == 0x20) {
            if (value[1] > 18) {
                send(new byte[]{0x21, 1});
            } else {
                savedName = new String(value, 2, value[1], StandardCharsets.UTF_8);
                send(new byte[]{0x21, 0});
            }
        }
    }

    /** Notifies data on TX, if the phone is connected and has enabled TX notifications. */
    public void send(byte[] data) {
        BluetoothGatt g = gatt;
        if (g == null || !shadowOf(g).isConnected() || !notificationsEnabled())
            return;
        tx.setValue(data);
        shadowOf(g).getGattCallback().onCharacteristicChanged(g, tx, data);
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The old button message. */
    public void pressButton() {
        send("Alert=True");
    }

    /** The button as 0x1E + code (CLICK, DOUBLE_CLICK, LONG_PRESS). */
    public void pressButton(int code) {
        send(new byte[]{0x1E, (byte) code});
    }

    /** The RSSI the phone sees in advertising packets and in reads on the open link. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        BluetoothGatt g = gatt;
        if (g != null)
            shadowOf(g).setRssi(rssi);
    }

    /** Raw level character sent after "Bat=" (the app shows level * 1.1 %, at most 100). */
    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    /** The tag drops the link. */
    public void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null && shadowOf(g).isConnected())
            shadowOf(g).notifyDisconnection(address);
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    public boolean notificationsEnabled() {
        BluetoothGattCharacteristic t = tx;
        return t != null && Arrays.equals(t.getDescriptor(CLIENT_CONFIG).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /** Every value the phone wrote to RX, in order. */
    public List<byte[]> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public List<String> receivedText() {
        List<String> texts = new ArrayList<>();
        for (byte[] value : received())
            texts.add(new String(value, StandardCharsets.UTF_8));
        return texts;
    }

    /** The name last saved with the rename command, or null. */
    public String savedName() {
        return savedName;
    }
}
