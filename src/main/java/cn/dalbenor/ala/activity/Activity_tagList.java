/*
 * Main screen listing saved tags from the tag store in a list that can be filtered. onCreate
 * records the static instance and initialises the app context and the beacon bridge. It then
 * builds the list: tapping a row opens Activity_tagDetail with that tag's mac and name, and each
 * edit of the filter box re-filters the adapter. onResume reloads the tags and reapplies the
 * current filter text, so changes made on other screens show on return. Beacon status, data and
 * RSSI callbacks each redraw the list.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import adapter.DeviceListAdapter;
import app.AppContext;
import app.storage.TagDao;
import beacon.BeaconBridge;
import beacon.ConnectionState;
import model.Constants;
import model.TagInfo;
import permission.PermissionRequester;
import R.PrefsHelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import cn.dalbenor.ala.DalbenorAlarmApplication;
import cn.dalbenor.ala.R;
import cn.dalbenor.ala.activity.record_audio.Activity_recordAudio;
import cn.dalbenor.ala.activity.record_video.Activity_recordVideo;

// The main screen: the saved tags, and the way to every other screen.
public class Activity_tagList extends BaseActivity {

    /**
     * Set in onCreate and returned by getInstance; null before the first onCreate.
     */
    static Activity_tagList instance = null;

    DeviceListAdapter deviceAdapter;
    EditText filterText;

    public static Activity_tagList getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_tag_list);

        AppContext.init(null, this, this);
        BeaconBridge.initialize(1000, 3000);
        // BaseActivity.onCreate has already registered this screen; it is registered again here,
        // after BeaconBridge.initialize.
        BeaconBridge.registerHandler(this, true);

        filterText = findViewById(R.id.et_tagList_filter);
        deviceAdapter = new DeviceListAdapter(TagDao.findAll(), this);
        ListView tagList = findViewById(R.id.lv_tagList);
        tagList.setAdapter(deviceAdapter);
        tagList.setOnItemClickListener((parent, view, position, id) -> {
            TagInfo tag = (TagInfo) deviceAdapter.getItem(position);
            Intent intent = new Intent(this, Activity_tagDetail.class);
            intent.putExtra(Constants.keyDevicesMac, tag.mac);
            intent.putExtra(Constants.keyDevicesName, tag.name);
            startActivity(intent);
        });
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                deviceAdapter.filter(s.toString());
            }
        });

        findViewById(R.id.btn_tagList_add).setOnClickListener(v -> startActivity(new Intent(this, Activity_addTag.class)));
        // The saved map choice picks the screen: with nothing saved the default "GoogleMap" opens
        // Activity_googleMap, and any other stored value opens Activity_gaoDeMap.
        findViewById(R.id.btn_tagList_map).setOnClickListener(v -> startActivity(new Intent(this,
                PrefsHelper.getString(Constants.keyMapChoose, "GoogleMap").equals("GoogleMap")
                        ? Activity_googleMap.class : Activity_gaoDeMap.class)));
        findViewById(R.id.btn_tagList_video).setOnClickListener(v -> startActivity(new Intent(this, Activity_recordVideo.class)));
        findViewById(R.id.btn_tagList_audio).setOnClickListener(v -> startActivity(new Intent(this, Activity_recordAudio.class)));

        PermissionRequester.checkPermissions();
        // The service start is tried here and again in onRequestPermissionsResult, after the user
        // answers the permission request.
        DalbenorAlarmApplication.getInstance().startServiceIfAllowed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the adapter's items with a fresh read, then filter applies the box's current
        // text, so the rows match both storage and the search.
        deviceAdapter.items = TagDao.findAll();
        deviceAdapter.filter(filterText.getText().toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        DalbenorAlarmApplication.getInstance().startServiceIfAllowed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if the field still points to this screen, so destroying an older instance
        // doesn't drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    void refresh() {
        // runOnUiThread posts the redraw to the main thread, so it works on whichever thread a
        // beacon callback arrives.
        runOnUiThread(() -> deviceAdapter.notifyDataSetChanged());
    }

    @Override
    public void onBeaconConnectStatusChanged(String mac, ConnectionState oldStatus, ConnectionState newStatus) {
        refresh();
    }

    @Override
    public void onBeaconData(String mac, byte[] data, String text) {
        refresh();
    }

    @Override
    public void onBeaconRssiChanged(String mac, int oldRssi, int newRssi) {
        refresh();
    }
}
