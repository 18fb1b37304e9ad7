/*
 * Application entry point that sets up app-wide helpers when the process starts, and starts or
 * stops MainService on request. onCreate publishes the instance before the helpers receive it.
 * startServiceIfAllowed starts the service only when the permission check passes.
 */
package cn.dalbenor.ala;

import R.PrefsHelper;
import R.SoundPlayer;

import lifecycle.AppContext;

import app.CrashHandler;
import app.storage.DatabaseHelper;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import cn.dalbenor.ala.activity.Activity_tagList;

import permission.PermissionRequester;

import java.util.List;

public class DalbenorAlarmApplication extends Application{
    Context context ;
    /**
     * Set in onCreate, so getInstance returns null until the platform has created the application.
     */
    public static DalbenorAlarmApplication instance = null;

    public DalbenorAlarmApplication()
    {
        super();
        context = this;
    }


    /**
     * From Android O on, the service must be started through startForegroundService and must then
     * call startForeground, which MainService does in onStartCommand.
     */
    private void startMainService()
    {
        if(context != null)
        {
            Intent startIntent = new Intent(context, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                context.startForegroundService(startIntent);
            else
                context.startService(startIntent);
        }
    }


    public static DalbenorAlarmApplication getInstance(){return instance;}

    /**
     * Foreground means a running process with this package's name at IMPORTANCE_FOREGROUND; a null
     * process list counts as background.
     */
    public boolean isAppInForeground()
    {
        String packageName = getApplicationContext().getPackageName();
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
        if (runningApps == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : runningApps) {
            if (processInfo.processName.equals(packageName)
                    && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public void startServiceIfAllowed() {
        if(PermissionRequester.hasPermissions(Activity_tagList.getInstance())) {
            // Posting to the main looper lets callers on any thread request the start.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(()->{
                startMainService();
            });
        }
    }


    public void stopMainService()
    {
        if(context != null)
        {
            Intent stopIntent = new Intent(context, MainService.class);
            context.stopService(stopIntent);
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must come first, because the calls below pass getInstance(), which reads this field.
        instance = this;
        CrashHandler.getInstance(DalbenorAlarmApplication.getInstance()).register();
        DatabaseHelper.init(getInstance());
        SoundPlayer.setContext(getInstance());
        PrefsHelper.init(getInstance());
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        AppContext.getInstance().release();

        stopMainService();
        System.exit(0);
    }
}
