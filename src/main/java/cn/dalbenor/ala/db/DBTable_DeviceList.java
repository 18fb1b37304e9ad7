/*
 * Keeps device rows (MAC, name, connect flag) in the SQLite table dbt_tags through static helpers.
 * Each helper opens a writable database from DB.getDB(), runs one statement and closes it.
 * Exceptions are swallowed, so callers get an empty list, false, 0 or null instead of an error.
 * The connect flag is written as String.valueOf text and read back with Boolean.parseBoolean.
 */
package cn.dalbenor.ala.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.dalbenor.ala.data.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DBTable_DeviceList {
    public static void createTable(SQLiteDatabase db) {
        // The table name here is a literal and must stay equal to TABLENAME. device_mac has no
        // unique constraint, so several rows can share one MAC.
        String createTable_deviceList = "create table dbt_tags(uid Integer primary key autoincrement,device_mac varchar(50), device_need_connect varchar(50), device_name varchar(50))";
        db.execSQL(createTable_deviceList);
    }

    static final String TABLENAME = "dbt_tags";

    /**
     * Adds a row without calling exist first, so inserting the same MAC twice gives two rows. The
     * caller receives no result, and a failed insert goes unnoticed.
     */
    public static void insert(DeviceInfo tag) {
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_mac", tag._mac);
        values.put("device_name", tag._name);
        values.put("device_need_connect", String.valueOf(tag._needConnect));
        try {
            db.insert(TABLENAME, null, values);
        } catch (Exception e) {
        }
        db.close();
    }

    /**
     * True when at least one row has this MAC; any query failure also reads as false.
     */
    public static boolean exist(String tagMac) {
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        String sql = " select * from " + TABLENAME + " where device_mac = ?";
        boolean exist = false;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{tagMac});
            if (cursor.moveToNext()) {
                exist = true;
            }
            cursor.close();
        } catch (Exception e) {
        }
        db.close();
        return exist;
    }

    public static List<DeviceInfo> get(String device_mac) {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        String sql = " select * from " + TABLENAME + " where device_mac = ?";
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{device_mac});
            while (cursor.moveToNext()) {
                DeviceInfo t = new DeviceInfo();
                t._mac = cursor.getString(cursor.getColumnIndex("device_mac"));
                t._name = cursor.getString(cursor.getColumnIndex("device_name"));
                // Any stored text other than "true" (case ignored) parses to false.
                t._needConnect = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("device_need_connect")));
                list.add(t);
            }
            cursor.close();
        } catch (Exception e) {
        }
        db.close();
        return list;
    }

    /**
     * Falls back to "JW-ALARM" when no row matches or the lookup failed.
     */
    public static String getTagName(String tagMac) {
        DeviceInfo tagInfo = getFirst(tagMac);
        return tagInfo != null ? tagInfo._name : "JW-ALARM";
    }

    /**
     * Returns the first row the cursor yields for this MAC, or null. When several rows share the
     * MAC, SQLite decides which one comes first.
     */
    public static DeviceInfo getFirst(String device_mac) {
        List<DeviceInfo> list = get(device_mac);
        return list.size() > 0 ? list.get(0) : null;
    }

    public static List<DeviceInfo> getAll() {
        List<DeviceInfo> list = new ArrayList<DeviceInfo>();
        String sql = " select * from " + TABLENAME;
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DeviceInfo t = new DeviceInfo();
                t._mac = cursor.getString(cursor.getColumnIndex("device_mac"));
                t._name = cursor.getString(cursor.getColumnIndex("device_name"));
                t._needConnect = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("device_need_connect")));
                list.add(t);
            }
            cursor.close();
        } catch (Exception e) {
        }
        db.close();
        return list;
    }

    /**
     * Removes every row with this MAC and returns how many were removed; the result is 0 when none
     * matched or the delete failed.
     */
    public static int delete(String deviceMac) {
        int delCount = 0;
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        try {
            delCount = db.delete(TABLENAME, "device_mac = ?", new String[]{deviceMac});
        } catch (Exception e) {
        }
        db.close();
        return delCount;
    }

    /**
     * Updates the name and flag on all rows with this MAC. Returns true whenever execSQL raised no
     * SQLException, even if no row matched, because execSQL reports no row count.
     */
    public static boolean update(DeviceInfo tag) {
        String sql = "update " + TABLENAME + " set device_name =?, device_need_connect = ?  where device_mac= ?";
        String[] args = {tag._name, String.valueOf(tag._needConnect), tag._mac};
        SQLiteDatabase db = DB.getDB().getWritableDatabase();
        boolean res = false;
        try {
            db.execSQL(sql, args);
            res = true;
        } catch (SQLException e) {
        }
        db.close();
        return res;
    }
}
