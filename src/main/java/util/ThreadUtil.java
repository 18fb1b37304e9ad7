/*
 * Sleeps the current thread, swallowing an interruption but keeping its flag.
 */
package util;

public abstract class ThreadUtil {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so callers further up can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
