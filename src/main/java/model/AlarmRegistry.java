/*
 * Looks up AlarmTypes values by string key in a static map. Keys that are not present give null
 * from getAlarm and false from hasAlarm.
 */
package model;

import java.util.HashMap;

public abstract class AlarmRegistry
{

    private static HashMap alarms;

    public static AlarmTypes getAlarm(String key)
    {
        AlarmTypes result = null;
        if(alarms.containsKey(key))
            result = (AlarmTypes) alarms.get(key);
        return result;
    }

    public static boolean hasAlarm(String key)
    {
        boolean result = false;
        result = alarms.containsKey(key);
        return result;
    }

    public AlarmRegistry()
    {
    }

    static
    {
        alarms = new HashMap();
    }
}
