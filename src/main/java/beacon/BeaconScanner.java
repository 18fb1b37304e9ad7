/*
 * Tracks every advertising device in a DeviceRegistry keyed by address. onScanResult creates or
 * refreshes a BeaconDevice and posts a found event; the connection callbacks update its GATT
 * handle and state; the getters give filtered snapshots of devices to connect, retry or poll. A
 * Timer started by the constructor checks every 3000 ms for disconnected devices that stopped
 * advertising and posts one not-found event per silence. Scan events go to the BleManager's
 * handlers, always from the main looper.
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

import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import permission.PermissionRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class BeaconScanner {

    /**
     * Iterations go through getAll snapshots, so the timer thread and callbacks can change entries
     * while a list is being walked.
     */
    volatile DeviceRegistry registry = new DeviceRegistry();
    BleManager service;
    Timer scanTimer;

    BeaconScanner(BleManager _service) {
        service = _service;
        // The offline check starts at construction, running on the Timer's own thread.
        startPeriodicReport();
    }

    private void dispatchScanEvent(String address, BeaconDevice element)
    {
        ScanEvent event = new ScanEvent();
        event.found = true;
        event.address = address;
        event.device = element;

        for (OnBeaconEventHandler handler : (List<OnBeaconEventHandler>) service.getHandlers()) {
            handler.onBeaconScanEvent(event);
        }
    }

    public BeaconDevice findDevice(String address) {
        return registry.get(address);
    }

    /**
     * Visible devices with a BluetoothDevice that BeaconBridge does not report as connected.
     */
    ArrayList<BeaconDevice> getConnectableDevices() {
        var result = new ArrayList<BeaconDevice>();
        for (var beacon : registry.getAll()) {
            if (!beacon.visible || BeaconBridge.isConnected(beacon.address) || beacon.device == null)
                continue;
            result.add(beacon);
        }
        return result;
    }

    /**
     * Visible devices in Disconnected or Disconnecting state, regardless of whether a
     * BluetoothDevice is set.
     */
    ArrayList<BeaconDevice> getPendingDevices()
    {
        var result = new ArrayList<BeaconDevice>();
        for (var beacon : registry.getAll()) {
            ConnectionState state = beacon.getState();
            if (!beacon.visible)
                continue;

            if (state != ConnectionState.Disconnected && state != ConnectionState.Disconnecting)
                continue;

            result.add(beacon);
        }

        return result;
    }
    ArrayList<BeaconDevice> getConnectedDevices()
    {
        var result = new ArrayList<BeaconDevice>();
        for (var beacon : registry.getAll()) {
            if (beacon.device == null || beacon.gatt == null || beacon.getState() != ConnectionState.Connected)
                continue;

            // A device counts only after staying Connected for more than 3000 ms; one connected
            // 2000 ms ago is left out.
            if (beacon.getTimeSinceStateChange() <= 3 * 1000)
                continue;

            result.add(beacon);
        }

        return result;
    }
    public void onConnected(String address, BluetoothGatt gatt) {
        BeaconDevice beacon = registry.get(address);
        if (beacon == null)
            return;
        // The handle is stored before the state change so listeners notified by it can already use
        // it; unknown addresses are ignored.
        beacon.gatt = gatt;
        beacon.setConnectionState(ConnectionState.Connected);
    }
    public void onConnecting(String address, BluetoothGatt gatt) {
        BeaconDevice beacon = registry.get(address);
        if (beacon == null)
            return;
        beacon.gatt = gatt;
        beacon.setConnectionState(ConnectionState.Connecting);
    }
    /**
     * Delegates to BeaconDevice.disconnect, which notifies at once and closes the handle later.
     */
    public void onDisconnected(String address)
    {
        BeaconDevice beacon = registry.get(address);
        if (beacon == null)
            return;

        beacon.disconnect();
    }


    public void onScanResult(String address, BluetoothDevice device, int rssi, byte[] advData) {
        if (device == null)
            return;
        // The permission is needed on Android 12+ for device.getName below; without it the result
        // is dropped after a request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(AppContext.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
                return;
            }
        }
        BeaconDevice element = registry.getOrCreate(address);

        element.address = address;
        // Overwrites the cached name even when getName returns null.
        element.name = device.getName();
        element.device = device;
        element.parseAdvertisement(advData);
        // Interval and RSSI are updated after parsing, and lastAdvTime here is what the offline
        // check measures from.
        element.updateAdvInterval(System.currentTimeMillis());
        element.updateRssi(rssi);
        // Arms the next offline report for this device.
        element.pendingReport = true;

        new Handler(Looper.getMainLooper()).post(() -> dispatchScanEvent(address, element));
    }


    public BeaconDevice removeDevice(String address) {
        return registry.remove(address);
    }

    /**
     * Devices without an address are rejected because the registry keys by address; an existing
     * entry with the same address is replaced.
     */
    public boolean registerDevice(BeaconDevice dev) {
        if (dev == null || dev.address == null || dev.address.isEmpty())
            return false;
        registry.store(dev);
        return true;
    }

    void startPeriodicReport() {

        // The null check keeps repeated calls from starting a second timer.
        if (scanTimer == null) {
            scanTimer = new Timer();

            scanTimer.schedule(new TimerTask() {

                private void dispatchOffline(String address) {
                    ScanEvent event = new ScanEvent();
                    event.found = false;
                    event.address = address;
                    event.device = null;

                    for (OnBeaconEventHandler handler : (List<OnBeaconEventHandler>) service.getHandlers()) {
                        handler.onBeaconScanEvent(event);
                    }
                }

                @Override
                public void run() {

                    for (var device : registry.getAll()) {
                        var state = device.getState();
                        if (ConnectionState.Disconnected == state) {
                            long timeSinceAdv = device.getTimeSinceAdvertised();
                            boolean offline = timeSinceAdv >= service.scanPeriod;
                            // For example, with a scanPeriod of 6000 and the last advertisement
                            // 7000 ms ago, a Disconnected device with pendingReport set gets one
                            // event with device null; the next scan result re-arms it.
                            if (offline && device.pendingReport) {
                                device.pendingReport = false;

                                String address = device.address;
                                new Handler(Looper.getMainLooper()).post(() -> dispatchOffline(address));
                            }
                        }
                    }
                }
            }, 0, 3000);
        }
    }
}
