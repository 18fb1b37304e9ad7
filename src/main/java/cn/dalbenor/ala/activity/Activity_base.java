package cn.dalbenor.ala.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.dalbenor.ala.ActivityMgr;
import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.utils.statusBarUtil;
import cn.dalbenor.lib.bluetooth.BT;
import cn.dalbenor.lib.bluetooth.OnTagEventHandler;
import cn.dalbenor.lib.bluetooth.TagConnectStatus;
import cn.dalbenor.lib.bluetooth.TagScanEvent;

public class Activity_base extends AppCompatActivity implements OnTagEventHandler {

    public Context mContext;
    public static AppCompatActivity _currentActivity;

    @Override
    protected void onDestroy() {
        BT.listenTagEvent(this, false);
        super.onDestroy();

        ActivityMgr.getInstance().removeActivity(this);
        MainService.setCurrentActivity(null);
    }
    protected void onCreate(Bundle savedInstanceState) {
        statusBarUtil.setStatusBarColor(this,R.color.theme_color_heavy);

        super.onCreate(savedInstanceState);
        mContext = this;

        ActivityMgr.getInstance().addActivity(this);
        BT.listenTagEvent(this, true);
    }
    @Override
    protected void onStart() {
        super.onStart();

        MainService.setCurrentActivity(Activity_base.this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        _currentActivity = this;

        if (MainService.getInstance() != null)
            MainService.getInstance().ensureLocateServiceRunning();

        ActivityMgr.getInstance().changeActivityActiveCount(1);

        if (MainService.getInstance() != null)
            MainService.getInstance().showPendingAlert();
    }
    @Override
    protected void onPause() {
        super.onPause();
        _currentActivity = null;

        ActivityMgr.getInstance().changeActivityActiveCount(-1);
    }

    @Override
    public void onDataSentToTag(String mac, byte[] data, String uuid) {
    }

    @Override
    public void onTagConnectStatusChanged(String mac, TagConnectStatus oldStatus, TagConnectStatus newStatus) {
    }

    @Override
    public void onTagData(String mac, byte[] data, String uuid) {
    }

    @Override
    public void onTagRssiChanged(String mac, int oldRssi, int newRssi) {
    }

    @Override
    public void onTagScanEvent(TagScanEvent event) {
    }
}
