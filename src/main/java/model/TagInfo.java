/*
 * Holds a tag's mac, display name and alert switch status.
 */
package model;

public class TagInfo
{
	public String mac;
	public String name;
	public String alertStatus;
	
	/**
	 * Placeholder values are set here, so rows built without data still show text and a Both alert
	 * status.
	 */
	public TagInfo()
	{
		mac = "No mac";
		name = "No name";
		alertStatus = "AlertSwitchStatus_Both";
	}
	
	public TagInfo(String iMac, String iName, String iAlertStatus)
	{
		mac = iMac;
		name = iName;
		alertStatus = iAlertStatus;
	}
}
