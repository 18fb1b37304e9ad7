/*
 * Owns the single SQLiteOpenHelper for the app database and hands out one shared connection under
 * a reference count. init must run before anything else. getDB opens the database on first
 * request, and each call must be paired with releaseDB, which closes the connection when the count
 * returns to zero. onCreate and onUpgrade pass the work to the three table classes. The static
 * column helpers take the SQLiteDatabase as a parameter instead of calling getDB, so they can run
 * on the handle SQLiteOpenHelper passes in without touching the count.
 */
package cn.dalbenor.ala.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {

    private static DBHelper _instance;
    private static Context _context;
    private static String DB_NAME = "dalbenor.db";
    /**
     * Raising this above the version stored in the database file makes SQLiteOpenHelper call
     * onUpgrade with the old and new numbers on the next open.
     */
    private static final int DB_VERSION = 9;
    static SQLiteDatabase _db;

    /**
     * Number of getDB calls not yet matched by releaseDB; _db stays open while this is above zero.
     */
    static int _dbRequestCount;
    public static void init(Context context) {
        _context = context;
        _instance = new DBHelper(context);
    }

    static DBHelper getDBHelper() {
        return _instance;
    }

    /**
     * Opens lazily through the helper created by init; if init has not run, getDBHelper returns
     * null and this throws. Every call counts as one holder, so two calls followed by one
     * releaseDB leave the connection open.
     */
    static SQLiteDatabase getDB() {
        if (_db == null) {
            _db = getDBHelper().getWritableDatabase();
        }

        _dbRequestCount++;

        return _db;
    }

    // Closes the shared database once the last requester has released it; returns true if it was closed.
    static boolean releaseDB() {
        if (_dbRequestCount <= 0) {
            return false;
        }

        _dbRequestCount--;
        if (_dbRequestCount == 0) {
            _db.close();
            _db = null;
            return true;
        }

        return false;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DBTable_MyTags.createTable(db);
        DBTable_Lost.createTable(db);
        DBTable_Settings.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DBTable_MyTags.onUpgrade(db, oldVersion, newVersion);
        DBTable_Lost.onUpgrade(db, oldVersion, newVersion);
        DBTable_Settings.onUpgrade(db, oldVersion, newVersion);
    }

    public static boolean existTable(String tableName) {
        SQLiteDatabase db = getDB();
        // count(*) always yields one row, so exist ends up true only when sqlite_master lists a
        // table of that name; the getDB/releaseDB pair brackets the query.
        Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", new String[]{String.valueOf(tableName)});
        boolean exist = true;
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            exist = count != 0 ? true : false;
        }

        cursor.close();
        releaseDB();

        return exist;
    }



    private static boolean existColumn(SQLiteDatabase db, String table, String column) {
        boolean result = false;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select * from pragma_table_info(?) where name = ?", new String[]{table, column});
            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        }

        return result;
    }

    /**
     * Returns true only when the ALTER TABLE was issued.
     */
    public static boolean addColumnIfNotExist(SQLiteDatabase db, String table, String column, String type) {
        boolean result = false;
        if (!existColumn(db, table, column)) {
            addColumn(db, table, column, type);
            result = true;
        }

        return result;
    }

    private static void addColumn(SQLiteDatabase db, String table, String column, String type) {
        // Identifiers cannot be bound as ? parameters, so they are formatted in; for example
        // (dbt_losts, addr2, varchar(100)) becomes ALTER TABLE dbt_losts ADD addr2 varchar(100).
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD %s %s", new Object[]{table, column, type});
        db.execSQL(sql);
    }

    public static void setColumnValue(SQLiteDatabase db, String table, String column, String value) {
        // There is no WHERE clause, so every row gets the value, written as a quoted text literal.
        String sql = String.format(Locale.US, "UPDATE %s SET %s='%s'", new Object[]{table, column, value});
        db.execSQL(sql);
    }

    public static void addColumnWithInitValue(SQLiteDatabase db, String table, String column, String type, String value) {
        // Adding a column that already exists makes execSQL throw, and the UPDATE then does not
        // run; the _ifColumnNotExist variant checks first.
        String sql = String.format(Locale.US, "ALTER TABLE %s ADD %s %s", new Object[]{table, column, type});
        db.execSQL(sql);
        // Rows that existed before the ALTER get the given value instead of NULL.
        sql = String.format(Locale.US, "UPDATE %s SET %s='%s'", new Object[]{table, column, value});
        db.execSQL(sql);
    }

    public static void addColumnWithInitValue_ifColumnNotExist(SQLiteDatabase db, String table, String column, String type, String value) {
        boolean exist = existColumn(db, table, column);
        if (!exist) {
            addColumnWithInitValue(db, table, column, type, value);
        }

    }

    public static void dropColumn(SQLiteDatabase db, String table, String column) {
        String sql = String.format(Locale.US, "alter table %s drop column %s", new Object[]{table, column});
        db.execSQL(sql);
    }

}
