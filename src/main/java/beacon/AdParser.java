/*
 * Finds one AD structure in raw advertising bytes by its type byte and returns a copy of its
 * payload, or null on null, malformed or unmatched input.
 */
package beacon;

import android.util.Log;

public abstract class AdParser {
    /**
     * Each structure is a length byte, then a type byte, then length-1 payload bytes, and only the
     * low 8 bits of adType are compared; for example, {02 01 06 03 19 40 00} searched for 0x19
     * skips the first structure (i becomes 3) and returns {40 00}.
     */
    public static final byte[] findAdStructure(short adType, byte[] data) {
        if (data == null)
            return null;
        int len = data.length;
        int i = 0;
        while (i < len) {
            byte lengthByte;
            byte type;
            try {
                lengthByte = data[i];
                type = data[i + 1];
            } catch (Exception ex) {
                Log.d("ParseLeAdvData", "There is a exception here.");
                return null;
            }
            int length = lengthByte & 0xff;
            if (length == 0 || i + length >= len)
                return null;
            if (type == (byte) adType) {
                byte[] payload = new byte[length - 1];
                for (int j = 0; j < payload.length; j++)
                    payload[j] = data[i + 2 + j];
                return payload;
            }
            i += 1 + length;
            if (i >= (data.length))
                 return null;
        }
        return null;
    }
}
