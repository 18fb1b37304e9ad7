/*
 * Lists the four alarm triggers as the AlarmType enum.
 */
package model;

public abstract class AlarmTypes
{  public static enum AlarmType
   {
      ForLookForPhone,
      ForOutSafeRange,
      ForLostConnection,
      ForFound;
   }
}
