/*
 * Callbacks for beacon events: link state changes, data received from or sent to a tag, RSSI
 * updates in raw and adjusted form, and scan events.
 */
package cn.dalbenor.lib.bluetooth;

import beacon.ConnectionState;
import beacon.ScanEvent;

public interface OnBeaconEventHandler {
    void onBeaconConnectStatusChanged(String address, ConnectionState oldState, ConnectionState newState);

    void onBeaconData(String address, byte[] data, String text);

    void onDataSentToBeacon(String address, byte[] data, String text);

    void onBeaconRssiChanged(String address, int rawRssi, int rssi);

    void onBeaconScanEvent(ScanEvent event);
}
