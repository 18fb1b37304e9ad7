/*
 * Base for the app's screens, tying each activity's lifecycle to the shared app context, the
 * beacon bridge and the main service. onCreate adds the activity to the app context and registers
 * it as a beacon event handler, and onDestroy undoes both and clears the service's alert activity.
 * Between onResume and onPause the activity is the static current activity and counts as active.
 * The beacon callbacks are empty, so subclasses override only the ones they need.
 */
package base;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import R.StatusBarUtils;

import beacon.BeaconBridge;
import beacon.ConnectionState;
import beacon.ScanEvent;

import lifecycle.AppContext;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

public class BaseActivity extends AppCompatActivity implements OnBeaconEventHandler {

    public Context mContext;
    /**
     * Static, so one field is shared by every subclass and holds the most recently resumed screen;
     * onPause sets it to null, so it is null while no screen is resumed.
     */
    public static AppCompatActivity _currentActivity;

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so beacon events stop reaching this screen before
        // its teardown begins.
        BeaconBridge.registerHandler(this, false);
        super.onDestroy();

        AppContext.getInstance().removeActivity(this);
        MainService.setAlertActivity(null);
    }
    protected void onCreate(Bundle savedInstanceState) {
        StatusBarUtils.setStatusBarColor(this,R.color.theme_color_heavy);

        super.onCreate(savedInstanceState);
        mContext = this;

        AppContext.getInstance().addActivity(this);
        BeaconBridge.registerHandler(this, true);
    }
    @Override
    protected void onStart() {
        super.onStart();

        MainService.setAlertActivity(BaseActivity.this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        _currentActivity = this;

        // getInstance can return null, so each use is guarded and resuming a screen does not
        // throw.
        if (MainService.getInstance() != null)
            MainService.getInstance().startLocationTracker();

        // Paired with the -1 in onPause, so each visible period adds one to the count and then
        // takes it off again.
        AppContext.getInstance().changeActivityActiveCount(1);

        if (MainService.getInstance() != null)
            MainService.getInstance().showPendingDialog();
    }
    @Override
    protected void onPause() {
        super.onPause();
        _currentActivity = null;

        AppContext.getInstance().changeActivityActiveCount(-1);
    }

    @Override
    public void onDataSentToBeacon(String mac, byte[] data, String text) {
    }

    @Override
    public void onBeaconConnectStatusChanged(String mac, ConnectionState oldStatus, ConnectionState newStatus) {
    }

    @Override
    public void onBeaconData(String mac, byte[] data, String text) {
    }

    @Override
    public void onBeaconRssiChanged(String mac, int oldRssi, int newRssi) {
    }

    @Override
    public void onBeaconScanEvent(ScanEvent event) {
    }
}
