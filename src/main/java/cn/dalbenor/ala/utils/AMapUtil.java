package cn.dalbenor.ala.utils;

import android.content.Context;
import android.widget.Toast;

import cn.dalbenor.ala.R;

import com.amap.api.maps2d.AMap;

public class AMapUtil {
    /**
     * The map is ready to use; tells the user otherwise.
     */
    public static boolean checkReady(Context context, AMap aMap) {
        if (aMap == null) {
            Toast.makeText(context, R.string.no_amap, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
