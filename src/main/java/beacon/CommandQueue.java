package beacon;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Outgoing data, kept until the beacon it is for is connected (ScanStateTask's SendData state drains it).
 */
class CommandQueue {

    private final ArrayList<QueuedCommand> commands = new ArrayList<>();
    private BleManager manager;

    /**
     * hasState reads the manager, so this must be called before hasState.
     */
    void attach(BleManager manager) {
        this.manager = manager;
    }

    void sendText(String mac, String text) {
        // Text is sent as UTF-8 bytes.
        sendBytes(mac, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Commands stay in the order they were sent. Locking lets other threads add while the queue is
     * drained.
     */
    synchronized void sendBytes(String mac, byte[] bytes) {
        commands.add(new QueuedCommand(mac, bytes));
    }

    // Data is pending for this beacon.
    synchronized boolean hasPending(String mac) {
        for (QueuedCommand command : commands) {
            if (command.address.equals(mac))
                return true;
        }
        return false;
    }

    // The beacon of a queued command is in this state.
    synchronized boolean hasState(ConnectionState state) {
        // True if the beacon of any queued command is currently in this state.
        for (QueuedCommand command : commands) {
            if (manager.getConnectionState(command.address) == state)
                return true;
        }
        return false;
    }

    synchronized int size() {
        return commands.size();
    }

    /**
     * Each call locks on its own. An index from size() can be stale by the next call unless the
     * caller synchronizes on this queue around both.
     */
    synchronized QueuedCommand get(int i) {
        return commands.get(i);
    }

    synchronized void remove(int i) {
        commands.remove(i);
    }
}
