/*
 * Stores one settings row per device MAC address in a SQLite table, with every value kept as text:
 * booleans as "true"/"false" and numbers as their decimal strings. createTable builds the current
 * schema for a fresh database, while onUpgrade walks an older database forward one version at a
 * time, adding the columns that later versions introduced. The public insert, update, delete,
 * exist and getFirst methods reach the database through DBHelper.getDB, directly or through get,
 * and call DBHelper.releaseDB before returning. Most of them catch database exceptions and fall
 * back to a default result. createAndInsertDefaultDeviceSettingInfo supplies the values a newly
 * added device starts with.
 */
package cn.dalbenor.ala.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.dalbenor.ala.data.Const;
import cn.dalbenor.ala.data.DeviceSettingInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DBTable_Settings {

    /**
     * Table name used by insert and get. createTable, onUpgrade, delete, update and exist spell
     * the same name literally, so a rename must change all of them.
     */
    public static final String TABLENAME = "dbt_device_sttings";
    /**
     * Column names. Each one must match the literal column list in createTable and, for columns
     * added later, the name that onUpgrade adds.
     */
    private static final String deviceMacStr = "device_mac";
    private static final String needAlarmWhenConnectedStr = "phone_need_alarm_when_connected";
    private static final String needVibrateStr = "need_vibrate_when_alarm";
    private static final String alertTimeStr = "alert_time";
    private static final String presetDistanceStr = "preset_distance";
    private static final String alertSoundStr = "alert_sound";
    /**
     * Added by the version 6 upgrade step with initial value "10", the same value
     * createAndInsertDefaultDeviceSettingInfo uses.
     */
    private static final String maxHistoryCount = "max_history_count";
    /**
     * This flag and the two after it are added by the version 8 upgrade step.
     */
    private static final String sosEnabled = "sos_enabled";
    private static final String sosByDoubleClickTagButton = "sos_by_double_click_tag_button";
    private static final String sosByLongPressTagButton = "sos_by_long_press_tag_button";
    /**
     * Added by the version 7 upgrade step with an empty string as its initial value.
     */
    private static final String sosReceiverPhoneNumbers = "sos_receiver_phone_numbers";

    /**
     * Applies the step for oldVersion, then recurses with oldVersion + 1 while that is still below
     * newVersion, so step k brings the schema from version k to k + 1. Example: going from 6 to 9
     * adds max_history_count (step 6), then sos_receiver_phone_numbers (step 7), then the three
     * SOS flags (step 8); start then reaches 9 and the recursion stops. Versions 1 to 5 make no
     * schema change here.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == 1 || oldVersion == 2 || oldVersion == 3 || oldVersion == 4 || oldVersion == 5) {
        } else if (oldVersion == 6) {
            String defaultValue = "10";
            DBHelper.addColumnWithInitValue_ifColumnNotExist(db, "dbt_device_sttings", maxHistoryCount, "varchar(50)", defaultValue);
        } else if (oldVersion == 7) {
            String defaultValue = "";
            DBHelper.addColumnWithInitValue_ifColumnNotExist(db, "dbt_device_sttings", sosReceiverPhoneNumbers, "varchar(120)", defaultValue);
        } else if (oldVersion == 8) {
            // These initial values match the defaults in createAndInsertDefaultDeviceSettingInfo:
            // SOS false, double click false, long press true.
            DBHelper.addColumnWithInitValue_ifColumnNotExist(db, "dbt_device_sttings", sosEnabled, "varchar(10)", "false");
            DBHelper.addColumnWithInitValue_ifColumnNotExist(db, "dbt_device_sttings", sosByDoubleClickTagButton, "varchar(10)", "false");
            DBHelper.addColumnWithInitValue_ifColumnNotExist(db, "dbt_device_sttings", sosByLongPressTagButton, "varchar(10)", "true");
        }
        int start = oldVersion + 1;
        if (start < newVersion) {
            onUpgrade(db, start, newVersion);
        }
    }

    /**
     * Builds the full current schema in one statement, so a fresh database needs no onUpgrade
     * steps. A new column must be added here and also get an onUpgrade step and a constant above.
     * There is no unique constraint on device_mac, so calling insert twice for one MAC leaves two
     * rows.
     */
    static void createTable(SQLiteDatabase db) {
        db.execSQL("create table dbt_device_sttings(" +
                "uid Integer primary key autoincrement," +
                "device_mac varchar(50)," +
                "phone_need_alarm_when_connected varchar(50)," +
                "need_vibrate_when_alarm varchar(50)," +
                "alert_time varchar(50)," +
                "preset_distance varchar(50)," +
                "alert_sound varchar(50)," +
                "max_history_count varchar(50)," +
                "sos_enabled varchar(10)," +
                "sos_by_double_click_tag_button varchar(10)," +
                "sos_by_long_press_tag_button varchar(10)," +
                "sos_receiver_phone_numbers varchar(120))");
    }

    /**
     * Writes one new row from info without calling exist first, so callers that want one row per
     * MAC must check beforehand. Numbers and booleans go through String.valueOf; for example, a
     * range of 15f is stored as "15.0", which get reads back with Float.parseFloat. A failing
     * insert is ignored and leaves no row.
     */
    public static void insert(DeviceSettingInfo info) {
        SQLiteDatabase db = DBHelper.getDB();
        ContentValues getContentValues = new ContentValues();
        getContentValues.put(deviceMacStr, info._mac);
        getContentValues.put(needAlarmWhenConnectedStr, String.valueOf(info._phoneNeedAlarmWhenConnected));
        getContentValues.put(needVibrateStr, String.valueOf(info._needVibrateWhenAlarm));
        getContentValues.put(alertTimeStr, String.valueOf(info._alertTimeBySeconds));
        getContentValues.put(presetDistanceStr, String.valueOf(info._presetRangeByMeter));
        getContentValues.put(alertSoundStr, info._alertSound);
        getContentValues.put(maxHistoryCount, String.valueOf(info._maxHistoryCount));
        getContentValues.put(sosEnabled, String.valueOf(info._sosEnabled));
        getContentValues.put(sosByDoubleClickTagButton, String.valueOf(info._sosByDoubleClickTagButton));
        getContentValues.put(sosByLongPressTagButton, String.valueOf(info._sosByLongPressTagButton));
        getContentValues.put(sosReceiverPhoneNumbers, info._sosReceiverPhoneNumbers);
        try {
            db.insert(TABLENAME, null, getContentValues);
        } catch (Exception e) {
        }
        // Runs after the try, so the release happens whether or not insert threw.
        DBHelper.releaseDB();
    }

    /**
     * Removes every row for mac and returns how many rows went. A result of 0 means either no row
     * matched or the delete threw.
     */
    public static int delete(String mac) {
        SQLiteDatabase db = DBHelper.getDB();
        int result = 0;
        try {
            result = db.delete("dbt_device_sttings", "device_mac = ?", new String[]{String.valueOf(mac)});
        } catch (Exception e) {
        }
        DBHelper.releaseDB();
        return result;
    }

    /**
     * Rewrites all value columns of every row whose device_mac equals info._mac; the MAC itself
     * serves only as the match key. Values are turned into text the same way insert does it. The
     * bound array follows the order of the placeholders, with mac last for the where clause, so a
     * new column's value must go at its matching position.
     */
    public static boolean update(DeviceSettingInfo info) {
        boolean result = false;
        String mac = info._mac;
        String _phoneNeedAlarmWhenConnected = Boolean.toString(info._phoneNeedAlarmWhenConnected);
        String _needVibrateWhenAlarm = Boolean.toString(info._needVibrateWhenAlarm);
        String _alertTimeBySeconds = Integer.toString(info._alertTimeBySeconds);
        String _presetRangeByMeter = Float.toString(info._presetRangeByMeter);
        String _alertSound = info._alertSound;
        String _maxHistoryCount = Integer.toString(info._maxHistoryCount);
        String _sosEnabled = Boolean.toString(info._sosEnabled);
        String _sosByDoubleClickTagButton = Boolean.toString(info._sosByDoubleClickTagButton);
        String _sosByLongPressTagButton = Boolean.toString(info._sosByLongPressTagButton);
        String _sosReceiverPhoneNumbers = info._sosReceiverPhoneNumbers;

        SQLiteDatabase db = DBHelper.getDB();
        try {
            db.execSQL("update dbt_device_sttings set "
                            + needAlarmWhenConnectedStr + " =?,"
                            + needVibrateStr + " = ?,"
                            + alertTimeStr + " = ?,"
                            + presetDistanceStr + " = ?,"
                            + alertSoundStr + " = ?,"
                            + maxHistoryCount + " = ?,"
                            + sosEnabled + " = ?,"
                            + sosByDoubleClickTagButton + " = ?,"
                            + sosByLongPressTagButton + " = ?,"
                            + sosReceiverPhoneNumbers + " = ?"
                            + " where " + deviceMacStr + "= ?",
                    new String[]{_phoneNeedAlarmWhenConnected, _needVibrateWhenAlarm, _alertTimeBySeconds, _presetRangeByMeter, _alertSound, _maxHistoryCount,
                            _sosEnabled, _sosByDoubleClickTagButton, _sosByLongPressTagButton, _sosReceiverPhoneNumbers
                            , mac});
            // true means the statement ran without an SQLException, not that a row matched. For an
            // unknown MAC nothing changes and the result is still true.
            result = true;
        } catch (SQLException localSQLException) {
        }
        DBHelper.releaseDB();
        return result;
    }

    /**
     * Returns the first row the query yields for mac, or null when there is none. When several
     * rows share the MAC, the rest are ignored.
     */
    public static DeviceSettingInfo getFirst(String mac) {
        List<DeviceSettingInfo> infoList = get(mac);
        DeviceSettingInfo rlt = null;
        if (infoList.size() > 0) {
            rlt = infoList.get(0);
        }
        return rlt;
    }

    /**
     * Maps every matching row to a DeviceSettingInfo. Each column is read only if the cursor has
     * it, because getColumnIndex gives -1 otherwise; a missing column leaves the object's own
     * default. Numeric columns must hold parseable text: "10" becomes 10, while null or
     * non-numeric text makes parseInt or parseFloat throw.
     */
    private static List<DeviceSettingInfo> get(String mac) {
        List<DeviceSettingInfo> deviceSettings = new ArrayList<DeviceSettingInfo>();

        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s=?", TABLENAME, deviceMacStr);

        Cursor cursor = DBHelper.getDB().rawQuery(sql, new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()) {
            DeviceSettingInfo setting = new DeviceSettingInfo();
            int index = cursor.getColumnIndex(deviceMacStr);
            if (index >= 0)
                setting._mac = cursor.getString(index);
            index = cursor.getColumnIndex(needAlarmWhenConnectedStr);
            if (index >= 0)
                setting._phoneNeedAlarmWhenConnected = Boolean.parseBoolean(cursor.getString(index));
            index = cursor.getColumnIndex(needVibrateStr);
            if (index >= 0)
                setting._needVibrateWhenAlarm = Boolean.parseBoolean(cursor.getString(index));
            index = cursor.getColumnIndex(alertTimeStr);
            if (index >= 0)
                setting._alertTimeBySeconds = Integer.parseInt(cursor.getString(index));
            index = cursor.getColumnIndex(presetDistanceStr);
            if (index >= 0)
                setting._presetRangeByMeter = Float.parseFloat(cursor.getString(index));
            index = cursor.getColumnIndex(alertSoundStr);
            if (index >= 0)
                setting._alertSound = cursor.getString(index);
            index = cursor.getColumnIndex(maxHistoryCount);
            if (index >= 0)
                setting._maxHistoryCount = Integer.parseInt(cursor.getString(index));
            index = cursor.getColumnIndex(sosEnabled);
            if (index >= 0)
                setting._sosEnabled = Boolean.parseBoolean(cursor.getString(index));
            index = cursor.getColumnIndex(sosByDoubleClickTagButton);
            if (index >= 0)
                setting._sosByDoubleClickTagButton = Boolean.parseBoolean(cursor.getString(index));
            index = cursor.getColumnIndex(sosByLongPressTagButton);
            if (index >= 0)
                setting._sosByLongPressTagButton = Boolean.parseBoolean(cursor.getString(index));
            index = cursor.getColumnIndex(sosReceiverPhoneNumbers);
            if (index >= 0)
                setting._sosReceiverPhoneNumbers = cursor.getString(index);
            deviceSettings.add(setting);
        }
        if (cursor != null) {
            cursor.close();
        }
        DBHelper.releaseDB();
        return deviceSettings;
    }

    /**
     * Returns true when at least one row has this MAC. A failed query also yields false.
     */
    public static boolean exist(String mac) {
        SQLiteDatabase db = DBHelper.getDB();
        String sql = " select * from dbt_device_sttings where "
                + "device_mac = ?";
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
            result = cursor.moveToNext() ? true : false;
        } catch (Exception localException1) {
        }
        if (cursor != null) {
            cursor.close();
        }
        DBHelper.releaseDB();
        return result;
    }

    /**
     * Builds the default settings for a new device and inserts them as a new row without checking
     * exist first. The defaults are: no alarm while connected, vibration on, alert time 10, range
     * 15, the Const.ring_1_happy sound, history count 10, SOS disabled, double click flag false,
     * long press flag true and an empty receiver list.
     */
    public static void createAndInsertDefaultDeviceSettingInfo(String mac) {
        DeviceSettingInfo info = new DeviceSettingInfo();
        info._mac = mac;
        info._phoneNeedAlarmWhenConnected = false;
        info._needVibrateWhenAlarm = true;
        info._alertTimeBySeconds = 10;
        info._presetRangeByMeter = 15;
        info._alertSound = Const.ring_1_happy;
        info._maxHistoryCount = 10;
        info._sosEnabled = false;
        info._sosByDoubleClickTagButton = false;
        info._sosByLongPressTagButton = true;
        info._sosReceiverPhoneNumbers = "";
        insert(info);
    }
}
