/*
 * A full-screen photo screen built on the legacy android.hardware.Camera API. onCreate requests
 * permissions, builds the views and picks the back camera, and surfaceCreated then opens it: it
 * sets orientation, sizes and centres the preview, attaches the surface, starts the preview and
 * focuses. A shot can start from the capture button or from matching beacon data in onBeaconData,
 * which clicks the photo button. Either path runs takePicture, then an autofocus callback, then
 * pictureCallback, which decodes, rotates and saves the JPEG through saveBitmap. The camera field
 * is the one shared device handle: it is null when closed, and releaseCamera must run before
 * openCamera reopens it.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import R.AppUtils;
import R.SoundPlayer;

import permission.PermissionRequester;

import model.Constants;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class Activity_takePhoto extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {
    Context context = Activity_takePhoto.this;

    /**
     * The single open camera, or null when none is open. openCamera assigns it and releaseCamera
     * clears it, and the flash, layout and capture code all act on it.
     */
    Camera camera = null;
    // 当前摄像头的ID。
    int cameraId = 1;

    /**
     * Degrees passed to setDisplayOrientation in adjustDisplayOrientation. openCamera later
     * overrides the display orientation from the screen configuration.
     */
    int rotation = 90;

    SurfaceHolder surfaceHolder;
    SurfaceView surfaceView;

    RelativeLayout backLayout;
    RelativeLayout switchLayout;
    RelativeLayout flashLayout;

    ImageView flashButton;
    ImageView previewIcon;

    String beaconId;
    String tagName;

    /**
     * Passed with the permission list to PermissionRequester.request in onCreate.
     */
    final int requestCode = 100;
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    Camera.Parameters parameters = null;

    Button captureButton;
    ImageView photoButton;

    /**
     * 切换摄像头
     */
    void switchCamera() {
        // The pre-increment assigns before the comparison, so the id cycles through the cameras.
        // With 2 cameras, id 1 becomes 2, which is not below 2, so it wraps to 0; id 0 becomes 1.
        cameraId = ++cameraId < Camera.getNumberOfCameras() ? cameraId : 0;

        // The current device is released before the next one is opened, so only one Camera is held
        // at a time.
        releaseCamera();
        openCamera();

        // The null check comes first because isFlashModeSupported calls getParameters on its
        // argument. The flash control is hidden when opening failed or the new camera lacks
        // FLASH_MODE_ON.
        if (camera == null || !isFlashModeSupported(camera, Camera.Parameters.FLASH_MODE_ON)) {
            flashLayout.setVisibility(View.INVISIBLE);
        } else {
            flashLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 退出摄像头拍摄
     */
    void exitCamera() {
        releaseCamera();
        finish();
    }

    /**
     * 查找后置摄像头
     */
    int findBackCameraId() {
        // Returns the index of the first back-facing camera, or -1 if there is none.
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {  // 后置
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Runs from onCreate and again from surfaceCreated, so the view lookups and listener setup
     * happen twice.
     */
    void initViews() {
        backLayout = findViewById(R.id.rl_takephoto_title_back);
        backLayout.setOnClickListener(this);

        flashLayout = findViewById(R.id.rl_preview_flash);
        flashLayout.setOnClickListener(this);
        flashButton = findViewById(R.id.button_preview_flash);

        switchLayout = findViewById(R.id.rl_preview_camera_switch);
        switchLayout.setOnClickListener(this);

        switchLayout.setVisibility(View.VISIBLE);

        previewIcon = findViewById(R.id.preview_icon);

        surfaceView = findViewById(R.id.sv_take_photo);
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(this);
        surfaceHolder.setKeepScreenOn(true);
        // Push-buffer surfaces were required for camera preview on old API levels; newer platforms
        // ignore this type.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        captureButton = findViewById(R.id.bt_capture);
        captureButton.setBackgroundResource(R.mipmap.ic_capture_light);
        captureButton.setOnClickListener(this);

        photoButton = findViewById(R.id.ib_open_photo);
        photoButton.setImageResource(R.mipmap.ic_photo);
        photoButton.setOnClickListener(this);

        // The gallery label is hidden here, and photoButton is hidden in onCreate. Capture is
        // therefore reached through captureButton or a programmatic click.
        View galleryText = findViewById(R.id.tv_take_photo_gallery);
        galleryText.setVisibility(View.INVISIBLE);
    }

    /**
     * 切换闪光灯
     *
     * 需要摄像头已打开才有效
     *
     * @param mode 可使用Camera.Parameters.FLASH_MODE_xxx常量
     */
    boolean setFlashMode(Camera cam, String mode) {
        // Returns true only when parameters were actually applied. It returns false when no camera
        // is open, when the device reports no flash modes (a null list), or when the mode is not
        // in that list.
        if (camera == null){
            return false;
        }

        Camera.Parameters cameraParameters = camera.getParameters();
        List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
        if (supportedFlashModes == null){
            return false;
        }
        if (supportedFlashModes.contains(mode)) {
            cameraParameters.setFlashMode(mode);
            camera.setParameters(cameraParameters);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测闪光灯模式是否可用
     *
     * @param mode 可使用Camera.Parameters.FLASH_MODE_xxx常量
     */
    boolean isFlashModeSupported(Camera cam, String mode) {
        // A null supported-mode list counts as unsupported. cam must not be null.
        boolean supported = false;
        Camera.Parameters cameraParameters = cam.getParameters();
        List<String> supportedFlashModes = cameraParameters.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.contains(mode)) {
            supported = true;
        }
        return supported;
    }

    /**
     * 设置预览显示方向
     */
    void adjustDisplayOrientation() {
        // Both facing branches set 90, so the result is 90 for either camera type.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = 90;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            rotation = 90;
        }
        camera.setDisplayOrientation(rotation);
    }

    /**
     * 布局预览视图
     */
    void layoutPreview() {
        // Takes the first size in the driver's supported list and applies it before the surface is
        // sized to match.
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = parameters.getSupportedPreviewSizes().get(0);
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        camera.setParameters(parameters);

        // 尝试布局surfaceView
        int temp = previewSize.height;
        previewSize.height = previewSize.width;
        previewSize.width = temp;

        int screenWidth = AppUtils.getScreenWidth(this);
        int screenHeight = AppUtils.getScreenHeight(this);
        // Example: a 1920x1080 preview is swapped to 1080x1920, giving a ratio of 0.5625. A
        // 1080x2340 screen has a ratio of about 0.4615. Since 0.5625 ≥ 0.4615, the layout is 1080
        // wide and 1080/0.5625 = 1920 tall.
        double x = previewSize.width;
        double y = previewSize.height;
        double previewRatio = x / y;
        x = screenWidth;
        y = screenHeight;
        double screenRatio = x / y;
        final int layoutWidth;
        final int layoutHeight;
        if (previewRatio >= screenRatio){
            layoutWidth = screenWidth;
            layoutHeight = (int)(screenWidth / previewRatio);
        }else if (previewRatio < screenRatio){
            layoutHeight = screenHeight;
            layoutWidth = (int)(screenHeight * previewRatio);
        }else {
            layoutHeight = 0;
            layoutWidth = 0;
        }

        // The layout is posted to the main thread one second later. The null check matters because
        // surfaceDestroyed sets surfaceView to null.
        Handler handler = new Handler(Looper.getMainLooper());
        // 延迟一秒后居中布局预览视图
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surfaceView != null) {
                    // Centres the view. In the example above, top = (2340-1920)/2 = 210 and bottom
                    // = 210+1920 = 2130.
                    surfaceView.layout((screenWidth - layoutWidth) / 2,
                            (screenHeight - layoutHeight) / 2,
                            (screenWidth - layoutWidth) / 2 + layoutWidth,
                            (screenHeight - layoutHeight) / 2 + layoutHeight);
                }
            }
        }, 1000);
    }

    void selectBackCamera() {
        cameraId = findBackCameraId();
    }

    /**
     * Returns false if Camera.open throws, which leaves camera unchanged from before the call. It
     * also returns false if setPreviewDisplay fails, in which case the opened camera stays
     * assigned.
     */
    boolean openCamera() {
        try {
            camera = Camera.open(cameraId);
            // The system shutter sound is turned off here; pictureCallback plays its own sound
            // through SoundPlayer.
            camera.enableShutterSound(false);
        } catch (Exception e) {
            return false;
        }

        adjustDisplayOrientation();

        layoutPreview();

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Toast.makeText(context, "_camera.setPreviewDisplay(_surfaceHolder)  failed", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Overrides the rotation from adjustDisplayOrientation: 90 in portrait, 0 in landscape.
        int orientation = getResources().getConfiguration().orientation;
        // 竖屏
        if(orientation != Configuration.ORIENTATION_LANDSCAPE)
        {
            camera.setDisplayOrientation(90);
        }
        // 横屏
        else
        {
            camera.setDisplayOrientation(0);
        }

        // The preview has to be running before autoFocus is called. The null callback means the
        // focus result is ignored.
        camera.startPreview();

        // 打开即对焦
        camera.autoFocus(null);

        return true;
    }

    /**
     * Does nothing when no camera is open. Clearing the field makes the later null checks treat
     * the camera as closed.
     */
    void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    void takePicture() {
        // The flash mode follows the flash button's selected state just before the shot. The
        // boolean result is not used, so an unsupported mode leaves the earlier setting in place.
        if (flashButton.isSelected()){
            setFlashMode(camera, Camera.Parameters.FLASH_MODE_ON);
        }else {
            setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF);
        }

        // 先对焦再拍照
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // The picture is taken whether or not focus succeeded. The third argument is the
                // JPEG callback, so pictureCallback receives compressed bytes.
                camera.takePicture(null, null, pictureCallback);
                camera.cancelAutoFocus();
            }
        });
    }

    /**
     * Returns a new filtered bitmap and leaves the input untouched; callers recycle the source
     * themselves.
     */
    public Bitmap rotateBitmap(int angle, Bitmap bmp) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            SoundPlayer.playResource(R.raw.shutter_sound_2, false);

            // Preview is stopped here and restarted at the end of this method, right away.
            // Decoding and saving happen one second later on the main thread while the preview is
            // already running again.
            if (Activity_takePhoto.this.camera != null) {
                Activity_takePhoto.this.camera.stopPreview();
            }

            // 延迟一秒后处理并保存照片
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Bitmap b;

                    try {
                        b = BitmapFactory.decodeByteArray(data, 0, data.length);
                    } catch (Exception e) {
                        throw new NullPointerException();
                    }

                    Bitmap bitmap;
                    // 按摄像头旋转照片
                    if (cameraId == findBackCameraId()) {
                        Bitmap bitmap_rotate = rotateBitmap(90, b);
                        b.recycle();
                        bitmap = bitmap_rotate;
                    } else {
                        Bitmap bitmap_rotate = rotateBitmap(-90, b);
                        b.recycle();
                        bitmap = bitmap_rotate;
                    }

                    // The file name is the current time in milliseconds plus .jpg, so two saves
                    // within the same millisecond would share a name.
                    String name = System.currentTimeMillis() + ".jpg";

                    try {
                        // A false result is turned into an exception so a single catch shows the
                        // failure toast.
                        if (!saveBitmap(bitmap, name)) throw new IOException("photo not saved");

                        String text = getResources().getString(R.string.saved_file);
                        Toast.makeText(Activity_takePhoto.this, text, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(Activity_takePhoto.this, "Failed to save photo file.", Toast.LENGTH_LONG).show();
                    }
                }
            }, 1000);

            if (Activity_takePhoto.this.camera != null) {
                Activity_takePhoto.this.camera.startPreview();
            }
        }
    };

    /**
     * 保存拍下的照片
     */
    public boolean saveBitmap(final Bitmap b, String filename) {
        // The directory depends on the device brand string: DCIM/Camera/ for two brands and DCIM/
        // otherwise. It is used only on the file-based branch below.
        String path = "";
        //判断不同品牌手机存储地址
        String brand = Build.BRAND;
        if (brand.equalsIgnoreCase("xiaomi")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        } else if (brand.equalsIgnoreCase("Huawei")) {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/";
        } else {
            path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        // From Android Q onward the method returns the MediaStore result directly, so the
        // file-writing code below runs only on older versions.
        if (sdkVersion >= Build.VERSION_CODES.Q){
            return saveBitmapToMediaStore(filename, b);
        }else {
            Log.v("saveBitmap brand", "" + brand);
        }

        File file = new File(path + filename);
        // An existing file with the same name is deleted before it is rewritten.
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            //保存照片
            boolean isSuccess = b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            if (isSuccess) {
                fos.flush();
                fos.close();

                if (sdkVersion >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                    ContentResolver cr = getContentResolver();
                    cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    ContentResolver resolver = getContentResolver();
                    // Registers the written file with the gallery's image provider under the given
                    // title.
                    MediaStore.Images.Media.insertImage(resolver, file.getAbsolutePath(), filename, null);
                }
            } else {
                return false;
            }
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "FileNotFoundException:"+e.getMessage().toString());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            Log.e("IOException", "IOException:"+e.getMessage().toString());
            e.printStackTrace();
            return false;
        }catch (Exception e){
            Log.e("IOException", "IOException:"+e.getMessage().toString());
            e.printStackTrace();
            return false;
        }
        //通知系统更新图库
        String fileNamePath = path + filename;
        // Asks the media scanner to index the new file. This happens only after a successful
        // write, because every failure returns earlier.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileNamePath)));
        return true;
    }

    /**
     * Android 10 (API 29) 及以上通过MediaStore保存
     * @param filename      文件名
     * @param bitmap        原始文件
     * @return 是否已保存
     */
    public boolean saveBitmapToMediaStore(String filename, Bitmap bitmap) {

        // First inserts a MediaStore row to obtain a URI, then streams the JPEG into that URI. The
        // method returns the compress result, and returns false on a null URI, a null stream or
        // any exception.
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);

            // 保存至系统相册
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // RELATIVE_PATH places the image under the shared DCIM folder.
                values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/");
            } else {
                values.put(MediaStore.Images.ImageColumns.DATA, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
            }
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/JPEG");


            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                try (OutputStream fos = getContentResolver().openOutputStream(uri)) {
                    if (fos != null) {
                        boolean isSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                        return isSuccess;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rl_takephoto_title_back){
            exitCamera();
        }
        else if (view.getId() == R.id.ib_open_photo || view.getId() == R.id.bt_capture){
            // takePicture returns as soon as the focus request is issued, so the button is
            // re-enabled before the photo arrives. Exceptions thrown synchronously, for example
            // when no camera is open, become a toast.
            photoButton.setEnabled(false);

            try {
                takePicture();
            }catch (Exception e){
                Toast.makeText(context, "Failed to take photo.", Toast.LENGTH_SHORT).show();
            }

            photoButton.setEnabled(true);
        }
        else if (view.getId() == R.id.rl_preview_camera_switch){
            switchCamera();
        }
        else if (view.getId() == R.id.rl_preview_flash){
            // The icon and selected state change only when setFlashMode reports success.
            // layoutPreview then runs again and needs an open camera.
            if (flashButton.isSelected()) {
                if (setFlashMode(camera, Camera.Parameters.FLASH_MODE_OFF)) {
                    flashButton.setSelected(false);
                    flashButton.setImageResource(R.mipmap.ic_takephoto_preview_flash_off);
                }
            } else {
                if (setFlashMode(camera, Camera.Parameters.FLASH_MODE_ON)) {
                    flashButton.setSelected(true);
                    flashButton.setImageResource(R.mipmap.ic_takephoto_preview_flash_on);
                }
            }
            layoutPreview();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature must run before setContentView for the no-title feature to take
        // effect.
        PermissionRequester.request(permissions, requestCode);

        // 设置全屏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // When the intent extras are missing, both values default to the literal "LOVE". beaconId
        // is compared against incoming beacon MAC addresses.
        if (getIntent().hasExtra(Constants.keyDevicesMac)){
            beaconId = getIntent().getStringExtra(Constants.keyDevicesMac);
        }else {
            beaconId = "LOVE";
        }

        if (getIntent().hasExtra(Constants.keyDevicesName)){
            tagName = getIntent().getStringExtra(Constants.keyDevicesName);
        }else {
            tagName = "LOVE";
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//添加 flag 保持亮屏

        // Locks the orientation so the screen does not rotate with the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.activity_take_photo);

        initViews();

        // The button is hidden but can still be clicked programmatically from onBeaconData.
        photoButton.setVisibility(View.INVISIBLE);

        // Only sets cameraId here; opening waits for surfaceCreated because the preview needs a
        // surface.
        selectBackCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Stores the live holder and opens the camera now that a drawing surface exists.
        this.surfaceHolder = surfaceHolder;

        initViews();

        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        this.surfaceHolder = surfaceHolder;

        // A null camera here means openCamera failed, so the screen shows a prompt and closes.
        if (camera == null){
            AppUtils.showToast(this, getResources().getString(R.string.prompt_failedtoopencamera));
            finish();
            return;
        }

        camera.getParameters();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Releases the device, and clears surfaceView so any pending delayed layout is skipped.
        releaseCamera();
        surfaceView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Service alerts are turned off while this screen is in the foreground and turned back on
        // in onPause.
        if (MainService.getInstance() != null) {
            MainService.getInstance().setAlertsEnabled(false);
        }
    }

    /**
     * Time of the last beacon-triggered shot, used for debouncing.
     */
    long lastTriggerTime = 0;

    @Override
    public void onBeaconData(final String mac, byte[] data, String alertString){
        super.onBeaconData(mac, data, alertString);

        // Events are ignored unless the MAC matches beaconId, compared without regard to case.
        if (!mac.equalsIgnoreCase(beaconId)){
            return;
        }

        // An event passes if alertString is exactly "Alert=True" or if its first two bytes match
        // one of two fixed patterns. When alertString is anything else, data must hold at least
        // two bytes.
        if (!alertString.equals("Alert=True")) {
            if (!((data[0] == 0x1E && data[1] == 0x01) || (data[0] == 0x1E && data[1] == 0x02))) {
                return;
            }
        }

        // Shots are at least 500 ms apart. Events at 0, 300 and 600 ms trigger at 0 and 600,
        // because the timestamp updates only when a shot fires.
        if (System.currentTimeMillis() - lastTriggerTime > 500){
            photoButton.performClick();
            lastTriggerTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (MainService.getInstance() != null) {
            MainService.getInstance().setAlertsEnabled(true);
        }
    }
}
