/*
 * Stores one row per lost event for a device address: the time, the coordinates and the address
 * text, with uid assigned by the database. Every reader and writer brackets its work with
 * DBHelper.getDB and DBHelper.releaseDB. Most of them catch database exceptions silently and
 * return an empty list, null or zero instead. Reads go through the getAll queries, and parse turns
 * each row into a LostInfo.
 */
package cn.dalbenor.ala.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dalbenor.ala.data.LostInfo;

import java.util.ArrayList;
import java.util.Locale;

public class DBTable_Lost {
    final static String TABLENAME = "dbt_losts";

    public static void createTable(SQLiteDatabase db) {
        String sql = "create table " + TABLENAME
                + "(uid Integer primary key autoincrement,"
                + "mac varchar(50), "
                + "timeTick long, "
                + "lat double, "
                + "lng double, "
                + "addr varchar(100)"
                + ")";
        db.execSQL(sql);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps oldVersion up one at a time until it is one below newVersion; for example, 7 to 9
        // recurses once with 8 and stops. No statement runs at any step, so the table keeps its
        // shape.
        if (oldVersion + 1 < newVersion) {
            onUpgrade(db, oldVersion + 1, newVersion);
        }
    }

    /**
     * Gives the same result as getFirst: index 0 is the row with the largest timeTick because
     * getAll sorts descending. Returns null when the device has no rows.
     */
    public static LostInfo getLatestLost(String mac) {
        ArrayList<LostInfo> all = getAll(mac);
        if (all.size() == 0) return null;
        return all.get(0);
    }

    public static void delete(String mac, long timeTick) {
        SQLiteDatabase database = DBHelper.getDB();
        String sql = String.format(Locale.US, "delete from %s where mac=? and timeTick=?", TABLENAME);
        // Both mac and timeTick must match; all rows sharing both values are removed.
        database.execSQL(sql, new Object[]{mac, timeTick});
        DBHelper.releaseDB();
    }

    public static void insert(LostInfo info) {
        SQLiteDatabase db = DBHelper.getDB();
        ContentValues values = new ContentValues();
        values.put("mac", info._mac);
        values.put("timeTick", info._timeTick);
        values.put("lat", info._lat);
        values.put("lng", info._lng);
        values.put("addr", info._addr);

        try {
            // Failures are swallowed, so a caller cannot tell whether the row was stored.
            db.insert(TABLENAME, null, values);
        } catch (Exception e) {

        }

        DBHelper.releaseDB();
    }
    public static ArrayList<LostInfo> getAll(String mac){
        ArrayList<LostInfo> list = new ArrayList<>();
        String sql = String.format(Locale.US, " select * from %s  where mac = ? order by timeTick desc", TABLENAME);
        SQLiteDatabase db = DBHelper.getDB();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, new String[]{mac});
            // If an exception stops the loop, the rows parsed so far are still returned.
            while (cursor.moveToNext()) {
                list.add(parse(cursor));
            }
        } catch (Exception e) {

        }

        if (cursor != null) {
            cursor.close();
        }
        DBHelper.releaseDB();

        return list;
    }
    public static LostInfo getFirst(String mac){
        ArrayList<LostInfo> list = getAll(mac);
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * getColumnIndex gives -1 for a missing column, and that field then keeps its LostInfo
     * default; uid is never read.
     */
    static LostInfo parse(Cursor cursor) {
        LostInfo info = new LostInfo();
        int index = cursor.getColumnIndex("mac");
        if (index >= 0) info._mac = cursor.getString(index);
        index = cursor.getColumnIndex("timeTick");
        if (index >= 0) info._timeTick = cursor.getLong(index);
        index = cursor.getColumnIndex("lat");
        if (index >= 0) info._lat = cursor.getDouble(index);
        index = cursor.getColumnIndex("lng");
        if (index >= 0) info._lng = cursor.getDouble(index);
        index = cursor.getColumnIndex("addr");
        if (index >= 0) info._addr = cursor.getString(index);
        return info;
    }

    public static ArrayList<LostInfo> getAll() {
        ArrayList<LostInfo> list = new ArrayList<>();
        /*
        先根据mac地址进行排序
        再根据时间进行排序
         */
        String sql = String.format(Locale.US, " select * from %s order by mac desc, timeTick desc", TABLENAME);
        SQLiteDatabase db = DBHelper.getDB();
        Cursor cursor = null;
        try {
            // Rows for one mac come out together, newest first, with groups in descending mac
            // order; for example, all rows for mac B precede those for mac A.
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                list.add(parse(cursor));
            }
        } catch (Exception e) {

        }

        if (cursor != null) {
            cursor.close();
        }
        DBHelper.releaseDB();

        return list;
    }
    /**
     * Returns the number of rows removed, or 0 when none matched or the delete threw.
     */
    public static int delete(String mac) {
        SQLiteDatabase db = DBHelper.getDB();
        int count = 0;
        try {
            count = db.delete(TABLENAME, "mac = ?", new String[]{mac});
        } catch (Exception e) {

        }
        DBHelper.releaseDB();
        return count;
    }

}
