/*
 * Holds one device's alert and SOS settings, keyed by mac. The SOS fields start as long-press on,
 * double-click off and SOS disabled, and there are no phone numbers.
 */
package model;

public class DeviceConfig
{
  public String mac;
  public String alertSound;
  /**
   * The list adapter shows this value as a distance limit and colors the row when it is reached.
   */
  public float distance;
  public boolean alarmWhenConnected;
  public boolean vibrateWhenAlarm;
  
  public boolean sosByLongPress = true;
  public boolean sosByDoubleClick = false;
  public boolean sosEnabled = false;
  
  public int alertSeconds;
  public int maxHistoryCount;
  public String sosPhoneNumbers = null;
}
