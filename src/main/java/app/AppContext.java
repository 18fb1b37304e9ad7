/*
 * Holds process-wide state read through static getters: the application context, a key string and
 * the current activity, each null until init runs.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import util.AppInitializer;

public abstract class AppContext {

    private static Context appContext;

    private static String appKey;

    private static Activity currentActivity;

    public static Context getAppContext() {

        return appContext;
    }

    public static String getAppKey() {

        return appKey;
    }

    public static Activity getCurrentActivity() {

        return currentActivity;
    }

    public static void init(String key, Context context, Activity activity) {

        appKey = key;

        // Keeps the application context rather than the one passed in, so the stored context
        // outlives the caller.
        appContext = context.getApplicationContext();

        currentActivity = activity;

        AppInitializer.getInstance().init();

        // A null or blank key is still stored; it only triggers a long toast.
        if (key == null || key.trim().isEmpty()) {

            android.widget.Toast.makeText(appContext, "TrackerKit is running as DEMO version since you input error key", android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
