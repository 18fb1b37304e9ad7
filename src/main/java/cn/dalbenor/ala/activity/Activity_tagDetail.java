/*
 * Shows one beacon tag, chosen by the MAC in the launching intent, with its name, photo, battery,
 * connection state, signal strength, estimated distance, connected time and a map of phone and tag
 * positions. Beacon callbacks and phone-location callbacks refresh single views. Two timers,
 * started in onResume and stopped in onPause, onDestroy or before opening records or settings,
 * also refresh them from background threads by posting to the main thread. Renaming goes through a
 * dialog that either saves locally or sends a byte packet to the tag and finishes when
 * onBeaconData gets the reply. Changing the photo runs a permission check, then camera or album,
 * then crop; request codes link onRequestPermissionsResult and onActivityResult, and the files are
 * named after the MAC.
 */
package cn.dalbenor.ala.activity;

import cn.dalbenor.ala.OnPhoneLocationChangedEventListener;

import base.BaseActivity;

import R.AppUtils;
import R.DisplayUtil;
import util.PhotoUtils;
import R.PrefsHelper;
import R.SettingLookup;

import event.BeaconEventAdapter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import app.ByteUtils;
import app.dialog.InputDialog;
import app.dialog.PhotoPickDialog;
import app.location.LocationTracker;
import app.storage.LostDao;
import app.storage.TagDao;

import beacon.BeaconBridge;
import beacon.BeaconDevice;
import beacon.ConnectionState;
import beacon.ScanEvent;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import permission.PermissionRequester;
import helper.TextValidator;

import model.Constants;
import model.LostRecord;
import model.TagInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself with the location tracker's listener list in onCreate and removes itself in
 * onDestroy, so onPhoneLocationChanged only runs while the activity exists.
 */
public class Activity_tagDetail extends BaseActivity implements View.OnClickListener, OnBeaconEventHandler, OnPhoneLocationChangedEventListener {

    final static private String Tag = "AppLog";

    /**
     * Alias of the activity, used by the anonymous dialog, listener and timer classes for toasts
     * and dialogs.
     */
    Context context = this;

    /**
     * Key for every BeaconBridge, TagDao, LostDao and SettingLookup lookup here, and the base name
     * of the temporary and cropped photo files.
     */
    String deviceMac;
    /**
     * During a rename this holds the new name before the tag confirms it; the failure paths
     * restore it from nameText, which still shows the old name.
     */
    String deviceName;
    RelativeLayout mapLayout;
    GoogleMap googleMap;
    TextView alertText;
    TextView addressText;
    TextView durationText;
    /**
     * Null whenever the timer is stopped; a cancelled Timer cannot be rescheduled, so the start
     * methods create a fresh one.
     */
    Timer durationTimer;
    TextView distanceText;
    Timer rssiTimer;
    ImageView connectionIcon;
    ImageView batteryIcon;
    TextView batteryText;
    ImageView photoView;
    TextView nameText;
    InputDialog inputDialog;
    /**
     * Only the bitmap loaded in onCreate; it is recycled in onDestroy.
     */
    Bitmap photoBitmap;
    ImageView signalIcon;

    /**
     * Built while the activity is created, so it posts to the main thread; it carries only the
     * alert auto-off, and onDestroy clears it.
     */
    Handler handler = new Handler();
    /**
     * Switches the alert off on its own 12 seconds after the alert button turns it on, unless the
     * user switches it off first and removes this callback.
     */
    Runnable alertOffRunnable = new Runnable() {
        @Override
        public void run() {
            BeaconBridge.sendText(deviceMac, "Alert=False");
            alertText.setText(getString(R.string.tag_list_button_alert));
            alertOn = false;
        }
    };
    /**
     * Tracks the last alert command sent from this screen, not a state read back from the tag.
     */
    boolean alertOn = false;

    BeaconEventAdapter eventAdapter = new BeaconEventAdapter() {
    };

