/*
 * Connection states of a device, stored and reported by BeaconDevice.
 */
package beacon;

public enum ConnectionState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected,
}
