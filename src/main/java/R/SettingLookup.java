package R;

import model.Constants;
import model.DeviceConfig;
import app.storage.DeviceSettingsDao;

public abstract class SettingLookup {
    public static int getAlertSeconds(String mac){
        int t=10;
        DeviceConfig l=DeviceSettingsDao.findByMac(mac);
        if(l!=null) t=l.alertSeconds;
        return t;
    }

    public static String getSosPhoneNumbers(String mac){
        String t=null;
        DeviceConfig l=DeviceSettingsDao.findByMac(mac);
        if(l!=null) t=l.sosPhoneNumbers;
        return t;
    }

    public static float getDistance(String mac){
        float t=50;
        DeviceConfig l=DeviceSettingsDao.findByMac(mac);
        if(l!=null) t=l.distance;
        return t;
    }

    public static String getAlertSound(String mac) {
        String r=Constants.ringtoneHappy;
        DeviceConfig d=DeviceSettingsDao.findByMac(mac);
        if(d!=null) r=d.alertSound;
        return r;
    }
}
