/*
 * Maps addresses to BeaconDevice objects in a ConcurrentHashMap, storing each device under its own
 * address field and replacing any entry with the same key; getAll returns a copied list so callers
 * can iterate while the map changes.
 */
package beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceRegistry {

    volatile ConcurrentHashMap<String, BeaconDevice> devices = new ConcurrentHashMap<>();

    public void store(BeaconDevice device) {
        devices.put(device.address, device);
    }

    public BeaconDevice get(String address) {
        // A null address returns null here because ConcurrentHashMap rejects null keys.
        return address != null ? devices.get(address) : null;
    }

    public List<BeaconDevice> getAll() {
        return new ArrayList<>(devices.values());
    }

    public BeaconDevice getOrCreate(String address) {
        BeaconDevice device = get(address);
        if (device == null) {
            device = new BeaconDevice(address);
            devices.put(address, device);
        }
        return device;
    }

    public BeaconDevice remove(String address) {
        return devices.remove(address);
    }
}