    /**
     * Dismisses any earlier dialog first so only one is open; the dialog is not cancelable, so
     * only a submit path below closes it.
     */
    private void showInputDialog() {
        if (inputDialog != null) {
            inputDialog.dismiss();
            inputDialog = null;
        }
        inputDialog = new InputDialog(this, R.style.CustomDialogStyleNormal, deviceName, new InputDialog.InputListener() {

            @Override
            public void onSubmit(String input) {
                // A blank or whitespace-only entry shows a toast and leaves the dialog open.
                if (input.trim().equals("")) {
                    AppUtils.showToast(context, getString(R.string.tag_list_name_empty));
                    return;
                }

                TagInfo tag = TagDao.findByMac(deviceMac);
                if (tag == null) {
                    AppUtils.showToast(context, getString(R.string.no_scanned_device));
                }

                if (deviceName.equals(input.trim())) {
                    inputDialog.dismiss();
                }
                // The new name is kept before any save; each failure branch resets it from the
                // label.
                deviceName = input.trim();
                BeaconDevice beacon = BeaconBridge.getBeacon(deviceMac);
                // A missing beacon gives an empty firmware name, which falls through to the
                // unknown-firmware branch.
                String firmware = beacon != null ? beacon.getName() : "";
                // For this firmware the name is stored only in the local tag record and label;
                // nothing is sent to the tag.
                if (firmware.equals("JW-ALARM")) {
                    if (tag != null) {
                        tag.name = deviceName;
                        TagDao.update(tag);
                    }
                    nameText.setText(deviceName);
                    inputDialog.dismiss();
                } else if (firmware.equals("Dalbenor Alarm 2.0.6")) {
                    if (!TextValidator.isEnglish(deviceName)) {
                        AppUtils.showToast(getApplicationContext(), "Only English name is supported.");
                        deviceName = nameText.getText().toString();
                    } else {
                        // Packet layout: header byte 0x20, one length byte, then one byte per
                        // character from ByteUtils.charToByte; for example "Key" gives five bytes,
                        // 0x20, 3, then the bytes for K, e and y.
                        byte data[] = new byte[deviceName.length() + 2];
                        data[0] = 0x20;
                        data[1] = ByteUtils.integerToByte(deviceName.length());
                        for (int i = 0; i < deviceName.length(); i++)
                            data[i + 2] = ByteUtils.charToByte(deviceName.charAt(i));
                        BeaconBridge.sendBytes(deviceMac, data);
                        // The dialog stays open with this title until onBeaconData reads a success
                        // reply and dismisses it.
                        inputDialog.setTitle("Saving name...");
                    }
                } else {
                    AppUtils.showToast(Activity_tagDetail.this, "Unknown device firmware version.");
                    deviceName = nameText.getText().toString();
                }
            }
        });
        inputDialog.setDialogWidth(this);
        inputDialog.setCancelable(false);
        inputDialog.show();

    }

    private void prepareCameraUri() {
        cameraUri = Uri.fromFile(tempPhotoFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(this,
                    "cn.dalbenor.ala.fileprovider", tempPhotoFile);
        }
    }

    /**
     * If any storage permission is missing, the request uses code 0x10 and
     * onRequestPermissionsResult opens the album once it is granted; the picked image returns to
     * onActivityResult under 499970.
     */
    private void openAlbum() {
        String permissions[] = Constants.storagePermissions;
        List<String> missed = PermissionRequester.findMissing(permissions);
        if (missed.size() > 0) {
            PermissionRequester.request(permissions, 0x10);
        } else {
            PhotoUtils.pickFromAlbum(this, 499970);
        }
    }

