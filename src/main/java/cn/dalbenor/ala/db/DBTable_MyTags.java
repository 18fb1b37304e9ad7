/*
 * Keeps the list of registered tags, one row per device address with a display name and an alert
 * status string. Writes and reads each take a connection from DBHelper.getDB and hand it back with
 * releaseDB, and exceptions are mostly swallowed. Both readers build DeviceInfo objects and pass
 * each through fixDataError, so callers never see the raw true/false status text. getFirst, exist,
 * getTagName and getAlertSwitchStatus all read through get.
 */
package cn.dalbenor.ala.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.dalbenor.ala.data.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DBTable_MyTags {
    private static final String TABLENAME = "dbt_tags";
    /**
     * Column names used by every query; changing one here also needs an upgrade step for existing
     * databases, whose tables keep the old names.
     */
    private static final String c_tagName = "device_name";
    private static final String c_tagMac = "device_mac";
    private static final String c_alertSwitchStatus = "device_need_alert";

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only walks oldVersion up to one below newVersion; no statement runs, so the table is
        // unchanged on upgrade.
        if (oldVersion + 1 < newVersion) {
            onUpgrade(db, oldVersion + 1, newVersion);
        }
    }

    static void createTable(SQLiteDatabase db) {
        // Nothing makes device_mac unique, so inserting the same address twice leaves two rows.
        String sql = String.format(Locale.US, "create table %s (uid Integer primary key autoincrement, %s varchar(50), %s varchar(50), %s varchar(50))",
                TABLENAME,
                c_tagMac,
                c_alertSwitchStatus,
                c_tagName
        );

        db.execSQL(sql);
    }

    public static void insert(DeviceInfo info) {
        SQLiteDatabase db = DBHelper.getDB();
        ContentValues cv = new ContentValues();
        cv.put(c_tagMac, info._mac);
        cv.put(c_tagName, info._name);
        cv.put(c_alertSwitchStatus, info._alertSwitchStatus);

        try {
            db.insert(TABLENAME, null, cv);
        } catch (Exception e) {

        }

        DBHelper.releaseDB();
    }

    /**
     * Loads every row for the address just to test that at least one exists.
     */
    public static boolean exist(String mac) {
        return getFirst(mac) != null;
    }

    // Older records stored the alert switch as "true"/"false"; map them to the status values.
    static void fixDataError(DeviceInfo info) {
        // Requires a non-null status; any value other than true or false, in any letter case, is
        // left as it is.
        if (info._alertSwitchStatus.equalsIgnoreCase("true")) {
            info._alertSwitchStatus = "AlertSwitchStatus_Lost";
        } else if (info._alertSwitchStatus.equalsIgnoreCase("false")) {
            info._alertSwitchStatus = "AlertSwitchStatus_None";
        }
    }

    public static List<DeviceInfo> get(String mac) {
        List<DeviceInfo> deviceInfo_list = new ArrayList<DeviceInfo>();
        // There is no ORDER BY, so SQLite decides which of several rows for one address comes
        // first, and that row is what getFirst returns.
        String sql = String.format(Locale.US, "select * from %s where %s = ?", TABLENAME, c_tagMac);
        SQLiteDatabase db = DBHelper.getDB();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{mac});
            while (cursor.moveToNext()) {
                DeviceInfo info = new DeviceInfo();

                int index = cursor.getColumnIndex(c_tagMac);
                // Each column is looked up defensively; a missing one leaves the DeviceInfo
                // default.
                if (index >= 0) {
                    info._mac = cursor.getString(index);
                }

                index = cursor.getColumnIndex(c_tagName);
                if (index >= 0) {
                    info._name = cursor.getString(index);
                }

                index = cursor.getColumnIndex(c_alertSwitchStatus);
                if (index >= 0) {
                    info._alertSwitchStatus = cursor.getString(index);
                }

                fixDataError(info);

                deviceInfo_list.add(info);
            }
        } catch (Exception e) {

        }

        if (cursor != null) {
            cursor.close();
        }
        DBHelper.releaseDB();

        return deviceInfo_list;
    }
    public static String getTagName(String mac) {
        DeviceInfo deviceInfo = getFirst(mac);
        // Falls back to this default name when the address has no row.
        return deviceInfo != null ? deviceInfo._name : "JW-ALARM";
    }

    public static String getAlertSwitchStatus(String mac){
        DeviceInfo deviceInfo = getFirst(mac);
        // Unknown addresses report the no-alert status.
        return deviceInfo != null ? deviceInfo._alertSwitchStatus : "AlertSwitchStatus_None";
    }

    public static DeviceInfo getFirst(String mac) {
        List<DeviceInfo> list = get(mac);
        return list.size() > 0 ? list.get(0) : null;
    }

    public static List<DeviceInfo> getAll() {
        List<DeviceInfo> deviceInfo_list = new ArrayList<>();
        String sql = String.format(" select * from %s", TABLENAME);
        SQLiteDatabase db = DBHelper.getDB();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DeviceInfo info = new DeviceInfo();

                // Column indexes are used unchecked here, unlike in get; an exception at any step
                // ends the loop, and the rows read so far are returned.
                info._mac = cursor.getString(cursor.getColumnIndex(c_tagMac));
                info._name = cursor.getString(cursor.getColumnIndex(c_tagName));
                info._alertSwitchStatus = cursor.getString(cursor.getColumnIndex(c_alertSwitchStatus));

                fixDataError(info);

                deviceInfo_list.add(info);
            }
        } catch (Exception e) {

        }

        if (cursor != null) {
            cursor.close();
        }
        DBHelper.releaseDB();

        return deviceInfo_list;
    }

    public static int delete(String mac) {
        SQLiteDatabase db = DBHelper.getDB();
        int count = 0;
        try {
            // Returns how many rows had that address, or 0 if the delete threw.
            count = db.delete(TABLENAME, c_tagMac + " = ?", new String[]{mac});
        } catch (Exception e) {

        }
        DBHelper.releaseDB();
        return count;
    }

    public static boolean update(DeviceInfo info) {
        // Matches by address, so every row with that mac gets the new name and status.
        String sql = String.format(Locale.US, "update %s set %s = ?, %s = ? where %s = ?",
                TABLENAME,
                c_tagName,
                c_alertSwitchStatus,
                c_tagMac);
        SQLiteDatabase db = DBHelper.getDB();
        boolean result = true;
        try {
            // execSQL reports no row count, so the result is true even when no row matched; only
            // an SQLException makes it false.
            db.execSQL(sql, new Object[]{info._name, info._alertSwitchStatus, info._mac});
        } catch (SQLException e) {
            result = false;
        }
        DBHelper.releaseDB();
        return result;
    }
}
