/*
 * Offsets a colon-separated six-part hex MAC address by a signed step and returns it upper-cased.
 * It returns null for null input or a part count other than six, and the input itself when the
 * step is zero.
 */
package cn.dalbenor.lib.util;

import app.ByteUtils;

public class MacAddressHelper {

    public static String add(String oldMac, int step) {
        if (oldMac == null)
            return null;

        if (step == 0)
            return oldMac;

        String[] temp = oldMac.split(":");
        if (temp.length != 6)
            return null;

        // Each part is parsed as hex, so a part that is not hex throws NumberFormatException.
        int hi1 = Integer.parseInt(temp[0], 16);
        int hi2 = Integer.parseInt(temp[1], 16);
        int hi3 = Integer.parseInt(temp[2], 16);
        int lo1 = Integer.parseInt(temp[3], 16);
        int lo2 = Integer.parseInt(temp[4], 16);
        int lo3 = Integer.parseInt(temp[5], 16);
        // The address is split into two 24-bit halves, each in the range 0 to 16777215.
        long lo = lo1 * 65536l + lo2 * 256l + lo3;
        long hi = hi1 * 65536l + hi2 * 256l + hi3;

        long rang = 256l * 256l * 256l;
        if (step > 0) {
            // A carry into the high half happens when lo + step would reach 2^24. For
            // "00:00:00:FF:FF:FF" with step 1, lo becomes 0 and hi becomes 1, giving
            // "00:00:01:00:00:00".
            if (lo > rang - 1l - step) {
                lo = lo + step - rang;
                hi = hi + 1l;
            } else {
                lo = lo + step;
            }
        } else {
            lo = lo + step;
            // A negative step that takes lo below zero wraps it by 2^24 and borrows one from the
            // high half.
            if (lo < 0) {
                lo = lo + rang;
                hi = hi - 1l;
            }
        }

        // Masking with 0xFF keeps only the low byte of each shifted value before it is narrowed to
        // a byte.
        byte b1 = (byte) (hi >> 16 & 0xFF);
        byte b2 = (byte) (hi >> 8 & 0xFF);
        byte b3 = (byte) (hi & 0xFF);
        byte c1 = (byte) (lo >> 16 & 0xFF);
        byte c2 = (byte) (lo >> 8 & 0xFF);
        byte c3 = (byte) (lo & 0xFF);

        byte[] bs = new byte[]{b1, b2, b3, c1, c2, c3};
        return ByteUtils.toHexString(bs, false, ":").toUpperCase();
    }
}
