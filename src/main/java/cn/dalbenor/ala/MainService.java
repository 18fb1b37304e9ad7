/*
 * Long-running foreground service that receives beacon events and turns them into alerts. Button
 * frames and text messages from a tag lead to notifyAlert or an SOS text message. Signal-strength
 * changes become a distance and, through a per-tag found/lost flag, lead to notifyItemFound or
 * notifyItemLost. A disconnect is checked again two seconds later before it counts as a lost
 * connection. Each alert goes to the shared AlertSoundPlayer for dialog and sound, to a system
 * notification when the app is in the background, and to a per-tag location history.
 */
package cn.dalbenor.ala;

import model.AlarmRegistry;
import model.AlarmTypes;
import model.Constants;
import model.DeviceConfig;
import model.FlagStore;
import model.LostRecord;
import model.TagInfo;

import app.location.LocationTracker;
import app.storage.DeviceSettingsDao;
import app.storage.LostDao;
import app.storage.TagDao;

import R.PrefsHelper;
import R.SettingLookup;
import R.SoundPlayer;

import lifecycle.AppContext;

import sms.SmsSender;

import beacon.BeaconBridge;
import beacon.BeaconDevice;
import beacon.ConnectionState;
import beacon.ScanEvent;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import cn.dalbenor.ala.activity.Activity_tagList;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainService extends Service implements OnBeaconEventHandler
{
    /**
     * Readable description of the phone's position; it is copied into every location record and
     * shortened for SOS messages.
     */
    public static String phoneAddress = "";
    /**
     * Set in onCreate and cleared in onDestroy; onStartCommand reaches the location tracker
     * through it.
     */
    static MainService instance;
    public static LocationTracker locationTracker;

    public AlertSoundPlayer alertPlayer;
    NotificationManager notificationManager;
    boolean alertsEnabled = true;
    Context context = this;


    /**
     * Both at 0 means no fix: recordLocation then stores nothing, and sendEmergencySms sends its
     * message without a location.
     */
    public static double latitude = 0;
    public static double longitude = 0;

    private static Class alertActivityClass = null;
    private Vibrator vibrator = null;
    public static int foregroundNotificationId = 999998;
    public static int alertNotificationId = 999999;
    AlertClickReceiver alertClickReceiver = null;
    /**
     * Time of the last accepted button alert; notifyAlert drops presses that come within 500 ms of
     * it.
     */
    long lastAlertTime = 0;
    /**
     * Holds at most one dialog message saved while no activity is present; a newer one overwrites
     * it until showPendingDialog shows it.
     */
    String pendingMessage = null;
    /**
     * Guards only the dialogs built by showAlertDialog here; AlertSoundPlayer tracks its own
     * dialog separately.
     */
    boolean dialogShowing = false;

    /**
     * The manager is dropped after cancelling, so getNotificationManager fetches it again on next
     * use.
     */
    private void cancelNotifications() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * Runs 2000 ms after a disconnect. Example: if the beacon was last seen 1500 ms ago, nothing
     * happens; if it was seen 2500 ms ago and has not reconnected, a lost-connection alert
     * follows.
     */
    private void checkConnectionLost(String address) {
        BeaconDevice device = BeaconBridge.getBeacon(address);
        long time = System.currentTimeMillis() - device.lastSeenTime;
        if (time > 2000 && !BeaconBridge.isConnected(address)) {
            notifyItemLost(address, AlarmTypes.AlarmType.ForLostConnection);
        }
    }

    public static void setAlertActivity(AppCompatActivity alertActvitiy)
    {
        if(alertActvitiy != null)
        {
            alertActivityClass = alertActvitiy.getClass();
        }
        else
        {
            alertActivityClass = null;
        }
    }

    public static MainService getInstance()
    {
        return instance;
    }

    /**
     * Ongoing notification that opens the tag list. On Q and later it declares the location and
     * connected-device service types. On O through P it calls startForeground without them, and
     * below O it is only posted as a plain notification.
     */
    private void showForegroundNotification() {
        Intent intent = new Intent(this, Activity_tagList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(this.getString(R.string.app_name));
        builder.setContentText(this.getString(R.string.notification_running));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(false);
        builder.setShowWhen(false);
        builder.setOngoing(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);

        int v = Build.VERSION.SDK_INT;
        if (v>= Build.VERSION_CODES.O)
        {
            String channelId="channel_id_dalbenor_alarm";
            String channelName = "Notification for events: item found/lost; looking for phone; SOS SMS sent.";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, android.app.NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.canShowBadge();
            notificationChannel.enableVibration(true);
            notificationChannel.setBypassDnd(true);

            getNotificationManager().createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();

        if (v >= Build.VERSION_CODES.Q) {
            startForeground(foregroundNotificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else if (v >= Build.VERSION_CODES.O) {
            startForeground(foregroundNotificationId, notification);
        } else {
            getNotificationManager().notify(foregroundNotificationId, notification);
        }
    }

    public void setAlertsEnabled(boolean on) {
        alertsEnabled = on;
    }

    public void clearAlerts() {
        if(alertPlayer != null) {
            alertPlayer.clearAlerts();
        }
    }

    /**
     * The tracker is created once per process because the field is static; tracking starts only if
     * the locating preference (default on) is set.
     */
    public void startLocationTracker(){
        if (locationTracker == null) {
            locationTracker = new LocationTracker(context);
            if(PrefsHelper.getBoolean(Constants.keyEnableLocating, true)) {
                locationTracker.start();
            }
        }
    }

    // The fifth character of a "Bat=" message carries the raw level; scaled to a 0..100 percentage.
    void updateBattery(String address, String message) {
        double batLv =(double)message.charAt(4)*1.1;
        int level = (int)batLv;
        // Example: a character code of 50 gives 55.0 and a level of 55; a code of 100 gives 110,
        // which is clamped to 100.
        if(level>100){
            level = 100;
        }else if(level<0){
            level = 0;
        }
        BeaconDevice beacon = BeaconBridge.getBeacon(address);
        if (beacon != null) {
            beacon.batteryLevel = level;
        }
    }

    /**
     * Button-press alert. Only tags with a DeviceConfig raise it, and presses within 500 ms of the
     * last one are ignored. forceAdd is true, so every press queues the sound again even when the
     * text matches what is shown.
     */
    void notifyAlert(String address) {
        if (!alertsEnabled) {
            return;
        }
        if (System.currentTimeMillis() - lastAlertTime <= 500) {
            return;
        }

        lastAlertTime = System.currentTimeMillis();

        if(DeviceSettingsDao.findByMac(address)!=null) {
            String format = this.context.getString(R.string.alert_tag_button);
            String deviceName = TagDao.getDeviceName(address);
            String text = String.format(Locale.US, format, deviceName);
            // The 10-second default applies only when no DeviceConfig is found for the tag.
            int sec = 10;
            DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);
            if (settingInfo != null) {
                sec = settingInfo.alertSeconds;
            } else {
                Toast.makeText(this, "settingInfo is NULL", Toast.LENGTH_LONG).show();
            }
            alertPlayer.addAlert(address, text, sec, true);
            // The notification is posted only while the app is in the background; in the
            // foreground the AlertSoundPlayer dialog carries the alert.
            if (!DalbenorAlarmApplication.getInstance().isAppInForeground())
            {
                showAlertNotification(text);
            }
        }
    }

    /**
     * Marks the tag as found, so onBeaconRssiChanged watches for the lost threshold next, and logs
     * the position. The alert is raised only if the tag's alert status is Both or Found and the
     * tag has a DeviceConfig. Because forceAdd is false, addAlert drops repeats of the same text.
     */
    void notifyItemFound(String address) {
        FlagStore.setFlag(address, true);
        recordLocation(address);
        if (AlarmRegistry.hasAlarm(address)) {
            AlarmRegistry.getAlarm(address);
        }
        TagInfo info = TagDao.findByMac(address);
        if (info != null) {
            if ((info.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Both")
                    || info.alertStatus.equalsIgnoreCase("AlertSwitchStatus_Found"))
                    && DeviceSettingsDao.findByMac(address) != null) {

                String deviceName = TagDao.getDeviceName(address);
                String format= context.getString(R.string.alert_tag_found);
                String text = String.format(Locale.US, format, deviceName);

                int sec = 10;
                DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);
                if (settingInfo != null) {
                    sec = settingInfo.alertSeconds;
                } else {
                    Toast.makeText(this, "settingInfo is NULL", Toast.LENGTH_LONG).show();
                }


                alertPlayer.addAlert(address, text, sec, false);



                // Tells the tag itself to alert as well.
                BeaconBridge.sendText(address, "Alert=True");
                if (!DalbenorAlarmApplication.getInstance().isAppInForeground())
                {
                    showAlertNotification(text);
                }
            }
        }
    }

    /**
     * Mirror of notifyItemFound: clears the found flag, logs the position and alerts when the
     * status is Both or Lost. The type picks the message, and any type other than the two handled
     * falls back to the out-of-range text.
     */
    void notifyItemLost(String address, AlarmTypes.AlarmType type) {
        FlagStore.setFlag(address, false);
        recordLocation(address);
        String alertStatus = TagDao.getAlertStatus(address);
        if ((alertStatus.equalsIgnoreCase("AlertSwitchStatus_Both")
                || alertStatus.equalsIgnoreCase("AlertSwitchStatus_Lost"))
                && DeviceSettingsDao.findByMac(address) != null) {
            String deviceName = TagDao.getDeviceName(address);

            String format = "";
            switch (type) {
                case ForOutSafeRange:
                    format= context.getString(R.string.alert_tag_outOfRange);
                    break;
                case ForLostConnection:
                    format = context.getString(R.string.alert_tag_lostConnection);
                    break;
                default:
                    format = context.getString(R.string.alert_tag_outOfRange);
            }

            String text = String.format(Locale.US, format, deviceName);
            int sec = 10;
            DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);
            if (settingInfo != null) {
                sec = settingInfo.alertSeconds;
            } else {
                Toast.makeText(this, "settingInfo is NULL", Toast.LENGTH_LONG).show();
            }

            alertPlayer.addAlert(address, text, sec, false);
            // Only out-of-range alerts send the alert command to the tag; lost-connection alerts
            // do not.
            if (type != AlarmTypes.AlarmType.ForLostConnection) {
                BeaconBridge.sendText(address, "Alert=True");
            }
            if (!DalbenorAlarmApplication.getInstance().isAppInForeground())
            {
                showAlertNotification(text);
            }
        }
    }

    /**
     * Keeps a bounded per-tag history of positions; the list from LostDao is handled with index 0
     * as the newest record and the last index as the oldest.
     */
    public void recordLocation(String address) {
        if (latitude == 0 && longitude == 0) {
            return;
        }
        ArrayList<LostRecord> records = LostDao.findByMac(address);
        if (records.size() > 0) {
            LostRecord last = records.get(0);
            long interval = System.currentTimeMillis() - last.timeMillis;
            // A record younger than 10 seconds is replaced by the new one.
            if (interval < 10 * 1000) {
                LostDao.deleteByMacAndTime(last.mac, last.timeMillis);
                records.remove(last);
            }
        }

        DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);

        // Removes oldest records first until one slot is free. Example: maxHistoryCount 5 with 5
        // stored removes one, leaving 4, and the insert below brings it back to 5. A
        // maxHistoryCount of 0 empties the list and still inserts one record.
        while (settingInfo != null && records.size() >= settingInfo.maxHistoryCount && records.size() > 0) {
            LostRecord first = records.get(records.size() - 1);
            LostDao.deleteByMacAndTime(first.mac, first.timeMillis);
            records.remove(first);
        }

        LostRecord record = new LostRecord();
        record.mac = address;
        record.timeMillis = System.currentTimeMillis();
        record.latitude = latitude;
        record.longitude = longitude;
        record.address = phoneAddress;
        LostDao.insert(record);
    }

    /**
     * Builds the SOS text and sends it to each number configured for this tag.
     */
    void sendEmergencySms(String address) {
        String text = "";
        if (latitude == 0 && longitude == 0) {
            text = getString(R.string.sos_without_location);
        } else {
            PrefsHelper.getString(Constants.keyMapChoose, "GoogleMap");
            String gUrl = String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f&z=%d",
                    latitude, longitude, 18);

            String format = getString(R.string.sos_with_location);
            StringBuilder nearAddress = new StringBuilder();
            // Shortens phoneAddress: words containing any digit are dropped, and each non-empty
            // comma part ends with a comma. Example: "12 Harbor Road, Springfield 90210" becomes
            // "Harbor Road,Springfield,".
            String[] addressParts = phoneAddress.split(",");
            for (String addressPart : addressParts)
            {
                String[] words = addressPart.split("\\s+");
                StringBuilder cleanedPart = new StringBuilder();
                for (String word : words)
                {
                    if (!word.matches(".*\\d+.*"))
                    {
                        if (cleanedPart.length() > 0)
                        {
                            cleanedPart.append(" ");
                        }
                        cleanedPart.append(word);
                    }
                }

                if(cleanedPart.length() > 0)
                {
                    cleanedPart.append(",");
                }
                if(cleanedPart.length() > 0) nearAddress.append(cleanedPart);
            }

            text = String.format(Locale.US, format, nearAddress.toString(), gUrl);
        }

        // Numbers may be separated by commas, semicolons or the character replaced below; spaces
        // are removed first. Example: "123 456,789;" becomes "123456;789;", which splits into two
        // numbers, and the empty tail is skipped.
        String number = SettingLookup.getSosPhoneNumbers(address);
        if(number!= null) {
            number = number.replace(" ", "");
            number = number.replace("\uff1b", ";");
            number = number.replace(",", ";");
            String[] arr = number.split("\\;");
            for(String phoneNumber: arr) {
                    if (phoneNumber != null && phoneNumber.length() > 0) {
                        SmsSender.getInstance(this).sendSms(phoneNumber, text);
                    }
                }
            }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Events for tags not in TagDao are ignored. On connect the position is logged and the battery
     * level is requested; the "Bat=" reply is handled in onBeaconData.
     */
    @Override
    public void onBeaconConnectStatusChanged(String address, ConnectionState oldState, ConnectionState newState) {
        TagInfo tag = TagDao.findByMac(address);
        if(tag==null){
            return;
        }
        if (newState == ConnectionState.Connected) {
            recordLocation(address);
            BeaconBridge.sendText(address, "Bat?");
        }
        else if (newState == ConnectionState.Disconnected && oldState == ConnectionState.Connected) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(() -> {
                checkConnectionLost(address);
            }, 2000);
        }
    }


    /**
     * The text "Alert=True" raises a button alert, and also sends SOS when both SOS and
     * double-click SOS are enabled. Frames whose first byte is 30 branch on the second byte: 1
     * raises an alert; 2 sends SOS under the double-click setting, otherwise alerts; 0 sends SOS
     * only under the long-press setting.
     */
    @Override
    public void onBeaconData(String address, byte[] data, String text) {
        TagInfo device = TagDao.findByMac(address);
        if(device==null){
        return;
      }
        if (text.equals("Alert=True"))
        {
            notifyAlert(address);


            DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);
            if (settingInfo != null) {
                if (settingInfo.sosEnabled && settingInfo.sosByDoubleClick) {
                    sendEmergencySms(address);
                }
            }
        }
        else if(text.indexOf("Bat=")==0) {
            updateBattery(address, text);
        }else if(data[0]==30) {
                if (data[1] == 1) {
                notifyAlert(address);
            } else if (data[1] == 2) {

                DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);
                if (settingInfo != null && settingInfo.sosEnabled && settingInfo.sosByDoubleClick) {
                    sendEmergencySms(address);
                }else {
                    notifyAlert(address);
                }
            }
            else if (data[1] == 0) {
                DeviceConfig settingInfo = DeviceSettingsDao.findByMac(address);
                if (settingInfo != null) {
                    if(settingInfo.sosEnabled && settingInfo.sosByLongPress)
                    {
                        sendEmergencySms(address);
                    }
                }
            }

        }


    }

    @Override
    public void onDataSentToBeacon(String address, byte[] data, String text) {
    }

    /**
     * Turns RSSI into a distance and compares it with the tag's safe range. Example: with a safe
     * range of 10, a found tag turns lost beyond 13 and a lost tag turns found within 7; between 7
     * and 13 nothing changes.
     */
    @Override
    public void onBeaconRssiChanged(String address, int rawRssi, int rssi) {
        if (rawRssi == -255 || rssi == -255) {
            return;
        }

        TagInfo tag = TagDao.findByMac(address);
        if(tag==null){
            return;
        }
        int txPower = -60;
        float n = 3.1F;
        double distance = BeaconBridge.estimateDistance(txPower, n, rssi);
        double safeDownRange = SettingLookup.getDistance(address);
        // Hysteresis: lost beyond 130% of the safe range, found again within 70% of it.
        if(FlagStore.getFlag(address)  && distance>safeDownRange*1.3f){
            notifyItemLost(address, AlarmTypes.AlarmType.ForOutSafeRange);
        }
        else if(!FlagStore.getFlag(address)&& distance<=safeDownRange*0.7f){
            notifyItemFound(address);
        }
    }


    @Override
    public void onBeaconScanEvent(ScanEvent event) {
    }

    /**
     * The alert player and its timer start here, before onStartCommand registers the beacon
     * handler; the receiver is registered only once.
     */
    @Override
    public void onCreate() {
        instance = this;
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        alertPlayer = new AlertSoundPlayer();
        alertPlayer.start(this);
        if (alertClickReceiver == null) {
            alertClickReceiver = new AlertClickReceiver();
            alertClickReceiver.register(context);
        }
    }

    /**
     * Cancelling the timer ends this alert player for good, since a cancelled Timer accepts no new
     * tasks; the next onCreate builds a new player.
     */
    @Override
    public void onDestroy() {
        BeaconBridge.registerHandler(this, false);
        cancelNotifications();
        context.unregisterReceiver(alertClickReceiver);
        alertClickReceiver = null;
        alertPlayer.stopPlayback();
        alertPlayer.timer.cancel();
        instance = null;
    }

    /**
     * The foreground notification is posted first. Setup then repeats every 3000 ms until
     * registering the handler, enabling every stored tag and starting the location tracker all run
     * without throwing. START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        showForegroundNotification();
        while(true){
            try{
                BeaconBridge.registerHandler(this, true);
                for (TagInfo item : (List<TagInfo>) TagDao.findAll()) {
                    BeaconBridge.setBeaconEnabled(item.mac, true);
                }
                if(MainService.getInstance()!=null) {
                    MainService.getInstance().startLocationTracker();
                }
                return START_STICKY;
            }catch (Exception e) {
                try {

                    Thread.sleep(3000);

                } catch (InterruptedException x) {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Every alert uses the same notification id, so a newer alert replaces the previous one.
     * Tapping it opens the tag list and removes it. The vibration pattern waits 2000 ms, then
     * vibrates for 1000 ms.
     */
    public void showAlertNotification(String message)
    {
        Intent intent = new Intent(this, Activity_tagList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .setVibrate(new long[]{2000, 1000});
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String NOTIFICATION_CHANNEL_ID = "cn.dalbenor.luggage_tag";

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Channel One",
                    android.app.NotificationManager.IMPORTANCE_HIGH);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            getNotificationManager().createNotificationChannel(channel);
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        Notification notification = builder.build();
        getNotificationManager().notify(alertNotificationId, notification);
    }

    /**
     * Shows a dialog that showAlertDialog saved while no activity was present; call it once an
     * activity exists.
     */
    public void showPendingDialog() {
        if (pendingMessage != null) {
            showAlertDialog(pendingMessage);
            pendingMessage = null;
        }
    }

    /**
     * Without an activity, the message is saved in pendingMessage; while a dialog is up, further
     * messages are dropped. OK stops the sound and this service's vibration and frees the slot.
     * The dialog cannot be cancelled and swallows the search key.
     */
    public void showAlertDialog(String message) {
        AppCompatActivity activity = AppContext.getInstance().getCurrentActivity();
        if (activity == null) {
            pendingMessage = message;
            return;
        }
        if (dialogShowing) {
            return;
        }
        dialogShowing = true;
        Dialog dialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(message)
                .setMessage(context.getString(R.string.alert_stopAlarm_body))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingMessage = null;
                        SoundPlayer.stop();
                        vibrator.cancel();
                        dialog.dismiss();
                        dialogShowing = false;
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialog.show();
    }

    /**
     * Listens for the alert-notification-clicked broadcast; on O and later it is registered as not
     * exported, so broadcasts from other apps are not delivered to it.
     */
    public class AlertClickReceiver extends BroadcastReceiver {

        public void register(Context context) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.dalbenor.luggage_beacon.ALERT_NOTIFICATION_IS_CLICKED");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, intentFilter);
            }
        }

        /**
         * Clears every queued alert and brings the tag list to the front; FLAG_ACTIVITY_NEW_TASK
         * is needed because a receiver has no activity to start from.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            clearAlerts();
            Intent intentLive = new Intent();
            intentLive.setClass(context, Activity_tagList.class);
            intentLive.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            context.startActivity(intentLive);
        }
    }
}
