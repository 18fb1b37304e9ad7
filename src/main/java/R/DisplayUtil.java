package R;

import android.content.Context;

public abstract class DisplayUtil {
    /**
     * Converts a dp value into pixels for the device's screen density.
     */
    public static int dpToPx(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
