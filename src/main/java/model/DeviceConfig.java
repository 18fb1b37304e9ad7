package model;

public class DeviceConfig
{
  public String mac;
  public String label;
  public float distance;
  public boolean alertOnLost;
  public boolean alertOnFound;
  
  public boolean enabledC = true;
  public boolean enabledB = false;
  public boolean enabledA = false;
  
  public int threshold;
  public int status;
  public String note = null;
}
