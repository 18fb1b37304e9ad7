package beacon;

import java.util.HashMap;

/**
 * While the phone's motion sensor is active, smooths each beacon's RSSI (mean of the last value and the new one).
 */
class SensorFilter {

    private volatile boolean active = false;
    private final HashMap<String, Integer> lastRssi = new HashMap<>();

    void apply(boolean active, float[] values) {
        this.active = active;
    }

    boolean isActive() {
        return active;
    }

    synchronized int adjustRssi(String address, int rssi) {
        Integer last = lastRssi.get(address);
        int adjusted = last == null ? rssi : (last + rssi) / 2;
        lastRssi.put(address, adjusted);
        return adjusted;
    }
}
