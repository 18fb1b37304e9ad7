/*
 * Static helpers for turning bytes into hex text, chars and strings, and for boxing conversions;
 * the range-based formatters use byteToHex for each byte.
 */
package app;

import java.util.ArrayList;

public abstract class ByteUtils {

    public static byte[] unboxBytes(Byte[] bytes) {

        byte[] converted = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            converted[i] = bytes[i];
        }

        return converted;
    }

    /**
     * Formats list elements start to start+len-1, each cast to Byte, and puts join between them if
     * it is non-null; a null or empty list gives null. Example: [0x0A, 0xFF], 0, 2, false, ":"
     * gives "0a:ff".
     */
    public static String joinHexList(ArrayList list, int start, int len, boolean withHexFlag, String join) {

        StringBuilder sb = new StringBuilder();

        if (list != null && list.size() > 0) {

            for (int i = start; i < start + len; i++) {

                Byte v = (Byte) list.get(i);

                String hexStr = byteToHex(v, withHexFlag);

                sb.append(hexStr);

                if (join != null) {

                    if (i != (start + len - 1)) {

                        sb.append(join);
                    }
                }
            }

            return sb.toString();
        }

        return null;
    }

    public static char readChar(byte[] bytes, int i) {

        // Reads two bytes big-endian, so {0x12, 0x34} gives char 0x1234; masking stops sign
        // extension of negative bytes.
        return (char) (((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff));
    }

    public static String readString(byte[] bytes, int i) {

        return ByteUtils.readStringToEnd(bytes, i, true);
    }

    /**
     * Scans to the array end but appends only the first strLen bytes from i, each mapped to a char
     * 0..255. With trim true, zero bytes are skipped rather than ending the string, so {'A',0,'B'}
     * gives "AB".
     */
    public static String readStringLimit(byte[] bytes, int i, int strLen, Boolean trim) {

        StringBuilder sb = new StringBuilder();

        for (int j = i; j < bytes.length; j++) {

            if (j - i < strLen) {

                byte b = bytes[j];

                if (trim == true && b == 0) {

                    continue;
                }

                sb.append((char) (bytes[j] & 0xFF));
            }
        }
        return sb.toString();
    }

    public static String readStringToEnd(byte[] bytes, int i, Boolean trim) {

        return readStringLimit(bytes, i, bytes.length - i, trim);
    }

    public static String byteToHex(byte b, boolean withHexFlag) {

        StringBuilder sb = new StringBuilder();

        if (withHexFlag == true) {

            sb.append("0x");
        }

        // Masking gives 0..255, so -1 becomes "ff"; single digits get a leading zero, so 5 becomes
        // "05".
        String h = Integer.toHexString(b & 0xff);

        if (h.length() < 2) {

            sb.append('0');
        }
        sb.append(h);

        return sb.toString();
    }

    public static int unsignedByte(byte b) {
        // Example: byte -1 gives 255.
        return b & 0xFF;

    }

    /**
     * Same formatting as joinHexList over an array range; the separator goes only between items,
     * never after the last.
     */
    public static String toHexRange(byte[] src, int start, int len, boolean withHexFlag, String join) {

        StringBuilder toStringBuffer = new StringBuilder();

        if (src != null && src.length > 0) {

            for (int i = start; i < start + len; i++) {

                byte b = src[i];

                String hexStr = byteToHex(b, withHexFlag);

                toStringBuffer.append(hexStr);

                if (join != null) {

                    if (i != (start + len - 1)) {

                        toStringBuffer.append(join);
                    }
                }
            }

            return toStringBuffer.toString();
        } else {

            return null;
        }
    }

    public static String toHexString(byte[] src, boolean withHexFlag, String join) {

        return toHexRange(src, 0, src.length, withHexFlag, join);
    }

    public static Byte charToByte(char from) {

        return integerToByte((int) from);
    }

    public static Byte integerToByte(Integer source) {

        // Keeps the low 8 bits: 300 gives 44 and 255 gives -1.
        return (byte) source.intValue();
    }
}