    /**
     * Requests camera and storage permissions together under code 0x11; onRequestPermissionsResult
     * calls startCamera when the first result is granted.
     */
    private void openCamera() {
        String permissions[] = {Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        List<String> missed = PermissionRequester.findMissing(permissions);
        if (missed.size() > 0) {
            PermissionRequester.request(permissions, 0x11);
        } else {
            startCamera();
        }
    }

    PhotoPickDialog photoPickDialog;

    private void showPhotoPicker() {
        if (photoPickDialog != null) {
            photoPickDialog.dismiss();
            photoPickDialog = null;
        }

        photoPickDialog = new PhotoPickDialog(context, new PhotoPickDialog.PhotoChoiceListener() {
            @Override
            public void onSourceSelected(PhotoPickDialog.PickSource source) {
                // Each choice closes the picker after starting its action; CANCEL only closes it.
                switch (source) {
                    case CAMERA:
                        openCamera();
                        photoPickDialog.dismiss();
                        break;
                    case ALBUM:
                        openAlbum();
                        photoPickDialog.dismiss();
                        break;
                    case CANCEL:
                        photoPickDialog.dismiss();
                        break;
                }
            }
        }, R.style.CustomDialogStyleNormal);
        photoPickDialog.show();
        photoPickDialog.setDialogWidth(AppUtils.getScreenWidth(context));
    }

    /**
     * Exceptions from building the URI or launching the camera are caught with no message, and the
     * screen stays as it was.
     */
    private void startCamera() {
        try {
            prepareCameraUri();
            // The captured photo is written to the temporary file, and onActivityResult handles
            // code 499969 by cropping it.
            PhotoUtils.takePhoto(this, cameraUri, 499969);
        } catch (Exception e) {
        }
    }

    /**
     * The address text is refreshed even before the map is ready; after that the map is cleared
     * and both markers are drawn again on each call.
     */
    void updateMapMarkers() {
        updateAddress();
        if (googleMap == null) return;

        googleMap.clear();

        // phone position
        LatLng phonePosition = new LatLng(MainService.latitude, MainService.longitude);
        // tag position: the phone's while connected, otherwise the latest lost record
        LatLng tagPosition = BeaconBridge.isConnected(deviceMac) ? phonePosition : null;
        // A disconnected tag is placed at its latest lost record; with no record only the phone
        // marker is drawn.
        if (tagPosition == null) {
            LostRecord latest = LostDao.findLatestByMac(deviceMac);
            if (latest != null) tagPosition = new LatLng(latest.latitude, latest.longitude);
        }

        if (tagPosition != null) {
            MarkerOptions marker = new MarkerOptions()
                    .position(tagPosition)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_loss_pin));
            googleMap.addMarker(marker);
        }

