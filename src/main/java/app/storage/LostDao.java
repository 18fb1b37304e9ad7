/*
 * Stores and reads records of when and where a tag was lost, kept in the dbt_losts table. Each
 * query opens the shared handle through DatabaseHelper and closes it again afterwards. Rows are
 * turned into LostRecord objects by readRecord. Most failures are swallowed, so callers get an
 * empty or partial list, or a zero count, instead of an exception.
 */
package app.storage;

import model.LostRecord;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LostDao
{
	
	public static void createTable(SQLiteDatabase db)
	{
		// The address column is the only text besides the mac. Coordinates are stored as doubles
		// and time as a long timeTick.
		db.execSQL("create table dbt_losts(uid Integer primary key autoincrement,mac varchar(50), timeTick long, lat double, lng double, addr varchar(100))");
		return;
	}
	
	/**
	 * Returns the number of deleted rows, or 0 if the delete throws.
	 */
	public static int deleteByMac(String mac)
	{
		int result = 0;
		SQLiteDatabase db = DatabaseHelper.openDatabase();
		try
		{
			result = db.delete("dbt_losts", "mac = ?", new String[] { mac });
		}
		catch (Exception localException)
		{
		}
		finally
		{
			DatabaseHelper.closeDatabase();
		}

		return result;
	}
	
	/**
	 * Deletes only rows whose mac and timeTick both match exactly.
	 */
	public static void deleteByMacAndTime(String mac, long timeTicks)
	{
		Locale locale = Locale.US;
		Object[] formatArgs = new Object[1];
		formatArgs[0] = "dbt_losts";
		String sql = String.format(locale, "delete from %s where mac=? and timeTick=?", formatArgs);

		SQLiteDatabase db = DatabaseHelper.openDatabase();
		db.execSQL(sql, new Object[] { mac, Long.valueOf(timeTicks) });

		DatabaseHelper.closeDatabase();
		return;
	}

	public static ArrayList findAll()
	{
		ArrayList records = new ArrayList();
		// Rows are grouped by mac in descending order, and within each mac the newest come first.
		String sql = String.format(Locale.US, " select * from %s order by mac desc, timeTick desc", "dbt_losts");

		SQLiteDatabase db = DatabaseHelper.openDatabase();
		Cursor cursor = null;
		try
		{
			// If reading throws partway through, the records collected so far are returned.
			for (cursor = db.rawQuery(sql, null); cursor.moveToNext(); records.add(readRecord(cursor)))
			{
			}
		}
		catch (Exception localException)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			DatabaseHelper.closeDatabase();
		}

		return records;
	}
	
	public static ArrayList findByMac(String mac)
	{
		ArrayList records = new ArrayList();
		String sql = String.format(Locale.US, " select * from %s  where mac = ? order by timeTick desc", "dbt_losts");
		
		SQLiteDatabase db = DatabaseHelper.openDatabase();
		Cursor cursor = null;
		try
		{
			for (cursor = db.rawQuery(sql, new String[] { mac }); cursor.moveToNext(); records.add(readRecord(cursor)))
			{
			}
		}
		catch (Exception localException)
		{
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			DatabaseHelper.closeDatabase();
		}
		
		return records;
	}
	
	/**
	 * findByMac sorts by timeTick descending, so element 0 is the most recent record. Returns null
	 * when the mac has none.
	 */
	public static LostRecord findLatestByMac(String mac)
	{
		LostRecord result = null;
		List list = findByMac(mac);
		if (list.size() != 0)
		{
			result = (LostRecord)list.get(0);
		}

		return result;
	}
	
	/**
	 * Insert failures are ignored, and the handle is still closed afterwards.
	 */
	public static void insert(LostRecord record)
	{
		ContentValues values = new ContentValues();
		values.put("mac", record.mac);
		values.put("timeTick", Long.valueOf(record.timeMillis));
		values.put("lat", Double.valueOf(record.latitude));
		values.put("lng", Double.valueOf(record.longitude));
		values.put("addr", record.address);
		
		SQLiteDatabase db = DatabaseHelper.openDatabase();
		try
		{
			db.insert("dbt_losts", null, values);
		}
		catch (Exception localException)
		{
		}

		DatabaseHelper.closeDatabase();
		return;
	}

	/**
	 * Walks one version at a time without changing the table. For example, 7 to 9 recurses once,
	 * with 8, and then stops.
	 */
	public static void onUpgradeStep(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		int nextVersion = oldVersion + 1;
		// cascade recursively until we migrate to the newest version
		if (nextVersion < newVersion)
		{
			onUpgradeStep(db, nextVersion, newVersion);
		}
		return;
	}
	
	/**
	 * Any column missing from the cursor leaves that field at its default value.
	 */
	static LostRecord readRecord(Cursor cursor)
	{
		LostRecord record = new LostRecord();

		int macIndex = cursor.getColumnIndex("mac");
		if (macIndex >= 0)
			record.mac = cursor.getString(macIndex);

		int timeIndex = cursor.getColumnIndex("timeTick");
		if (timeIndex >= 0)
			record.timeMillis = cursor.getLong(timeIndex);
		
		int latIndex = cursor.getColumnIndex("lat");
		if (latIndex >= 0)
			record.latitude = cursor.getDouble(latIndex);
		
		int lngIndex = cursor.getColumnIndex("lng");
		if (lngIndex >= 0)
			record.longitude = cursor.getDouble(lngIndex);
		
		int addrIndex = cursor.getColumnIndex("addr");
		if (addrIndex >= 0)
			record.address = cursor.getString(addrIndex);

		return record;
	}
}
