package model;

public class DeviceConfig
{
  public String mac;
  public String label;
  public float distance;
  public boolean alertOnLost;
  public boolean alertOnFound;
  
  public boolean sosByLongPress = true;
  public boolean sosByDoubleClick = false;
  public boolean sosEnabled = false;
  
  public int threshold;
  public int status;
  public String note = null;
}
