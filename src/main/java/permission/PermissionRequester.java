/*
 * Works out which runtime permissions the app needs for the running Android version and checks
 * them against the top activity, or the application context when no activity is open. request
 * filters out what is already granted and asks for the rest through the top activity.
 * handleDialogConfirm sends the user to the app's system settings page.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import lifecycle.AppContext;
import model.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions, asked for through the screen on top.
 */
public abstract class PermissionRequester {

    /** The permissions the app needs to look after its tags. */
    static String[] requiredPermissions() {
        // From Android 12 (API 31) Bluetooth scanning and connecting are runtime permissions, so
        // they join the location pair; older versions take the list in Constants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return Constants.locationPermissions;
    }

    static Context context() {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        // The fallback may still be null, so callers check before use.
        return activity != null ? activity : app.AppContext.getAppContext();
    }

    public static boolean isGranted(String permission) {
        Context context = context();
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static List<String> findMissing(String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean hasPermissions(Context context) {
        for (String permission : requiredPermissions()) {
            // Checks the context passed in, not the top screen; a null context fails at the first
            // permission.
            if (context == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void request(String permission, int requestCode) {
        request(new String[]{permission}, requestCode);
    }

    public static void request(String[] permissions, int requestCode) {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        List<String> missing = findMissing(permissions);
        // No dialog is shown without a screen on top or when nothing is missing; results arrive in
        // that activity's callback with this request code.
        if (activity != null && !missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        }
    }

    /** Asks for whatever the app needs and does not have yet. */
    public static void checkPermissions() {
        request(requiredPermissions(), 0);
    }

    /** Opens the app's page in the system settings, where denied permissions are granted by hand. */
    public static void handleDialogConfirm() {
        Context context = context();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed when the context is the application context rather than an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