        MarkerOptions marker = new MarkerOptions()
                .position(phonePosition)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_pin));
        googleMap.addMarker(marker);

        // newLatLngBounds throws if the map view has not been laid out yet; the catch skips the
        // camera move and keeps the markers.
        try {
            // While connected the tag position is the phone's own LatLng, and equal points would
            // make zero-size bounds, so the camera centres on the phone at zoom 18.2 instead.
            if (tagPosition != null && !tagPosition.equals(phonePosition)) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(phonePosition);
                builder.include(tagPosition);

                LatLngBounds bounds = builder.build();
                // Seven dp in pixels times 14; for example, if dpToPx gives 14 px, the padding is
                // 196 px on each side.
                int padding = DisplayUtil.dpToPx(context, 7.0f) * 14;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(phonePosition));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(18.2f));
            }

        } catch (Exception empty) {

        }

    }

    /**
     * Called from every onResume; markers are drawn only after the map reports its tiles loaded,
     * and until then updateMapMarkers returns early after the address.
     */
    void setupMap() {
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        fm.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                googleMap = map;

                googleMap.getUiSettings().setCompassEnabled(false);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                // Scrolling is disabled so the camera framing set by updateMapMarkers stays put,
                // while pinch zoom is still allowed.
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                // Returning null from both methods makes the map library use its default info
                // window.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        updateMapMarkers();
                    }
                });
            }
        });
    }

    void startTimers() {
        startRssiTimer();
        startDurationTimer();
    }

    /**
     * Ticks every second from the start. The text changes only while the tag is connected, so
     * after a disconnect it keeps its last value until stopDurationTimer resets it.
     */
    void startDurationTimer() {
        final long ms = 1000;
        if (durationTimer == null) durationTimer = new Timer();
        durationText.setText("00:00:00");

        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                BeaconDevice device = BeaconBridge.getBeacon(deviceMac);
                if (device != null && device.getState() == ConnectionState.Connected) {
                    // Example: 3,725,400 ms since the state change gives span 3725 s, so h = 1, m
                    // = 125 / 60 = 2 and s = 5, shown as "01:02:05".
                    long span = device.getTimeSinceStateChange() / 1000L;
                    long h = span / 3600L, m = (span % 3600L) / 60;
                    long s = span % 60L;
                    // TimerTask runs on the timer's own thread, and views may only be changed on
                    // the main thread, hence the post.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String dstr = String.format(
                                    Locale.US, "%02d:%02d:%02d",
                                    h, m, s);
                            durationText.setText(dstr);
                        }
                    });
                }
            }
        }, 0, ms);
    }

    /**
     * Refreshes signal and distance every 5 seconds, in addition to the immediate updates from
     * onBeaconRssiChanged.
     */
    void startRssiTimer() {
        final long ms = 5000;
        if (rssiTimer == null) rssiTimer = new Timer();

        rssiTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateSignalIcon();
                        updateDistance();
                    }
                });
            }
        }, 0, ms);
    }

    void stopTimers() {
        stopDurationTimer();
        stopRssiTimer();
    }

    /**
     * Cancel is permanent for a Timer, so the field is cleared and the next start builds a new
     * one.
     */
    void stopDurationTimer() {
        if (durationTimer != null) {
            durationTimer.cancel();
            durationTimer = null;
            durationText.setText("00:00:00");
        }
    }

    void stopRssiTimer() {
        if (rssiTimer != null) {
            rssiTimer.cancel();
            rssiTimer = null;
        }
    }

    /**
     * A missing device or a level of 0 or below shows "N/A"; otherwise, for example, 57 shows
     * "57%".
     */
    void updateBatteryText() {
        BeaconDevice device = BeaconBridge.getBeacon(deviceMac);
        if (device != null && device.batteryLevel > 0) {
            batteryText.setText(String.format(Locale.US, "%d%%", device.batteryLevel));
        } else
            batteryText.setText("N/A");
    }

    void updateConnectionIcon() {
        BeaconDevice beacon = BeaconBridge.getBeacon(deviceMac);
        boolean connected = beacon != null && beacon.getState() == ConnectionState.Connected;
        int resId = connected ? R.drawable.icon_connected : R.drawable.icon_disconnected;
        connectionIcon.setImageResource(resId);
    }

    void updateAddress() {
        addressText.setText(getString(R.string.tag_list_watcher) + MainService.phoneAddress);
    }

    /**
     * Passes a fixed transmit power of -60 and exponent 3.1 with the current RSSI to
     * BeaconBridge.estimateDistance; the colour is reset first so an earlier alert colour does not
     * carry over.
     */
    void updateDistance() {

        BeaconDevice beacon = BeaconBridge.getBeacon(deviceMac);
        if (beacon == null) return;

        int txPower = -60;
        float N = 3.1f;
        double distance = BeaconBridge.estimateDistance(txPower, N, beacon.getRssi());

        NumberFormat format = new DecimalFormat("#.#");
        distanceText.setTextColor(Color.parseColor("#20B2AA"));
        String text;
        // Estimates over 1000 show "N/A". Otherwise the value is shown with one decimal, for
        // example 2.46 as "2.5 m", in the alert colour when it exceeds this tag's distance
        // setting.
        if (distance > 1000) {
            text = "N/A";
        } else {
            text = format.format(distance) + " " + context.getResources().getString(R.string.positions_unit_m);
            if (distance > SettingLookup.getDistance(deviceMac)) {
                distanceText.setTextColor(Constants.colorAlert);
            }
        }
        distanceText.setText(text);

    }

    /**
     * -1 stands for no battery data and is passed on disconnect. Other values pick a 10-point band
     * starting at 5, for example 72 gives the 65_75 icon, and anything under 5 gives the lowest
     * icon.
     */
    void updateBatteryIcon(int power) {
        if (power == -1) {
            batteryIcon.setImageResource(R.drawable.icon_battery_none);
            batteryText.setText("N/A");
        }
        else if (power >= 95)
            batteryIcon.setImageResource(R.drawable.icon_95_100);
        else if (power >= 85)
            batteryIcon.setImageResource(R.drawable.icon_85_95);
        else if (power >= 75)
            batteryIcon.setImageResource(R.drawable.icon_75_85);
        else if (power >= 65)
            batteryIcon.setImageResource(R.drawable.icon_65_75);
        else if (power >= 55)
            batteryIcon.setImageResource(R.drawable.icon_55_65);
        else if (power >= 45)
            batteryIcon.setImageResource(R.drawable.icon_45_55);
        else if (power >= 35)
            batteryIcon.setImageResource(R.drawable.icon_35_45);
        else if (power >= 25)
            batteryIcon.setImageResource(R.drawable.icon_25_35);
        else if (power >= 15)
            batteryIcon.setImageResource(R.drawable.icon_15_25);
        else if (power >= 5)
            batteryIcon.setImageResource(R.drawable.icon_5_15);
        else
            batteryIcon.setImageResource(R.drawable.icon_less_5);
    }

    /**
     * Maps RSSI between -60 and -107 to a level index through BeaconBridge; any index outside 0 to
     * 5 keeps the level-0 icon.
     */
    void updateSignalIcon() {
        BeaconDevice beacon = BeaconBridge.getBeacon(deviceMac);
        if (beacon == null) return;

        int maxRssi = -60;
        float minRssi = -107f;
        int level = BeaconBridge.rssiToLevelIndex(maxRssi, minRssi, beacon.getRssi());

        int resId = R.drawable.icon_single_0;
        switch (level) {
            case 0:
                resId = R.drawable.icon_single_0;
                break;
            case 1:
                resId = R.drawable.icon_single_1;
                break;
            case 2:
                resId = R.drawable.icon_single_2;
                break;
            case 3:
                resId = R.drawable.icon_single_3;
                break;
            case 4:
                resId = R.drawable.icon_single_4;
                break;
            case 5:
                resId = R.drawable.icon_single_5;
                break;
        }

        signalIcon.setImageResource(resId);
    }

    /**
     * Reads the MAC and name from the intent, with a fixed fallback string when an extra is
     * missing. It then builds the per-MAC photo files, registers for location updates, binds views
     * and shows the current beacon state before any callback arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_detail);

        deviceMac = getIntent().hasExtra(Constants.keyDevicesMac) ?
                getIntent().getStringExtra(Constants.keyDevicesMac) : "LOVE";
        deviceName = getIntent().hasExtra(Constants.keyDevicesName) ?
                getIntent().getStringExtra(Constants.keyDevicesName) : "LOVE";

        String tf = AppUtils.getStorageDir(this, "TemporaryPhoto") + "/" + deviceMac + ".jpg";
        tempPhotoFile = new File(tf);

        String cf = AppUtils.getStorageDir(this, "CropPhoto") + "/" + deviceMac + ".jpg";
        cropPhotoFile = new File(cf);

        // add to location update activity list
        LocationTracker tracker = MainService.locationTracker;
        // The contains check keeps the activity from being added twice when the tracker list
        // already holds it.
        if (tracker != null && tracker.listeners != null
                && !tracker.listeners.contains(this)) {
            MainService.locationTracker.listeners.add(this);
        }

        distanceText = findViewById(R.id.distance);
        signalIcon = findViewById(R.id.signal);
        connectionIcon = findViewById(R.id.tag_list_am_connect);
        durationText = findViewById(R.id.duration);
        durationText.setText(String.format(Locale.US, "%02d:%02d:%02d", 0, 0, 0));
        batteryIcon = findViewById(R.id.battery);
        batteryText = findViewById(R.id.battery_px);
        updateBatteryText();

        photoView = findViewById(R.id.tag_detail_photo);
        // Shows the crop photo stored for this MAC; a later crop in onActivityResult replaces the
        // view's image but not this field.
        photoBitmap = AppUtils.loadCropPhoto(context, deviceMac);
        photoView.setImageBitmap(photoBitmap);
        photoView.setOnClickListener(this);

        nameText = findViewById(R.id.tag_detail_name);
        nameText.setText(deviceName);
        nameText.setOnClickListener(this);

        mapLayout = findViewById(R.id.tag_detail_map);
        alertText = findViewById(R.id.text_alert);
        addressText = findViewById(R.id.tag_detail_address);

        findViewById(R.id.button_alert).setOnClickListener(this);
        findViewById(R.id.button_select_picture).setOnClickListener(this);
        findViewById(R.id.button_info).setOnClickListener(this);
        findViewById(R.id.button_setting).setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);

        updateConnectionIcon();
        updateSignalIcon();
        updateDistance();

    }

    /**
     * Logs the new coordinates and redraws markers and address; onPostResume also calls it
     * directly.
     */
    @Override
    public void onPhoneLocationChanged() {
        Log.d(Tag, String.format(Locale.US, "lat=%f, lng=%f", MainService.latitude, MainService.longitude));
        updateMapMarkers();
    }

    /**
     * Only this tag's events change the view; a disconnect also switches the battery icon to none
     * and the text to "N/A".
     */
    @Override
    public void onBeaconConnectStatusChanged(String mac, ConnectionState oldState, ConnectionState newState) {
        super.onBeaconConnectStatusChanged(mac, oldState, newState);
        if (mac.equals(deviceMac)) updateConnectionIcon();
        if (newState.equals(ConnectionState.Disconnected) && mac.equals(deviceMac))
            updateBatteryIcon(-1);
    }

    @Override
    public void onBeaconData(String mac, byte[] data, String value) {
        super.onBeaconData(mac, data, value);
        // Events are dropped only when the sending MAC has no stored tag record.
        if (TagDao.findByMac(mac) == null) return;

        // A text beginning "Bat=" makes the label re-read the level from the BeaconDevice instead
        // of parsing the text.
        if (value.indexOf("Bat=") == 0) {
            updateBatteryText();
        }

        // Reply to the rename packet: header 0x21 and a result byte. 0 stores the name and closes
        // the dialog; 1 and 2 show a failure toast and restore the old name while the dialog stays
        // open; other values do nothing.
        if (data.length == 2 && data[0] == 0x21) {
            int result = data[1];
            if (result == 0) {
                Toast.makeText(getApplicationContext(), "New Name saved.", Toast.LENGTH_LONG).show();
                TagInfo dev = TagDao.findByMac(deviceMac);
                if (dev != null) {
                    dev.name = deviceName;
                    TagDao.update(dev);
                }
                nameText.setText(deviceName);
                inputDialog.dismiss();
            } else if (result == 1) {
                Toast.makeText(getApplicationContext(), "Failed, " +
                        "name can be not over 18 characters.", Toast.LENGTH_LONG).show();
                deviceName = nameText.getText().toString();
            } else if (result == 2) {
                Toast.makeText(getApplicationContext(), "Failed, new name invalid.", Toast.LENGTH_LONG).show();
                deviceName = nameText.getText().toString();
            }
        }
    }

    /**
     * Refreshes this tag's signal and distance at once instead of waiting for the 5-second timer.
     */
    @Override
    public void onBeaconRssiChanged(String mac, int lastRssi, int rssi) {
        super.onBeaconRssiChanged(mac, lastRssi, rssi);
        if (mac.equals(deviceMac)) {
            updateSignalIcon();
            updateDistance();
        }
    }

    @Override
    public void onBeaconScanEvent(ScanEvent event) {
        super.onBeaconScanEvent(event);
    }

    /**
     * Dispatches on view id; the alert button needs a known and connected beacon.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_alert) {

            BeaconDevice beacon = BeaconBridge.getBeacon(deviceMac);
            // An unknown beacon does nothing and a disconnected one only shows a toast.
            if (beacon == null) return;
            if (beacon.getState() != ConnectionState.Connected) {
                AppUtils.showToast(this, getString(R.string.tag_list_disconn));
                return;
            }

            if (alertOn) {
                BeaconBridge.sendText(deviceMac, "Alert=False");
                alertText.setText(getString(R.string.tag_list_button_alert));
                alertOn = false;
                handler.removeCallbacks(alertOffRunnable);
            } else {
                // Turning on sends both the text command and the two-byte packet 0x16, 0, then
                // schedules the auto-off 12,000 ms later.
                BeaconBridge.sendText(deviceMac, "Alert=True");
                byte data[] = new byte[2];
                data[0] = 0x16;
                data[1] = 0;
                BeaconBridge.sendBytes(deviceMac, data);
                alertText.setText(getString(R.string.alert_button_on));
                alertOn = true;
                handler.postDelayed(alertOffRunnable, 12 * 1000);
            }

        } else if (view.getId() == R.id.button_info) {

            // Timers stop before leaving; onResume starts them again on return.
            stopTimers();
            Intent intent = new Intent();
            intent.setClass(this, Activity_LocationRecords.class);
            intent.putExtra(Constants.keyDevicesMac, this.deviceMac);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } else if (view.getId() == R.id.button_select_picture) {

            Intent intent = new Intent();
            intent.setClass(this, Activity_takePhoto.class);
            intent.putExtra(Constants.keyDevicesMac, this.deviceMac);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);

        } else if (view.getId() == R.id.tag_detail_photo) {
            showPhotoPicker();
        } else if (view.getId() == R.id.button_back) {
            this.finish();
        } else if (view.getId() == R.id.button_setting) {
            stopTimers();
            Intent intent = new Intent();
            intent.setClass(this, Activity_settings.class);
            intent.putExtra(Constants.keyDevicesMac, this.deviceMac);
            intent.putExtra(Constants.keyDevicesName, this.deviceName);

            // The settings screen returns under 0x41; a result of 0x42 closes this screen too in
            // onActivityResult.
            startActivityForResult(intent, 0x41);

        } else if (view.getId() == R.id.tag_detail_name) {
            this.showInputDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x42 is not RESULT_OK, so after finishing, the check below returns before the photo
        // switch.
        if (requestCode == 0x41 && resultCode == 0x42) {
            this.finish();
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // Camera result: crop the temporary photo to a square 480 by 480 into the per-MAC crop
            // file, returning under 499971.
            case 499969:
                cropUri = Uri.fromFile(cropPhotoFile);
                PhotoUtils.cropPhoto(this, cameraUri, cropUri, 1, 1, 480, 480,
                        499971);
                break;
            case 499970:
                cropUri = Uri.fromFile(cropPhotoFile);
                // The picked content URI is turned into a file path; on N and later it is wrapped
                // again as a FileProvider URI before cropping.
                String path = PhotoUtils.getFilePath(this, data.getData());
                Uri sourceUri = Uri.parse(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sourceUri = FileProvider.getUriForFile(this,
                            "cn.dalbenor.ala.fileprovider", new File(sourceUri.getPath()));
                }
                PhotoUtils.cropPhoto(this, sourceUri, cropUri, 1, 1, 480, 480,
                        499971);
                break;
            // Crop result: the cropped bitmap is shown, and the temporary camera file is deleted
            // only when loading succeeded.
            case 499971:
                Bitmap b = PhotoUtils.loadBitmap(cropUri, this);
                if (b != null) {
                    photoView.setImageBitmap(b);
                    if (tempPhotoFile.exists())
                        tempPhotoFile.delete();
                }
                break;
        }

    }

    /**
     * Set just before starting the crop and read when its result arrives, so each crop result
     * depends on the value from the same activity instance.
     */
    private Uri cropUri;
    private Uri cameraUri;
    private File tempPhotoFile;
    private File cropPhotoFile;

    /**
     * Codes 0x10 and 0x11 come from openAlbum and openCamera, and 52 from onStart; only the first
     * permission and its result decide the branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0x10: {
                // On denial, a rationale dialog is shown when the system still allows asking
                // again; otherwise a dialog points the user to granting it manually.
                boolean shouldRationale = permissions.length > 0
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PhotoUtils.pickFromAlbum(this, 499970);
                } else if (shouldRationale) {
                    AppUtils.showDialog(this,
                            getString(R.string.rationale_msg_title),
                            getString(R.string.rationale_msg_album),
                            R.drawable.icon_scale);
                } else {
                    AppUtils.showPermissionDialog(context, permissions,
                            getString(R.string.manual_grant_msg_album));
                }
            }
            break;
            case 0x11: {
                boolean shouldRationale = permissions.length > 0
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else if (shouldRationale) {
                    AppUtils.showDialog(this,
                            getString(R.string.rationale_msg_title),
                            getString(R.string.rationale_msg_camera),
                            R.drawable.icon_scale);
                } else {
                    AppUtils.showPermissionDialog(context, permissions,
                            getString(R.string.manual_grant_msg_camera));
                }
            }
            break;
            // Location needs no follow-up when granted, so only denial shows a dialog.
            case 52: {
                if (grantResults.length > 0 && grantResults[0]
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Constants.locationPermissions[0])) {
                        AppUtils.showDialog(this,
                                getString(R.string.rationale_msg_title),
                                getString(R.string.rationale_msg_location),
                                R.drawable.icon_scale);
                    } else {
                        AppUtils.showPermissionDialog(context,
                                permissions,
                                getString(R.string.manual_grant_msg_location));
                    }
                }
            }
            break;

        }
    }

    /**
     * Stops the timers, unregisters from the location tracker so it stops calling this activity,
     * recycles the loaded bitmap and drops a pending alert auto-off.
     */
    @Override
    protected void onDestroy() {
        stopTimers();
        super.onDestroy();

        // remove from location update activity list
        if (MainService.locationTracker != null) {
            MainService.locationTracker.listeners.remove(this);
        }

        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimers();
    }

    /**
     * Redraws address and markers after each resume; if the map requested in onResume is not ready
     * yet, only the address changes.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        onPhoneLocationChanged();
    }

    /**
     * Restarts the timers and requests the map again on every resume; the map layout is made
     * visible only when the saved map choice is "GoogleMap", which is also the default.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTimers();
        updateConnectionIcon();
        setupMap();
        String type = PrefsHelper.getString(Constants.keyMapChoose, "GoogleMap");

        if (type.equalsIgnoreCase("GoogleMap")) {
            mapLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks for the location permissions on every start under code 52; the outcome is handled in
     * onRequestPermissionsResult.
     */
    @Override
    protected void onStart() {
        super.onStart();
        PermissionRequester.request(Constants.locationPermissions,
                52);
    }
}
