/*
 * Colours or clears the status bar of an activity, taking the platform path on Android 5.0 and
 * later and a fallback on older versions. The fallback makes the status bar translucent, then uses
 * SystemBarTintManager to paint a view of the colour resource behind it.
 */
package R;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public abstract class StatusBarUtils {
    public static void setStatusBarColor(AppCompatActivity activity, int colorId) {
        int sdk = android.os.Build.VERSION.SDK_INT;
        //5.0
        if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
            // colorId is a colour resource id, resolved here to a colour value.
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorId));
            return;
        }
        // Before 5.0 the bar cannot be coloured directly, so it is made translucent first and the
        // tint manager draws the colour behind it.
        setTransparentStatusBar(activity);
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintResource(colorId);
    }

    /**
     * Lets the content draw behind transparent system bars.
     */
    public static void setTransparentStatusBar(AppCompatActivity activity) {
        //5.0
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            Window w = activity.getWindow();
            // The translucent flags are cleared because they conflict with setting the bar
            // colours; the layout flags let content draw behind the status and navigation bars.
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Drawing the system bar backgrounds is needed for the transparent colours that follow
            // to take effect.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }else{
            // Older versions only get a translucent status bar; the navigation bar is left
            // unchanged.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
