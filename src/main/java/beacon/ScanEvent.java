package beacon;

/**
 * found is false for offline reports, which carry no device.
 */
public class ScanEvent {
    public boolean found;
    public BeaconDevice device;
    public String address;
}
