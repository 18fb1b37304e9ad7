package R;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import model.Constants;
import model.DeviceConfig;
import model.TagInfo;
import app.storage.DeviceSettingsDao;
import app.storage.TagDao;

import java.util.List;

/**
 * init must run before any getter or setter; until then preferences is null and every call throws.
 */
public abstract class PrefsHelper {
    private static SharedPreferences preferences=null;
    private static Context appContext;
    /**
     * Gives each stored tag that lacks a device config one seeded from the global preferences. If
     * those are unset, it uses 10 seconds, distance 15 and the happy ringtone. Existing configs
     * are never changed.
     */
    private static void loadDefaults(){
        List<TagInfo> tags= TagDao.findAll();
        for(TagInfo t : tags){
            if(!DeviceSettingsDao.exists(t.mac)){
                DeviceConfig config=new DeviceConfig();
                config.mac=t.mac;
                config.alarmWhenConnected = getBoolean(Constants.keyIphoneVoice, true);
                config.vibrateWhenAlarm = getBoolean(Constants.keyVibrationSwitches, true);
                config.alertSeconds = getInt(Constants.keyCallAlarming, 10);
                config.distance = getInt(Constants.keyScopeLost, 15);
                config.alertSound=getString(Constants.keyRingingName, Constants.ringtoneHappy);
                DeviceSettingsDao.insert(config);
            }
        }
    }

    public static void init(Context c){
        appContext=c;
        // preferences must be set before loadDefaults, because it reads through the getters.
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        loadDefaults();
    }

    /**
     * get int preferences
     *
     * @param key The name of the preference to retrieve
     * @param defValue Value to return if this preference does not exist
     */
    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    /**
     * get String preferences
     *
     * @param key The name of the preference to retrieve
     * @param defValue Value to return if this preference does not exist
     */
    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * get boolean preferences
     *
     * @param key The name of the preference to retrieve
     * @param defValue Value to return if this preference does not exist
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }


    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the caller until the value is stored.
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

}
