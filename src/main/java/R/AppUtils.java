package R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import beacon.BeaconBridge;
import beacon.BeaconDevice;
import app.dialog.InfoDialog;
import model.Constants;
import permission.PermissionRequester;
import util.PhotoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class AppUtils {
    public static void showToast(Context context, CharSequence msg) {
        Toast l=Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        l.setText(msg);
        l.show();
    }

    static InfoDialog dialog;

    public static void showDialog(Context context,String title,String desc,int icon){
        InfoDialog dialog = new InfoDialog(context, 2131755368);
        dialog.setTexts(title, desc);
        dialog.setIconResource(icon);
        int wi = getDialogWidth(context);
        dialog.setDialogWidth(wi);

        dialog.setCanceledOnTouchOutside(true);
        dialog.hideCancelButton();
        dialog.show();
    }

    public static int getDialogWidth(Context context) {
        int ret;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        ret = sw * 7 / 8;
        return ret;
    }

    public static void renameFile(String dir,String from, String to) {
        if (!from.equals(to)) {
            File ff = new File(dir + "/" + from);
            File tt = new File(dir + "/" + to);
            if (ff.exists()) {
                if(tt.exists()){
                    System.out.println(to+"");
                }else{
                    ff.renameTo(tt);
                }
            }
        } else {
            System.out.println("");
        }
    }

    public static boolean isOnOrAfter(Date dt1,Date dt2){
        boolean r=false;
        try{
            if(dt2.getTime() >= dt1.getTime() && dt2.getTime() >= dt1.getTime()){
                r=true;
            }
        }catch(Exception ignored){}
        return r;
    }

    public static Bitmap loadCropPhoto(Context context, String tMac){
        Bitmap bitmap=null;
        String path = AppUtils.getStorageDir(context,"CropPhoto")+"/"+tMac+".jpg";
        File f = new File(path);
        if(f.exists()){
            try {
                bitmap=PhotoUtils.loadBitmap(Uri.fromFile(f),context);
            } catch (Exception ignored) {
            }
        }else{
            BeaconDevice b=BeaconBridge.getBeacon(tMac);
            Resources resources=context.getResources();
            int id=2131165496;
            if(b!=null && b.getBatteryLevel()==beacon.Constants.defaultValue){
                id=2131165499;
            }
            bitmap=BitmapFactory.decodeResource(resources, id);
        }
        return bitmap;
    }

    public static String getStorageDir(Context context,String sub) {
        String path=context.getFilesDir().getAbsolutePath();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File f= context.getExternalFilesDir(sub);
            if (f != null) {
                path=f.getAbsolutePath();
            }
        }
        File f=new File(path);
        if(!f.exists()){
            f.mkdirs();
        }
        return path;
    }

    // Maps a ringtone or mode name to the sound resource id that is played for it.
    public static int getStringResId(String sound) {
        int id=2131623948;
        if (sound.equals(Constants.ringtoneHappy)) {
            id=2131623948;
        } else if(sound.equals(Constants.ringtoneJingle )){
            id=2131623950;
        }else if(sound.equals(Constants.ringtoneGuitar1 )){
            id=2131623951;
        }else if(sound.equals(Constants.ringtoneGuitar2 )){
            id=2131623952;
        }else if(sound.equals(Constants.ringtonePiano)){
            id=2131623953;
        }else if(sound.equals(Constants.ringtoneForAlice)){
            id=2131623954;
        }else if(sound.equals(Constants.ringtoneLittleStar)){
            id=2131623955;
        }else if(sound.equals(Constants.ringtoneOdeToJoy)){
            id=2131623956;
        }else if(sound.equals(Constants.ringtoneAlarmSound)){
            id=2131623957;
        }else if(sound.equals(Constants.ringtoneDrum1)){
            id=2131623938;
        }else if(sound.equals(Constants.ringtoneStrings1)){
            id=2131623939;
        }else if(sound.equals(Constants.ringtoneStrings2)){
            id=2131623940;
        }else if(sound.equals(Constants.ringtoneDontLeaveMe)){
            id=2131623941;
        }else if(sound.equals(Constants.ringtoneImHere)){
            id=2131623942;
        }else if(sound.equals(Constants.ringtoneImHome)){
            id=2131623943;
        }else if(sound.equals(Constants.ringtoneDing)){
            id=2131623944;
        }else if(sound.equals(Constants.ringtoneSingalLight)){
            id=2131623945;
        }else if(sound.equals(Constants.modeAntiThief)){
            id=2131623946;
        }else if(sound.equals(Constants.modeEAlarm)){
            id=2131623947;
        }else if(sound.equals(Constants.modeRadar)){
            id=2131623949;
        }else if(sound.equals(Constants.modeMute)){
            id=Constants.invalidValue;
        }
        return id;
    }

    public static void showPermissionDialog(Context ctx, String[] permissions, String sub) {
        List<String> all=new ArrayList<>();
        for (String e1 : permissions) {
            switch (e1) {
                case "android.permission.READ_PHONE_STATE":
                    if(!all.contains(ctx.getString(2131689646))){
                        all.add(ctx.getString(2131689646));
                    }
                    break;
                case "android.permission.BLUETOOTH_ADMIN":
                case "android.permission.BLUETOOTH":
                    if(!all.contains(ctx.getString(2131689531))){
                        all.add(ctx.getString(2131689531));
                    }
                    break;
                case "android.permission.ACCESS_COARSE_LOCATION":
                case "android.permission.ACCESS_FINE_LOCATION":
                    if(!all.contains(ctx.getString(2131689632))){
                        all.add(ctx.getString(2131689632));
                    }
                    break;
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    if(!all.contains(ctx.getString(2131689647))){
                        all.add(ctx.getString(2131689647));
                    }
                    break;
                case "android.permission.CAMERA":
                    if(!all.contains(ctx.getString(2131689535))){
                        all.add(ctx.getString(2131689535));
                    }
                    break;
                case "android.permission.RECORD_AUDIO":
                    if(!all.contains(ctx.getString(2131689651))){
                        all.add(ctx.getString(2131689651));
                    }
                    break;
            }
        }
        String tips="";
        for(String s1: all){
            if(!tips.equals("")){
                tips+="\n"+s1;
            }else{
                tips+=s1;
            }
        }

        if(dialog != null){
            dialog.dismiss();
        }

        dialog = new InfoDialog(ctx, new InfoDialog.InfoListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public void onConfirm(boolean state) {
                PermissionRequester.handleDialogConfirm();
            }

            @Override
            public void onCancel() {

            }
        }, 2131755368);
        dialog.setIconResource(2131165388);
        dialog.setTexts(ctx.getString(2131689640),tips+"\n\n"+sub);
        int wi = getDialogWidth(ctx);
        dialog.setDialogWidth(wi);
        dialog.hideCancelButton();
        dialog.show();
    }

    private static String readSimOperator(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator=null;
        try{
            simOperator = telephonyManager.getSimOperator();
        }catch (Exception ignored){}
        return simOperator;
    }

    public static boolean isChinaMobileSim(Context ctx) {
        String r="";
        boolean flag = false;
        r=readSimOperator(ctx);

        if((!isBlank(r)) && r.startsWith("460")){
            flag = true;
        }
        return flag;
    }

    private static boolean isBlank(String s) {
        if (null == s) return true;

        return s.equals("") || s.toLowerCase(Locale.US).contains("null");
    }

    /**
     * Scales the bitmap to the given width and height.
     */
    public static Bitmap scaleBitmap(Bitmap s, int w, int h) {
        int bw = s.getWidth();
        int bh = s.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale((float)w / bw, (float)h / bh);
        Bitmap readBitmap= Bitmap.createBitmap(s, 0, 0, bw, bh, matrix, true);
        return readBitmap;
    }

    /**
     * return device screen width
     * @return width in pixel
     */
    public static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        return sw;
    }

    /**
     * return device screen height
     * @return height in pixel
     */
    public static int getScreenHeight(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

}
