/*
 * Lets the user view and change the settings of one beacon, identified by the MAC address passed
 * in the launching intent, and keeps them in a DeviceConfig record. The settings are the alert
 * interval, the alert distance, the history count, the SOS switches, the SOS phone numbers and the
 * alert sound name. Each control re-reads the record through DeviceSettingsDao and writes it back
 * as soon as it changes, so no edited copy is kept between events. onCreate reads the extras, then
 * initViews wires the listeners and restores the switches and phone numbers, then loadSettings
 * restores the interval, distance, count and name. The reset and sleep actions go through
 * confirmation dialogs that act on the beacon through BeaconBridge. A "ParamSaveOK" reply from the
 * beacon closes the screen.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import cn.dalbenor.ala.R;

import app.dialog.InfoDialog;
import app.dialog.ListDialog;
import app.storage.DeviceSettingsDao;
import app.storage.LostDao;
import app.storage.TagDao;

import beacon.BeaconBridge;
import beacon.BeaconDevice;
import beacon.ConnectionState;

import model.Constants;
import model.DeviceConfig;
import model.TagInfo;

import permission.PermissionRequester;

import R.AppUtils;
import R.SettingLookup;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;
import java.util.Locale;

/**
 * Registers itself as the click listener for the name row, the three interval buttons and the
 * back, reset and sleep buttons, and sorts them out by view id in onClick.
 */
public class Activity_settings extends BaseActivity implements View.OnClickListener {

    //region Declaration

    Context context;
    /**
     * deviceMac is the key for every DAO and BeaconBridge call here. deviceName is only put into
     * dialog and toast messages. Both stay empty when the intent lacks the extra.
     */
    String deviceMac, deviceName;

    Button btnInterval10, btnInterval120, btnIntervalOff;
    SeekBar seekInterval, seekCount;
    RelativeLayout layoutName;
    TextView tvInterval, tvCountValue, tvName;
    /**
     * Kept in fields so that opening a dialog again dismisses the one already shown instead of
     * stacking a second copy.
     */
    InfoDialog resetDialog, sleepDialog;
    SwitchCompat switchSms, switchOptionA, switchOptionB;
    EditText editTextValue;
    ListDialog popup;

    //endregion

    public Activity_settings() {
        // Lets the anonymous listeners below reach this activity for resources, toasts and
        // startActivity.
        context = this;
        deviceMac = "";
        deviceName = "";
    }

    //region Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The extras must be read before initViews, because the listeners and the state restored
        // there look the record up by deviceMac.
        deviceMac = getIntent().hasExtra(Constants.keyDevicesMac)
                ? getIntent().getStringExtra(Constants.keyDevicesMac) : "";

        deviceName = getIntent().hasExtra(Constants.keyDevicesName)
                ? getIntent().getStringExtra(Constants.keyDevicesName) : "";

        // initViews must run first, because loadSettings writes into the views it looks up.
        initViews();

