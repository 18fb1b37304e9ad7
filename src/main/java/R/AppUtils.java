/*
 * Static helpers shared across the app for toasts, info dialogs, screen measurements, per-device
 * photo and storage paths, sound resource lookup, the permission-explanation dialog and a SIM
 * operator check. The dialog helpers size their dialogs through getDialogWidth, and loadCropPhoto
 * finds its photos under the directory returned by getStorageDir. The permission dialog is kept in
 * a static field, so a new one dismisses the one still showing. The SoundPlayer playback helpers
 * map a sound name to a resource through getSoundResId.
 */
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

import cn.dalbenor.ala.R;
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
        // The message is passed to makeText and then set again with setText before the toast is
        // shown.
        Toast toast=Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setText(msg);
        toast.show();
    }

    /**
     * Holds the most recent permission dialog only, so showPermissionDialog can dismiss it before
     * opening the next.
     */
    static InfoDialog dialog;

    /**
     * Shows a one-button info dialog, 7/8 of the screen wide, that closes on a touch outside it;
     * each call creates a new dialog that is not kept.
     */
    public static void showDialog(Context context,String title,String desc,int icon){
        InfoDialog dialog = new InfoDialog(context, R.style.InfoDialog);
        dialog.setTexts(title, desc);
        dialog.setIconResource(icon);
        dialog.setDialogWidth(getDialogWidth(context));

        dialog.setCanceledOnTouchOutside(true);
        dialog.hideCancelButton();
        dialog.show();
    }

    /**
     * Integer arithmetic truncates: on a 1080-pixel-wide screen, 1080 * 7 = 7560, and 7560 / 8
     * gives 945 pixels.
     */
    public static int getDialogWidth(Context context) {
        int ret;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        ret = sw * 7 / 8;
        return ret;
    }

    /**
     * Renames a file within dir only when the names differ, the source exists and the target does
     * not, so an existing target is never overwritten; renameTo's result is not checked.
     */
    public static void renameFile(String dir,String from, String to) {
        if (!from.equals(to)) {
            File fromFile = new File(dir + "/" + from);
            File toFile = new File(dir + "/" + to);
            if (fromFile.exists()) {
                if(toFile.exists()){
                    System.out.println(to+"");
                }else{
                    fromFile.renameTo(toFile);
                }
            }
        } else {
            System.out.println("");
        }
    }

    /**
     * True when dt2 is at or after dt1 to the millisecond; a null argument throws inside the try
     * and the method returns false.
     */
    public static boolean isOnOrAfter(Date dt1,Date dt2){
        boolean r=false;
        try{
            if(dt2.getTime() >= dt1.getTime() && dt2.getTime() >= dt1.getTime()){
                r=true;
            }
        }catch(Exception ignored){}
        return r;
    }

    /**
     * Returns the saved photo for a device, keyed by tMac, or a bundled placeholder when no photo
     * file exists.
     */
    public static Bitmap loadCropPhoto(Context context, String tMac){
        Bitmap bitmap=null;
        // For tMac "AA" the file is <CropPhoto storage dir>/AA.jpg, and getStorageDir creates that
        // directory if it is missing.
        String path = AppUtils.getStorageDir(context,"CropPhoto")+"/"+tMac+".jpg";
        File f = new File(path);
        if(f.exists()){
            try {
                // A file that exists but fails to load leaves bitmap null; the placeholder is used
                // only when the file is absent.
                bitmap=PhotoUtils.loadBitmap(Uri.fromFile(f),context);
            } catch (Exception ignored) {
            }
        }else{
            BeaconDevice b=BeaconBridge.getBeacon(tMac);
            Resources resources=context.getResources();
            int id=R.drawable.tag_photo_default;
            // The beacon placeholder is used only for a known device whose battery level still
            // equals the beacon default value; an unknown tMac gets the generic placeholder.
            if(b!=null && b.getBatteryLevel()==beacon.Constants.defaultValue){
                id=R.drawable.tag_photo_beacon;
            }
            bitmap=BitmapFactory.decodeResource(resources, id);
        }
        return bitmap;
    }

    /**
     * Prefers the app's external files subdirectory named sub and falls back to the internal files
     * directory, which does not use sub.
     */
    public static String getStorageDir(Context context,String sub) {
        String path=context.getFilesDir().getAbsolutePath();
        // External storage is tried when media is mounted or is not removable, and a null result
        // from getExternalFilesDir keeps the internal path.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File f= context.getExternalFilesDir(sub);
            if (f != null) {
                path=f.getAbsolutePath();
            }
        }
        File f=new File(path);
        // Whichever path was chosen is created if missing, so callers can write into it straight
        // away; the mkdirs result is not checked.
        if(!f.exists()){
            f.mkdirs();
        }
        return path;
    }

    // Maps a ringtone or mode name to the sound resource id that is played for it.
    public static int getSoundResId(String sound) {
        // Unmatched names fall back to the happy ringtone; a null name throws NullPointerException
        // on the first equals call.
        int id=R.raw.happy;
        if (sound.equals(Constants.ringtoneHappy)) {
            id=R.raw.happy;
        } else if(sound.equals(Constants.ringtoneJingle )){
            id=R.raw.jingle;
        }else if(sound.equals(Constants.ringtoneGuitar1 )){
            id=R.raw.guitar_1;
        }else if(sound.equals(Constants.ringtoneGuitar2 )){
            id=R.raw.guitar_2;
        }else if(sound.equals(Constants.ringtonePiano)){
            id=R.raw.piano;
        }else if(sound.equals(Constants.ringtoneForAlice)){
            id=R.raw.for_alice;
        }else if(sound.equals(Constants.ringtoneLittleStar)){
            id=R.raw.little_star;
        }else if(sound.equals(Constants.ringtoneOdeToJoy)){
            id=R.raw.ode_to_joy;
        }else if(sound.equals(Constants.ringtoneAlarmSound)){
            id=R.raw.alarm_sound;
        }else if(sound.equals(Constants.ringtoneDrum1)){
            id=R.raw.drum_1;
        }else if(sound.equals(Constants.ringtoneStrings1)){
            id=R.raw.strings_1;
        }else if(sound.equals(Constants.ringtoneStrings2)){
            id=R.raw.strings_2;
        }else if(sound.equals(Constants.ringtoneDontLeaveMe)){
            id=R.raw.dont_leave_me;
        }else if(sound.equals(Constants.ringtoneImHere)){
            id=R.raw.im_here;
        }else if(sound.equals(Constants.ringtoneImHome)){
            id=R.raw.im_home;
        }else if(sound.equals(Constants.ringtoneDing)){
            id=R.raw.ding;
        }else if(sound.equals(Constants.ringtoneSingalLight)){
            id=R.raw.signal_light;
        }else if(sound.equals(Constants.modeAntiThief)){
            id=R.raw.anti_thief;
        }else if(sound.equals(Constants.modeEAlarm)){
            id=R.raw.e_alarm;
        }else if(sound.equals(Constants.modeRadar)){
            id=R.raw.radar;
        }else if(sound.equals(Constants.modeMute)){
            // Mute returns Constants.invalidValue in place of a raw resource id, so callers get no
            // real sound resource for it.
            id=Constants.invalidValue;
        }
        return id;
    }

    /**
     * Maps requested permission names to readable labels, lists each label once and shows them
     * above the sub text in a warning dialog.
     */
    public static void showPermissionDialog(Context ctx, String[] permissions, String sub) {
        List<String> all=new ArrayList<>();
        // Related permissions share one label, so BLUETOOTH plus BLUETOOTH_ADMIN plus CAMERA
        // yields two lines, bluetooth then camera; names not listed below add nothing.
        for (String e1 : permissions) {
            switch (e1) {
                case "android.permission.READ_PHONE_STATE":
                    if(!all.contains(ctx.getString(R.string.permission_phone))){
                        all.add(ctx.getString(R.string.permission_phone));
                    }
                    break;
                case "android.permission.BLUETOOTH_ADMIN":
                case "android.permission.BLUETOOTH":
                    if(!all.contains(ctx.getString(R.string.permission_bluetooth))){
                        all.add(ctx.getString(R.string.permission_bluetooth));
                    }
                    break;
                case "android.permission.ACCESS_COARSE_LOCATION":
                case "android.permission.ACCESS_FINE_LOCATION":
                    if(!all.contains(ctx.getString(R.string.permission_location))){
                        all.add(ctx.getString(R.string.permission_location));
                    }
                    break;
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    if(!all.contains(ctx.getString(R.string.permission_storage))){
                        all.add(ctx.getString(R.string.permission_storage));
                    }
                    break;
                case "android.permission.CAMERA":
                    if(!all.contains(ctx.getString(R.string.permission_camera))){
                        all.add(ctx.getString(R.string.permission_camera));
                    }
                    break;
                case "android.permission.RECORD_AUDIO":
                    if(!all.contains(ctx.getString(R.string.permission_microphone))){
                        all.add(ctx.getString(R.string.permission_microphone));
                    }
                    break;
            }
        }
        String tips="";
        // Joins the labels with newlines, with none before the first; an empty list leaves tips
        // empty.
        for(String s1: all){
            if(!tips.equals("")){
                tips+="\n"+s1;
            }else{
                tips+=s1;
            }
        }

        // Dismissing the previous dialog keeps at most one permission dialog on screen.
        if(dialog != null){
            dialog.dismiss();
        }

        dialog = new InfoDialog(ctx, new InfoDialog.InfoListener() {
            @Override
            public void onDismissed() {
            }

            @Override
            public void onConfirm(boolean state) {
                // Confirming hands control back to PermissionRequester; dismissal and cancel do
                // nothing.
                PermissionRequester.handleDialogConfirm();
            }

            @Override
            public void onCancel() {

            }
        }, R.style.InfoDialog);
        dialog.setIconResource(R.drawable.ic_warning);
        dialog.setTexts(ctx.getString(R.string.permission_dialog_title),tips+"\n\n"+sub);
        dialog.setDialogWidth(getDialogWidth(ctx));
        dialog.hideCancelButton();
        dialog.show();
    }

    /**
     * Any exception from the telephony call is swallowed and yields null.
     */
    private static String readSimOperator(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator=null;
        try{
            simOperator = telephonyManager.getSimOperator();
        }catch (Exception ignored){}
        return simOperator;
    }

    public static boolean isChineseSim(Context ctx) {
        String r="";
        boolean flag = false;
        r=readSimOperator(ctx);

        // True only when an operator code is present and starts with "460"; a null, empty or
        // "null"-containing value gives false.
        if((!isBlank(r)) && r.startsWith("460")){
            flag = true;
        }
        return flag;
    }

    /**
     * Counts as blank a null, an empty string, or any text containing "null" in any letter case.
     */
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
        // Separate factors per axis, so the aspect ratio is not kept: 200x100 scaled to 100x100
        // uses 0.5 horizontally and 1.0 vertically.
        matrix.postScale((float)w / bw, (float)h / bh);
        // Filtering is turned on for smoother scaling.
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
