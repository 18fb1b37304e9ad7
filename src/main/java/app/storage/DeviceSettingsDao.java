/*
 * Static data access for the per-device settings table dbt_device_sttings, keyed by device_mac,
 * where every DeviceConfig field is stored as text. Booleans and numbers are written with
 * String.valueOf and read back with Boolean.parseBoolean, Integer.parseInt and Float.parseFloat,
 * so both sides must keep the same text forms. Most public methods open the database through
 * DatabaseHelper, run one statement and close it before returning. createTable builds the current
 * schema, upgradeTable adds columns step by step for older versions, and createDefault inserts
 * preset values for a new device.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import model.Constants;
import model.DeviceConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class DeviceSettingsDao {
    /**
     * Returns the number of rows deleted, or 0 when none match or the delete throws; a null MAC
     * becomes the text "null" through String.valueOf.
     */
    public static int deleteByMac(String macAddress) {
        SQLiteDatabase database = DatabaseHelper.openDatabase();
        int i = 0;
        try {
            i = database.delete("dbt_device_sttings", "device_mac = ?", new String[]{String.valueOf(macAddress)});
        } catch (Exception ignored) {
        }
        DatabaseHelper.closeDatabase();
        return i;
    }

    /**
     * Returns true once any row has the MAC; a query error is caught and yields false.
     */
    public static boolean exists(String macAddress) {
        SQLiteDatabase database = DatabaseHelper.openDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append(" select * from dbt_device_sttings");
        sb.append(" where device_mac");
        sb.append(" = ?");
        String sql = sb.toString();
        boolean found = false;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(macAddress)});
            // Stops after the first row, since only the existence of a match matters.
            while (cursor.moveToNext()) {
                found = true;
                break;
            }
        } catch (Exception ignored) {
        }
        if (cursor != null) {
            cursor.close();
        }
        DatabaseHelper.closeDatabase();
        return found;
    }

    /**
     * Builds one DeviceConfig per matching row; a column missing from the cursor (index -1) leaves
     * that field at its DeviceConfig default. Errors are not caught here: stored text that is null
     * or not numeric makes parseInt or parseFloat throw to the caller.
     */
    private static List queryByMac(String mac) {
        ArrayList list = new ArrayList();
        // Only fixed table and column names are formatted in; the MAC is bound as a parameter.
        String sql = String.format(Locale.US, "SELECT * FROM %s WHERE %s=?", "dbt_device_sttings", "device_mac");
        Cursor cursor = DatabaseHelper.openDatabase().rawQuery(sql, new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()) {
            DeviceConfig deviceConfig = new DeviceConfig();
            int columnIndex = cursor.getColumnIndex("device_mac");
            if (columnIndex >= 0) {
                deviceConfig.mac = cursor.getString(columnIndex);
            }
            int alarmWhenConnectedIndex = cursor.getColumnIndex("phone_need_alarm_when_connected");
            if (alarmWhenConnectedIndex >= 0) {
                // parseBoolean returns true only for "true" in any case; null or any other text
                // gives false.
                deviceConfig.alarmWhenConnected = Boolean.parseBoolean(cursor.getString(alarmWhenConnectedIndex));
            }
            int vibrateIndex = cursor.getColumnIndex("need_vibrate_when_alarm");
            if (vibrateIndex >= 0) {
                deviceConfig.vibrateWhenAlarm = Boolean.parseBoolean(cursor.getString(vibrateIndex));
            }
            int alertTimeIndex = cursor.getColumnIndex("alert_time");
            if (alertTimeIndex >= 0) {
                deviceConfig.alertSeconds = Integer.parseInt(cursor.getString(alertTimeIndex));
            }
            int distanceIndex = cursor.getColumnIndex("preset_distance");
            if (distanceIndex >= 0) {
                deviceConfig.distance = Float.parseFloat(cursor.getString(distanceIndex));
            }
            int soundIndex = cursor.getColumnIndex("alert_sound");
            if (soundIndex >= 0) {
                deviceConfig.alertSound = cursor.getString(soundIndex);
            }
            int maxHistoryIndex = cursor.getColumnIndex("max_history_count");
            if (maxHistoryIndex >= 0) {
                deviceConfig.maxHistoryCount = Integer.parseInt(cursor.getString(maxHistoryIndex));
            }
            int sosEnabledIndex = cursor.getColumnIndex("sos_enabled");
            if (sosEnabledIndex >= 0) {
                deviceConfig.sosEnabled = Boolean.parseBoolean(cursor.getString(sosEnabledIndex));
            }
            int doubleClickIndex = cursor.getColumnIndex("sos_by_double_click_tag_button");
            if (doubleClickIndex >= 0) {
                deviceConfig.sosByDoubleClick = Boolean.parseBoolean(cursor.getString(doubleClickIndex));
            }
            int longPressIndex = cursor.getColumnIndex("sos_by_long_press_tag_button");
            if (longPressIndex >= 0) {
                deviceConfig.sosByLongPress = Boolean.parseBoolean(cursor.getString(longPressIndex));
            }
            int phoneNumbersIndex = cursor.getColumnIndex("sos_receiver_phone_numbers");
            if (phoneNumbersIndex >= 0) {
                deviceConfig.sosPhoneNumbers = cursor.getString(phoneNumbersIndex);
            }
            list.add(deviceConfig);
        }
        cursor.close();
        DatabaseHelper.closeDatabase();
        return list;
    }

    /**
     * Returns the first row when several share a MAC, or null when none do.
     */
    public static DeviceConfig findByMac(String mac) {
        List list = queryByMac(mac);
        if (list.size() > 0) {
            return (DeviceConfig) list.get(0);
        }
        return null;
    }

    /**
     * createTable puts no unique constraint on device_mac, so inserting a MAC that is already
     * stored adds a second row, and findByMac returns the first one.
     */
    public static void insert(DeviceConfig deviceConfig) {
        SQLiteDatabase database = DatabaseHelper.openDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("device_mac", deviceConfig.mac);
        contentValues.put("phone_need_alarm_when_connected", String.valueOf(deviceConfig.alarmWhenConnected));
        contentValues.put("need_vibrate_when_alarm", String.valueOf(deviceConfig.vibrateWhenAlarm));
        contentValues.put("alert_time", String.valueOf(deviceConfig.alertSeconds));
        contentValues.put("preset_distance", String.valueOf(deviceConfig.distance));
        contentValues.put("alert_sound", deviceConfig.alertSound);
        contentValues.put("max_history_count", String.valueOf(deviceConfig.maxHistoryCount));
        contentValues.put("sos_enabled", String.valueOf(deviceConfig.sosEnabled));
        contentValues.put("sos_by_double_click_tag_button", String.valueOf(deviceConfig.sosByDoubleClick));
        contentValues.put("sos_by_long_press_tag_button", String.valueOf(deviceConfig.sosByLongPress));
        contentValues.put("sos_receiver_phone_numbers", deviceConfig.sosPhoneNumbers);
        try {
            database.insert("dbt_device_sttings", null, contentValues);
        } catch (Exception ignored) {
        }
        DatabaseHelper.closeDatabase();
    }

    /**
     * Each call migrates oldVersion to oldVersion + 1 and recurses while that is below newVersion.
     * For example, 6 to 9 adds max_history_count (default "10"), then sos_receiver_phone_numbers,
     * then the three sos flags, and stops at 9.
     */
    public static void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Versions 1 to 5 need no changes; later versions add columns.
        if (oldVersion != 1 && oldVersion != 2 && oldVersion != 3 && oldVersion != 4 && oldVersion != 5) {
            if (oldVersion == 6) {
                DatabaseHelper.addColumnIfMissing(database, "dbt_device_sttings", "max_history_count", "varchar(50)", String.valueOf(10));
            } else if (oldVersion == 7) {
                DatabaseHelper.addColumnIfMissing(database, "dbt_device_sttings", "sos_receiver_phone_numbers", "varchar(120)", "");
            } else if (oldVersion == 8) {
                DatabaseHelper.addColumnIfMissing(database, "dbt_device_sttings", "sos_enabled", "varchar(10)", "false");
                DatabaseHelper.addColumnIfMissing(database, "dbt_device_sttings", "sos_by_double_click_tag_button", "varchar(10)", "false");
                DatabaseHelper.addColumnIfMissing(database, "dbt_device_sttings", "sos_by_long_press_tag_button", "varchar(10)", "true");
            }
        }
        int nextVersion = oldVersion + 1;
        if (nextVersion < newVersion) {
            upgradeTable(database, nextVersion, newVersion);
        }
    }

    public static boolean update(DeviceConfig deviceConfig) {
        // The order must match the placeholders in the SQL below, with the MAC last for the where
        // clause.
        String[] args = {String.valueOf(deviceConfig.alarmWhenConnected), String.valueOf(deviceConfig.vibrateWhenAlarm), String.valueOf(deviceConfig.alertSeconds), String.valueOf(deviceConfig.distance), deviceConfig.alertSound, String.valueOf(deviceConfig.maxHistoryCount), String.valueOf(deviceConfig.sosEnabled), String.valueOf(deviceConfig.sosByDoubleClick), String.valueOf(deviceConfig.sosByLongPress), deviceConfig.sosPhoneNumbers, deviceConfig.mac};
        SQLiteDatabase database = DatabaseHelper.openDatabase();
        boolean updated = false;
        try {
            database.execSQL("update dbt_device_sttings set phone_need_alarm_when_connected =?,need_vibrate_when_alarm = ?,alert_time = ?,preset_distance = ?,alert_sound = ?,max_history_count = ?,sos_enabled = ?,sos_by_double_click_tag_button = ?,sos_by_long_press_tag_button = ?,sos_receiver_phone_numbers = ? where device_mac= ?", args);
            // Set once execSQL returns without an SQLException, even when no row has that MAC.
            updated = true;
        } catch (SQLException ignored) {
        }
        DatabaseHelper.closeDatabase();
        return updated;
    }

    static void createTable(SQLiteDatabase database) {
        // Every setting column is varchar, which is why values are stored and parsed back as
        // strings.
        database.execSQL("create table dbt_device_sttings(uid Integer primary key autoincrement,device_mac varchar(50),phone_need_alarm_when_connected varchar(50),need_vibrate_when_alarm varchar(50),alert_time varchar(50),preset_distance varchar(50),alert_sound varchar(50),max_history_count varchar(50),sos_enabled varchar(10),sos_by_double_click_tag_button varchar(10),sos_by_long_press_tag_button varchar(10),sos_receiver_phone_numbers varchar(120))");
    }

    /**
     * Inserts a new row with these defaults for the MAC: 10-second alert, 15.0 distance, history
     * of 10, vibration on, and SOS off except the long-press trigger.
     */
    public static void createDefault(String mac) {
        DeviceConfig deviceConfig = new DeviceConfig();
        deviceConfig.mac = mac;
        deviceConfig.alarmWhenConnected = false;
        deviceConfig.vibrateWhenAlarm = true;
        deviceConfig.alertSeconds = 10;
        deviceConfig.distance = 15.0f;
        deviceConfig.alertSound = Constants.ringtoneHappy;
        deviceConfig.maxHistoryCount = 10;
        deviceConfig.sosEnabled = false;
        deviceConfig.sosByDoubleClick = false;
        deviceConfig.sosByLongPress = true;
        deviceConfig.sosPhoneNumbers = "";
        insert(deviceConfig);
    }
}