        loadSettings();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBeaconData(String mac, byte[] bytes, String command) {
        super.onBeaconData(mac, bytes, command);

        // The two checks are independent, and the command is matched without regard to case. A
        // successful save sends "Reboot" to the same beacon and then closes the screen.
        if (command.equalsIgnoreCase("ParamSaveOK")) {
            Toast.makeText(this, "Parameters are saved in the beacon.", Toast.LENGTH_SHORT).show();

            BeaconBridge.sendText(deviceMac, "Reboot");

            finish();
        }

        // On a failed save the screen stays open so the user can try again.
        if (command.equalsIgnoreCase("ParamSaveFailed")) {
            Toast.makeText(this, "Failed to save, please try again !", Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region Private methods

    void initViews() {

        // --- Name ---
        tvName = findViewById(R.id.text_name);
        layoutName = findViewById(R.id.layout_name);
        layoutName.setOnClickListener(this);

        // --- Interval ---
        btnInterval10 = findViewById(R.id.btn_interval_10);
        btnInterval10.setOnClickListener(this);
        btnIntervalOff = findViewById(R.id.btn_interval_off);
        btnIntervalOff.setOnClickListener(this);
        btnInterval120 = findViewById(R.id.btn_interval_120);
        btnInterval120.setOnClickListener(this);

        // --- Distance ---
        tvInterval = findViewById(R.id.text_interval_value);
        seekInterval = findViewById(R.id.seek_interval);
        // The distance bar runs from 0 to 30 in whole metres, and position 0 stands for 0.5 m.
        seekInterval.setMax(30);
        seekInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int value = seekBar.getProgress();
                String distanceText = context.getResources().getString(R.string.meter);
                // Progress 0 shows "0.5" plus the metre string, and progress 7 shows "7" plus it.
                // The label changes during the drag, but the value is saved only when the drag
                // ends.
                if (value == 0){
                    tvInterval.setText("0.5" + distanceText);
                }else{
                    tvInterval.setText("" + value + distanceText);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                float distance = seekBar.getProgress();
                // Progress 7 is stored as 7.0, and progress 0 is stored as 0.5. If no record
                // exists for the MAC, the label still moves but nothing is saved.
                if (distance == 0){ distance = 0.5f;}

                DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
                if (deviceConfig != null) {
                    deviceConfig.distance = distance;
                    DeviceSettingsDao.update(deviceConfig);
                }
            }
        });

        // --- Count ---
        tvCountValue = findViewById(R.id.text_count_value);
        seekCount = findViewById(R.id.seek_count);
        // The history count goes from 0 to 25.
        seekCount.setMax(25);
        seekCount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tvCountValue.setText(String.valueOf(seekBar.getProgress()));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the touch ends, so a drag writes the record once rather than at
                // every step.
                int countValue = seekBar.getProgress();

                DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
                if (deviceConfig != null) {
                    deviceConfig.maxHistoryCount = countValue;
                    DeviceSettingsDao.update(deviceConfig);
                }
            }
        });

        // --- Send SMS Switch ---
        findViewById(R.id.btn_live_track).setOnClickListener(this);
        // These three buttons stay usable even when there is no record for the MAC, because
        // onClick lets them past its null check.
        findViewById(R.id.btn_reset).setOnClickListener(this);
        findViewById(R.id.btn_sleep).setOnClickListener(this);
        switchSms = findViewById(R.id.switch_sms);
        switchSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Shows the phone number area only while SOS is on.
                findViewById(R.id.sms_content).setVisibility(isChecked ? View.VISIBLE : View.GONE);

                DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
                // turned on by the user: initViews only sets the state already saved
                boolean turnedOn = isChecked && (deviceConfig == null || !deviceConfig.sosEnabled);
                if (deviceConfig != null) {
                    // The flag is saved before the SMS and permission checks, so it is kept even
                    // if the user declines what follows.
                    deviceConfig.sosEnabled = isChecked;
                    DeviceSettingsDao.update(deviceConfig);
                }

                /* SMS - Start */
                if (turnedOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String smsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                    String packageName = context.getPackageName();
                    if (!packageName.equals(smsPackageName)) {
                        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
                        context.startActivity(intent);
                    }
                }
                /* SMS - End */

                /* Requirement - Start */
                if (isChecked && !PermissionRequester.isGranted(Manifest.permission.SEND_SMS)) {
                    // The dialog cannot be cancelled and has only one button, so it closes only
                    // when the user goes on to the permission request.
                    new androidx.appcompat.app.AlertDialog.Builder(Activity_settings.this)
                            .setTitle(R.string.allow_permission)
                            .setMessage(R.string.call_firsttime)
                            .setCancelable(false)
                            .setPositiveButton(R.string.btn_setting, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionRequester.request(Manifest.permission.SEND_SMS, 123123);
                                }
                            }).create().show();
                }
                /* Requirement - End */
            }
        });

        // --- Option A Switch ---
        switchOptionA = findViewById(R.id.switch_opt_a);
        switchOptionA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
                if (deviceConfig != null) {
                    // Saves the double-click SOS option each time the switch changes, provided a
                    // record exists.
                    deviceConfig.sosByDoubleClick = isChecked;
                    DeviceSettingsDao.update(deviceConfig);
                }

            }
        });

        // --- Option B Switch ---
        switchOptionB = findViewById(R.id.switch_opt_b);
        switchOptionB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
                if (deviceConfig != null) {
                    // Saves the long-press SOS option in the same way.
                    deviceConfig.sosByLongPress = isChecked;
                    DeviceSettingsDao.update(deviceConfig);
                }
            }
        });

        // --- Note ---
        editTextValue = findViewById(R.id.edit_note);
        editTextValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {

                DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
                if (deviceConfig != null) {
                    // Each edit saves the whole text of the field, read from editTextValue and not
                    // from s, as the phone numbers.
                    deviceConfig.sosPhoneNumbers = editTextValue.getText().toString();
                    DeviceSettingsDao.update(deviceConfig);
                }
            }
        });

        // Restores the saved state. setChecked fires the listeners above only when the state
        // really changes, and then they write the same values back. setText also fires
        // afterTextChanged, which saves the unchanged text.
        DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
        if (deviceConfig != null) {

            switchSms.setChecked(deviceConfig.sosEnabled);
            findViewById(R.id.sms_content).setVisibility(deviceConfig.sosEnabled ? View.VISIBLE : View.GONE);

            switchOptionA.setChecked(deviceConfig.sosByDoubleClick);
            switchOptionB.setChecked(deviceConfig.sosByLongPress);

            editTextValue.setText(deviceConfig.sosPhoneNumbers);
        }
    }

    // Settings
    void selectMode(int id) {

        // Unselect all buttons first
        btnInterval10.setBackgroundResource(R.drawable.btn_interval_10_normal);
        btnInterval120.setBackgroundResource(R.drawable.btn_interval_120_normal);
        btnIntervalOff.setBackgroundResource(R.drawable.btn_interval_off_normal);

        btnInterval10.setTextColor(context.getResources().getColor(R.color.text_darkgrey));
        btnInterval120.setTextColor(context.getResources().getColor(R.color.text_darkgrey));
        btnIntervalOff.setTextColor(context.getResources().getColor(R.color.text_darkgrey));

        // - DB -
        DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);

        // Select button
        if (id == R.id.btn_interval_10){
            btnInterval10.setBackgroundResource(R.drawable.btn_interval_10_selected);
            btnInterval10.setTextColor(context.getResources().getColor(R.color.text_white));

            // - DB -
            if (deviceConfig != null) {
                deviceConfig.alertSeconds = 10;
                DeviceSettingsDao.update(deviceConfig);
            }
        }
        else if (id == R.id.btn_interval_120){
            btnInterval120.setBackgroundResource(R.drawable.btn_interval_120_selected);
            btnInterval120.setTextColor(context.getResources().getColor(R.color.text_white));

            // - DB -
            if (deviceConfig != null) {
                deviceConfig.alertSeconds = 120;
                DeviceSettingsDao.update(deviceConfig);
            }
        }
        else if (id == R.id.btn_interval_off){
            btnIntervalOff.setBackgroundResource(R.drawable.btn_interval_off_selected);
            btnIntervalOff.setTextColor(context.getResources().getColor(R.color.text_white));

            // - DB -
            if (deviceConfig != null) {
                // "Off" is saved as -1 seconds.
                deviceConfig.alertSeconds = -1;
                DeviceSettingsDao.update(deviceConfig);
            }
        }
    }

    void loadSettings() {

        // Interval button
        int alertSeconds = SettingLookup.getAlertSeconds(deviceMac);
        // Any stored value other than 10 or 120 shows as "off". Because selectMode also saves,
        // that value is written back as -1 when a record exists.
        if (10 == alertSeconds){
            selectMode(R.id.btn_interval_10);
        }else if (120 == alertSeconds){
            selectMode(R.id.btn_interval_120);
        }else{
            selectMode(R.id.btn_interval_off);
        }

        // --- Distance text / seekbar ---
        float distance = SettingLookup.getDistance(deviceMac);
        String distanceText = context.getResources().getString(R.string.meter);
        // This sets the label to the float, such as "3.0" plus the metre string. If setProgress
        // below then changes the bar position, onProgressChanged replaces it with "3" plus the
        // metre string. For 0.5 the bar stays at 0, so "0.5" remains.
        tvInterval.setText("" + distance + distanceText);
        if (distance == 0.5f){
            seekInterval.setProgress(0);
        }else{
            // The cast drops the fraction, so 2.7 puts the bar at 2.
            seekInterval.setProgress((int)distance);
        }

        // - DB -
        DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);

        // --- Count ---
        int countValue = deviceConfig != null ? deviceConfig.maxHistoryCount : 10;
        tvCountValue.setText("" + countValue);
        seekCount.setProgress(countValue);

        // --- Name ---
        tvName.setText(SettingLookup.getAlertSound(deviceMac));
    }

    void showPopup() {

        // Closes any dialog still open before a new one is built for the current MAC.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        popup = new ListDialog(context, R.style.ListDialogTheme, deviceMac);
        popup.setResultView(tvName);
        // context is this activity, so the cast refers to the running screen.
        popup.setDialogSize((AppCompatActivity)context);
        popup.show();
    }

    void showResetDialog() {
        String messageText = getString(R.string.dialog_confirm_reset_message);
        // Puts the device name into the placeholder of the localized message, using US formatting
        // rules.
        messageText = String.format(Locale.US, messageText, deviceName);

        if (resetDialog != null) {
            resetDialog.dismiss();
            resetDialog = null;
        }
        resetDialog = new InfoDialog(
                this,
                new InfoDialog.InfoListener() {

                    public void onDismissed() {
                    }

                    public void onConfirm(boolean extraState) {

                        // Disable the beacon
                        BeaconBridge.setBeaconEnabled(deviceMac, false);
                        BeaconBridge.removeBeacon(deviceMac);

                        // Delete related data in the database
                        TagDao.deleteByMac(deviceMac);

                        if (extraState) {
                            LostDao.deleteByMac(deviceMac);

                            // DB -
                            DeviceSettingsDao.deleteByMac(deviceMac);

                            // Delete image captured
                            try {
                                // The photo is stored under the "CropPhoto" storage folder and
                                // named after the MAC, such as "<dir>/<mac>.jpg".
                                String fullPath = AppUtils.getStorageDir(Activity_settings.this, "CropPhoto") + "/" + deviceMac + ".jpg";
                                File fd = new File(fullPath);
                                if (fd.exists() && fd.isFile()){
                                    // The result of delete is not checked, and exceptions are
                                    // swallowed, so a problem with the photo does not stop the
                                    // toast and the close below.
                                    fd.delete();
                                }
                            } catch (Exception e) {
                                // Ignored
                            }
                        }

                        // Notify the user
                        String message = getString(R.string.ble_function_require_reboot);
                        message = String.format(Locale.US, message, deviceName);
                        AppUtils.showToast(context, message);

                        // Return to the caller after a delay
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                setResult(66);
                                finish();
                            }
                        }, 2000);
                    }

                    public void onCancel() {

                    }
                },
                R.style.InfoDialog);

        resetDialog.setDialogWidth(AppUtils.getDialogWidth(this));
        // Only the reset dialog shows the extra option whose state reaches onConfirm.
        resetDialog.setExtraVisible(true);
        resetDialog.setTexts(getString(R.string.dialog_confirm_reset_title), messageText);
        resetDialog.setIconResource(R.drawable.ic_warning);
        resetDialog.show();
    }

    void showSleepDialog() {
        String titleText = getString(R.string.dialog_confirm_sleep_title);
        String messageText = getString(R.string.dialog_confirm_sleep_message);
        messageText = String.format(Locale.US, messageText, deviceName);

        BeaconDevice beaconDevice = BeaconBridge.getBeacon(deviceMac);
        // The dialog is offered only while the beacon is known to the bridge and connected.
        // Otherwise the user just gets a "not connected" toast.
        if (beaconDevice != null && beaconDevice.getState() == ConnectionState.Connected){

            if (sleepDialog != null) {
                sleepDialog.dismiss();
                sleepDialog = null;
            }
            sleepDialog = new InfoDialog(
                    this,
                    new InfoDialog.InfoListener() {
                        public void onDismissed() {
                        }
                        public void onConfirm(boolean extraState) {

                            // Send sleep command
                            BeaconBridge.sendText(deviceMac, "Sleep");

                            // Short delay
                            try {
                                // Blocks the thread running onConfirm for 500 ms after the sleep
                                // command, before the toast appears.
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Notify the user
                            String message = getString(R.string.ble_function_tip);
                            AppUtils.showToast(context, message);

                            // Writes the tag record back unchanged, if one exists.
                            TagInfo tagInfo = TagDao.findByMac(deviceMac);
                            if (tagInfo != null) {
                                TagDao.update(tagInfo);
                            }

                            // Return to the caller after a delay
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // Same result code 66 and two-second delay as the reset path.
                                    setResult(66);
                                    finish();
                                }
                            }, 2000);
                        }

                        public void onCancel() {

                        }
                    },
                    R.style.InfoDialog);

            sleepDialog.setDialogWidth(AppUtils.getDialogWidth(this));
            sleepDialog.setTexts(titleText, messageText);
            sleepDialog.setIconResource(R.drawable.ic_warning);
            sleepDialog.show();
        }else{

            // Not connected
            String message = getString(R.string.not_connect_tip);
            AppUtils.showToast(context, message);
        }
    }

    //endregion

    //region Public methods

    @Override
    public void onClick(View view) {

        // - DB -
        DeviceConfig deviceConfig = DeviceSettingsDao.findByMac(deviceMac);
        // Without a record, only the back, reset and sleep buttons work. Taps on the interval
        // buttons and the name row are ignored.
        if (deviceConfig == null && view.getId() != R.id.btn_live_track
                && view.getId() != R.id.btn_reset && view.getId() != R.id.btn_sleep) { return; }

        // Interval Button
        if (view.getId() == R.id.btn_interval_10){
            selectMode(R.id.btn_interval_10);
        }
        else if (view.getId() == R.id.btn_interval_120){
            selectMode(R.id.btn_interval_120);
        }
        else if (view.getId() == R.id.btn_interval_off){
            selectMode(R.id.btn_interval_off);
        }
        // Back button
        else if (view.getId() == R.id.btn_live_track){
            // Despite its id, this button only closes the screen.
            finish();
        }
        // Reset Button
        else if (view.getId() == R.id.btn_reset){
            showResetDialog();
        }
        // Sleep Button
        else if (view.getId() == R.id.btn_sleep){
            showSleepDialog();
        }
        // Name Button
        else if (view.getId() == R.id.layout_name){
            showPopup();
        }
    }

    //endregion
}
