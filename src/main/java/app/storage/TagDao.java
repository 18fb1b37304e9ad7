/*
 * Stores each tag's mac, name and alert switch status in the dbt_tags table. Every lookup by mac
 * goes through findAllByMac, and findByMac, exists, getAlertStatus and getDeviceName are all built
 * on it. Each read passes through normalizeAlert, so old "true"/"false" values reach callers as
 * status strings. Each public query opens and closes the shared handle through DatabaseHelper.
 */
package app.storage;

import model.TagInfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class TagDao
{
    // ====== SQLite Management ======
	
	static void createTable(SQLiteDatabase db)
	{
        // create tags table
	    String sql = String.format(Locale.US,
              "create table %s (uid Integer primary key autoincrement, %s varchar(50), %s varchar(50), %s varchar(50))",
              "dbt_tags",
              "device_mac",
              "device_need_alert",
              "device_name");
		// The alert status is stored as text in device_need_alert, not as a boolean.
		db.execSQL(sql);
		return;
	}
	
	/**
	 * Returns the number of deleted rows, or 0 if the delete throws.
	 */
	public static int deleteByMac(String mac)
	{
		int deleted = 0;
		SQLiteDatabase db = DatabaseHelper.openDatabase();
		try
		{
			deleted = db.delete("dbt_tags", "device_mac = ?", new String[] { mac });
		}
		catch (Exception localException)
		{
		}
		
		DatabaseHelper.closeDatabase();
		return deleted;
	}

	/**
	 * Each call runs a full query, since it goes through findByMac.
	 */
	public static boolean exists(String mac)
	{
		return findByMac(mac) != null;
	}
	
	// ====== Retrieval ======
	
	static void normalizeAlert(TagInfo tag)
	{
        // legacy bool val for switch
		if (tag.alertStatus.equalsIgnoreCase("true"))
		{
			// The old true value becomes Lost-only and false becomes None. Any other string is
			// left as it is.
			tag.alertStatus = "AlertSwitchStatus_Lost";
		}
		else if (tag.alertStatus.equalsIgnoreCase("false"))
		{
			tag.alertStatus = "AlertSwitchStatus_None";
		}
	}

	/**
	 * Rows are not ordered, so when several rows share a mac, the one findByMac picks follows the
	 * cursor's order.
	 */
	public static List findAllByMac(String mac)
	{
		List<TagInfo> tags = new ArrayList();
		String sql = String.format(Locale.US, "select * from %s where %s = ?", "dbt_tags", "device_mac");
		
		SQLiteDatabase db = DatabaseHelper.openDatabase();
		Cursor cursor = null;

		try
    {
      // If reading throws partway through, the tags built so far are returned.
      for (cursor = db.rawQuery(sql, new String[] { mac }); cursor.moveToNext();)
      {
        TagInfo tag = new TagInfo();

        int macIndex = cursor.getColumnIndex("device_mac");
        if (macIndex >= 0)
          tag.mac = cursor.getString(macIndex);

        int nameIndex = cursor.getColumnIndex("device_name");
        if (nameIndex >= 0)
          tag.name = cursor.getString(nameIndex);

        int alertIndex = cursor.getColumnIndex("device_need_alert");
        if (alertIndex >= 0)
          tag.alertStatus = cursor.getString(alertIndex);

        normalizeAlert(tag);
        tags.add(tag);
      }
    }
    catch (Exception localException2)
    {
    }
    finally
    {
      if (cursor != null)
        cursor.close();
      DatabaseHelper.closeDatabase();
    }

		return tags;
	}

	/**
	 * Returns the None status when no tag is stored for the mac.
	 */
	public static String getAlertStatus(String mac)
	{
		String result = "AlertSwitchStatus_None";
		TagInfo tagInfo = findByMac(mac);

		if (tagInfo != null)
		{
			result = tagInfo.alertStatus;
		}
		
		return result;
	}
	
	/**
	 * Unlike findAllByMac, the column indexes are not checked here. A missing column throws, and
	 * the method then returns the tags read so far.
	 */
	public static List findAll()
	{
		List<TagInfo> tags = new ArrayList();

		SQLiteDatabase db = DatabaseHelper.openDatabase();
		Cursor cursor = null;
		try
		{
			for (cursor = db.rawQuery(" select * from dbt_tags", null); cursor.moveToNext();)
			{
				TagInfo tag = new TagInfo();
				tag.mac = cursor.getString(cursor.getColumnIndex("device_mac"));
				tag.name = cursor.getString(cursor.getColumnIndex("device_name"));
				tag.alertStatus = cursor.getString(cursor.getColumnIndex("device_need_alert"));

				normalizeAlert(tag);
				tags.add(tag);
			}
		}
		catch (Exception localException2)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			DatabaseHelper.closeDatabase();
		}
		
		return tags;
	}

	public static TagInfo findByMac(String mac)
	{
		TagInfo tag = null;
		List<TagInfo> matches = findAllByMac(mac);
		if (matches.size() > 0)
		{
			tag = matches.get(0);
		}
		return tag;
	}
	
	/**
	 * Returns a fixed default name when no tag matches, and otherwise the stored name, which may
	 * be null.
	 */
	public static String getDeviceName(String mac)
	{
		String result = "JW-ALARM";
		TagInfo tagInfo = findByMac(mac);
		if (tagInfo != null)
		{
			result = tagInfo.name;
		}
		
		return result;
	}
	
	/**
	 * No duplicate check is made, so inserting a mac that is already stored adds a second row.
	 */
	public static void insert(TagInfo tag)
	{
		ContentValues values = new ContentValues();
		values.put("device_mac", tag.mac);
		values.put("device_name", tag.name);
		values.put("device_need_alert", tag.alertStatus);
		
		SQLiteDatabase db = DatabaseHelper.openDatabase();
		try
		{
			db.insert("dbt_tags", null, values);
		}
		catch (Exception localException)
		{
		}

		DatabaseHelper.closeDatabase();
		return;
	}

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
	 * Every row with the tag's mac gets the new name and status.
	 */
	public static boolean update(TagInfo tag)
	{

		Locale locale = Locale.US;
		Object[] formatArgs = new Object[4];
		formatArgs[0] = "dbt_tags";
		formatArgs[1] = "device_name";
		formatArgs[2] = "device_need_alert";
    	formatArgs[3] = "device_mac";

    String sql = String.format(locale, "update %s set %s = ?, %s = ? where %s = ?", formatArgs);
    SQLiteDatabase db = DatabaseHelper.openDatabase();
	  boolean updated = false;

    try
    {
      // A true result means the statement ran without an SQLException. It can still be true when
      // no row matched.
      db.execSQL(sql, new Object[] { tag.name, tag.alertStatus, tag.mac });
      updated = true;
    }
    catch (SQLException localSQLException)
    {
      updated = false;
    }

		DatabaseHelper.closeDatabase();
		return updated;
	}
}
