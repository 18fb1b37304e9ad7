package beacon;

/**
 * Data waiting to be written to a beacon.
 */
class QueuedCommand {

    final String address;
    final byte[] data;

    QueuedCommand(String address, byte[] data) {
        this.address = address;
        this.data = data;
    }
}
