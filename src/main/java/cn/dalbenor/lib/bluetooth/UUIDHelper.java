/*
 * Normalizes UUID strings to a 32-character lowercase form. From that form it checks validity by
 * length, builds the dashed 8-4-4-4-12 layout and compares two UUIDs ignoring case.
 */
package cn.dalbenor.lib.bluetooth;

public class UUIDHelper
{
    //-----------------------------------------------------------------
    public static boolean isValidUUID(String uuid){
        if(uuid == null)
            return false;

        uuid = formatShort(uuid);
        // This catches the null that formatShort returns for empty input or a wrong length.
        if(uuid == null || uuid.length() != 32)
            return false;

        return true;
    }
    public static String formatShort(String uuid){
        if(uuid == null || uuid.isEmpty())
            return null;

        // For example, "12345678-9ABC-DEF0-1234-56789ABCDEF0" becomes
        // "123456789abcdef0123456789abcdef0", which is 32 characters.
        uuid = uuid.replace("-", "").replace(" ", "").replace(".", "").replace(",", "").toLowerCase();
        if(uuid.length() != 32)
            return null;
        return uuid;
    }
    public static String formatNormal(String uuid){
        if(uuid == null || uuid.isEmpty())
            return null;

        uuid = formatShort(uuid);
        if(uuid == null)
            return null;

        // Slicing at 8, 12, 16 and 20 rebuilds the dashed 8-4-4-4-12 layout.
        String s = uuid.substring(0, 8) + "-" + uuid.substring(8, 12) + "-" + uuid.substring(12, 16) + "-"
                + uuid.substring(16, 20) + "-" + uuid.substring(20, 32);

        return s.toLowerCase();
    }
    /*
     * 比较时不分大小写
     */
    public static boolean equalUUID(String uuid1, String uuid2){
        // If either side is null the result is false, even when both are null.
        if(uuid1 == null || uuid2 == null)
            return false;
        String short1 = formatShort(uuid1);
        String short2 = formatShort(uuid2);
        if(short1 == null || short2 == null)
            return false;
        return short1.toLowerCase().equals(short2.toLowerCase());
    }
}
