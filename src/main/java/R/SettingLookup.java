/*
 * Reads one device's stored settings by mac through DeviceSettingsDao and returns a fixed default
 * when no row exists: 10 alert seconds, no SOS numbers, distance 50 and the happy ringtone.
 */
package R;

import model.Constants;
import model.DeviceConfig;
import app.storage.DeviceSettingsDao;

public abstract class SettingLookup {
    public static int getAlertSeconds(String mac){
        int t=10;
        DeviceConfig config=DeviceSettingsDao.findByMac(mac);
        // A stored config always wins, even when its field is zero or null.
        if(config!=null) t=config.alertSeconds;
        return t;
    }

    public static String getSosPhoneNumbers(String mac){
        String t=null;
        DeviceConfig config=DeviceSettingsDao.findByMac(mac);
        if(config!=null) t=config.sosPhoneNumbers;
        return t;
    }

    public static float getDistance(String mac){
        float t=50;
        DeviceConfig config=DeviceSettingsDao.findByMac(mac);
        if(config!=null) t=config.distance;
        return t;
    }

    public static String getAlertSound(String mac) {
        String r=Constants.ringtoneHappy;
        DeviceConfig config=DeviceSettingsDao.findByMac(mac);
        if(config!=null) r=config.alertSound;
        return r;
    }
}
