package numeric;

public abstract class NumberUtils {

    // Signed 8.8 fixed point: the integer byte (signed) plus the fraction byte / 256.
    public static float toTemperature(byte integer, byte fraction) {
        return integer + (fraction & 0xFF) / 256.0F;
    }

    public static float toHumidity(byte integer, byte fraction) {
        return toTemperature(integer, fraction);
    }
}
