/*
 * Holds one mutable static integer, defaultValue, starting at 192.
 */
package beacon;

public abstract class Constants {
    public static int defaultValue = 192;
}
