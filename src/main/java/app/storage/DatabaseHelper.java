/*
 * Opens and versions the app's SQLite file and shares one database handle among the DAO classes.
 * init must run first, because openDatabase builds the handle from the instance that init creates.
 * Every openDatabase call is paired with a closeDatabase call, and the handle is closed only when
 * the count of open calls drops back to zero. Table creation and upgrades are passed on to TagDao,
 * LostDao and DeviceSettingsDao. The column helpers let an upgrade add a column and fill it in.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper
{
	
	/**
	 * Counts open calls that have not yet been closed. It is guarded by the two synchronized
	 * methods below.
	 */
	static int openCount;
	static SQLiteDatabase database;
  private static Context appContext;
    private static String databaseName="dalbenor.db";
  private static DatabaseHelper instance;

	// ====== Initialization & Construction/Startup ======
	
	private DatabaseHelper(Context context)
	{
		// The schema version is 9. A device holding a lower version triggers onUpgrade with
		// oldVersion and 9.
		super(context, databaseName, null, 9);
	}

	/**
	 * Table, column and type are formatted straight into the statement text. Only the value in
	 * setColumnValue is passed as a bound argument.
	 */
	private static void addColumn(SQLiteDatabase db, String table, String column, String type)
	{
		String sql = String.format(Locale.US, "ALTER TABLE %s ADD %s %s", new Object[] { table, column, type });
		db.execSQL(sql);
	}
	
	/**
	 * After the ALTER, every existing row gets defaultValue, because the UPDATE has no WHERE
	 * clause.
	 */
	public static void addColumnWithDefault(SQLiteDatabase db, String table, String columnName, String type, String defaultValue)
	{
		addColumn(db, table, columnName, type);
		setColumnValue(db, table, columnName, defaultValue);
	}

	public static void addColumnIfMissing(SQLiteDatabase db, String table, String columnName, String type, String defaultValue)
	{
		if (!columnExists(db, table, columnName))
		{
			addColumnWithDefault(db, table, columnName, type, defaultValue);
		}
	}
	
	/**
	 * Looks up the table's row in sqlite_master and tests its stored CREATE statement for the
	 * column name as a substring. If the query throws, the method returns false.
	 */
	private static boolean columnExists(SQLiteDatabase db, String table, String column)
	{
		boolean result = false;
		String sql = "select * from sqlite_master where name = ? and sql like ?";
		String[] selectionArgs = new String[] { table, "%" + column + "%" };
		Cursor cursor = null;
		try
		{
			cursor = db.rawQuery(sql, selectionArgs);
			if ((cursor != null) && (cursor.moveToFirst()))
			{
				result = true;
			}
		}
		catch (Exception localException)
		{
			if ((cursor != null) && (!cursor.isClosed()))
			{
				cursor.close();
			}
		}
		finally
		{
			if ((cursor != null) && (!cursor.isClosed()))
			{
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Example: two DAO calls open in a row, the first close returns false, and the second close
	 * shuts the handle.
	 */
	static synchronized SQLiteDatabase openDatabase()
	{
		if (database == null)
		{
			database = DatabaseHelper.getInstance().getWritableDatabase();
		}
		openCount += 1;
		return database;
	}

	static DatabaseHelper getInstance()
	{
		return instance;
	}
	
	// Initialize singleton instance
	public static void init(Context context)
	{
		// The context is stored statically, so the caller should pass an application-scoped
		// context.
		appContext = context;
		instance = new DatabaseHelper(context);
		return;
	}

	/**
	 * Returns true only on the call that actually closes the handle. Extra calls while the count
	 * is 0 do nothing and return false.
	 */
	static synchronized boolean closeDatabase()
	{
		if (openCount > 0)
		{
			openCount -= 1;
			if (openCount == 0)
			{
				database.close();
				database = null;
				return true;
			}
		}
		
		return false;
	}
	
	public static void setColumnValue(SQLiteDatabase db, String table, String columnName, String value)
	{
		String sql = String.format(Locale.US, "UPDATE %s SET %s=?", new Object[] { table, columnName });
		db.execSQL(sql, new Object[] { value });
	}
	
	// ====== SQLiteOpenHelper ======
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Called once, when the file is first created. Each DAO creates its own table.
		TagDao.createTable(db);
		LostDao.createTable(db);
		DeviceSettingsDao.createTable(db);
		return;
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
	}
	
	/**
	 * Each DAO receives the full version range and decides on its own steps.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		TagDao.onUpgradeStep(db, oldVersion, newVersion);
		LostDao.onUpgradeStep(db, oldVersion, newVersion);
		DeviceSettingsDao.upgradeTable(db, oldVersion, newVersion);
		return;
	}
}
