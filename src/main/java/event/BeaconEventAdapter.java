/*
 * Implements every beacon callback with an empty body, so a listener can extend it and override
 * only the events it handles; the rest are dropped.
 */
package event;

import beacon.ConnectionState;
import beacon.ScanEvent;

import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

public class BeaconEventAdapter implements OnBeaconEventHandler {
    @Override
    public void onBeaconConnectStatusChanged(String address, ConnectionState oldState, ConnectionState newState) {
    }

    @Override
    public void onBeaconData(String address, byte[] data, String text) {
    }

    @Override
    public void onDataSentToBeacon(String address, byte[] data, String text) {
    }

    @Override
    public void onBeaconRssiChanged(String address, int rawRssi, int rssi) {
    }

    @Override
    public void onBeaconScanEvent(ScanEvent event) {
    }
}
