package beacon;

import java.util.UUID;

/**
 * UUIDs of the Nordic UART service the tags expose.
 */
abstract class BleUuids {

    static UUID uartServiceUuid() {
        return UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    }

    // The phone writes to RX.
    static UUID rxCharUuid() {
        return UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    }

    // The tag notifies on TX.
    static UUID txCharUuid() {
        return UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    }

    // Client characteristic configuration descriptor (enables TX notifications).
    static UUID clientConfigUuid() {
        return UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
