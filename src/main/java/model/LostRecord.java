/*
 * Holds one lost-tag event: the mac, coordinates, time in milliseconds and address. It formats the
 * date and time, and finds a display name for the device.
 */
package model;

import app.storage.TagDao;

import beacon.BeaconBridge;
import beacon.BeaconDevice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LostRecord
{
	public String mac;
	public double latitude;
	public double longitude;
	public long timeMillis;
	public String address;
	public boolean shownOnMap = false;
	
	/**
	 * Formats in the device's default time zone, for example "03/07/2024".
	 */
	public String formatDate()
	{
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		return fmt.format(getDate());
	}
	
	/**
	 * The name is taken from the stored tag first, then from the live beacon, then from
	 * BeaconBridge.getLocalName. A stored tag whose name is null still returns null.
	 */
	public String getDeviceName()
	{
		String name = null;
		
		TagInfo info = TagDao.findByMac(mac);
		if (info != null)
		{
			name = info.name;
		}
		else
		{
			BeaconDevice beacon = BeaconBridge.getBeacon(mac);
			if (beacon != null)
				name = beacon.getName();
			else
				name = BeaconBridge.getLocalName();
		}
		
		return name;
	}
	
	public Date getDate()
	{
		return new Date(timeMillis);
	}
	
	/**
	 * Uses a 12-hour clock with an AM/PM marker, such as "03:05 PM".
	 */
	public String formatTime()
	{
		SimpleDateFormat fmt = new SimpleDateFormat("hh:mm aa", Locale.US);
		return fmt.format(getDate());
	}
}
