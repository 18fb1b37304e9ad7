/*
 * Scans for nearby Bluetooth tags while the screen is in the foreground and lists the ones not yet
 * stored. onResume starts a scan limited to the "JW-ALARM" name whitelist and a Timer that, after
 * one second and then every two seconds, posts to the main thread to replay queued scan events.
 * onPause stops the scan and cancels the timer. Scan events arrive through onBeaconScanEvent and
 * are only queued in pendingEvents. handleBeacon, run from the flush, adds found devices missing
 * from both TagDao and the list, removes lost ones and keeps the count label in step, after which
 * the adapter is told to redraw.
 */
package cn.dalbenor.ala.activity;

import base.BaseActivity;

import adapter.AddTagAdapter;
import app.storage.TagDao;
import beacon.BeaconBridge;
import beacon.ScanEvent;
import permission.PermissionRequester;
import model.TagInfo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dalbenor.ala.R;
import cn.dalbenor.lib.view.RadarView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Activity_addTag extends BaseActivity implements View.OnClickListener {

    RelativeLayout idleLayout;
    RelativeLayout scanLayout;
    Button scanButton;
    RadarView radarView;
    TextView countText;
    TextView bluetoothHint;
    ListView deviceList;

    AddTagAdapter deviceAdapter = null;
    List<TagInfo> devices = new ArrayList<>();
    Context context = this;

    Timer scanTimer;

    /**
     * Buffer between onBeaconScanEvent and the timer flush; the flush replays it and then clears
     * it on the main thread.
     */
    ArrayList<ScanEvent> pendingEvents = new ArrayList<>();

    void startScan() {
        scanButton.setText(context.getResources().getString(R.string.Cancel));
        scanButton.setBackgroundResource(R.drawable.cancelbutton_background);
        scanButton.setTextColor(Color.WHITE);
        idleLayout.setVisibility(View.GONE);
        scanLayout.setVisibility(View.VISIBLE);

        // Adds "JW-ALARM" to the bridge's name whitelist before the scan cycle starts; stopScan
        // turns auto-reconnect off again and resets the scan timer with 0 instead of -1.
        BeaconBridge.addNameWhitelist("JW-ALARM");
        BeaconBridge.setAutoReconnect(true);
        BeaconBridge.resetScanTimer(-1);
        BeaconBridge.runScanCycle();
    }

    void stopScan() {
        idleLayout.setVisibility(View.VISIBLE);
        scanLayout.setVisibility(View.GONE);
        BeaconBridge.setAutoReconnect(false);
        BeaconBridge.resetScanTimer(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_tag);
        initViews();

        radarView.setViewSize(180);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothHint.setEnabled(bluetoothAdapter == null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so permissions are checked again each time the activity comes back
        // into view.
        PermissionRequester.checkPermissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startScan();

        // A new Timer is made on each resume because onPause cancels and drops the old one, and a
        // cancelled Timer cannot be scheduled again.
        scanTimer = new Timer();
        scanTimer.schedule(new TimerTask() {
            // Runs on the main thread, so handleBeacon may touch views. After the replay the queue
            // is emptied and the list is redrawn once per tick rather than once per event.
            private void flushPendingEvents() {
                for (ScanEvent evt : pendingEvents) {
                    handleBeacon(evt);
                }
                pendingEvents.clear();
                deviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void run() {
                // Timer ticks run on the Timer's own thread, not the UI thread, so the work is
                // posted to a Handler on the main looper.
                new Handler(Looper.getMainLooper()).post(() -> flushPendingEvents());
            }
        }, 1000, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();

        // Cancelling stops further ticks, but a flush already posted to the main thread can still
        // run after this.
        scanTimer.cancel();
        scanTimer = null;
    }

    /**
     * A found event is skipped when TagDao already stores the address or a listed tag has the same
     * MAC, so this path adds each MAC at most once. A lost event removes every listed tag with
     * that MAC through the iterator, which avoids a ConcurrentModificationException while looping.
     */
    void handleBeacon(ScanEvent ev) {
        if (ev.found) {
            // Add to devices list if not existing in db
            if (!TagDao.exists(ev.address)) {
                for (TagInfo tag : devices) {
                    if (tag.mac.equals(ev.address)) {
                        return;
                    }
                }

                // Create tag info
                TagInfo tag = new TagInfo(ev.address, ev.device.getName(), "AlertSwitchStatus_Both");
                // New tags take the name the scanned device reports and start with the alert
                // status "AlertSwitchStatus_Both".
                devices.add(tag);

                // update devices count
                countText.setText(String.valueOf(devices.size()));
            }
        } else {
            // remove from list
            for (Iterator<TagInfo> it = devices.iterator(); it.hasNext(); ) {
                TagInfo tag = it.next();
                if (tag.mac.equals(ev.address)) {
                    it.remove();
                    countText.setText(String.valueOf(devices.size()));
                }
            }

        }
    }

    void initViews() {
        bluetoothHint = findViewById(R.id.id_bluethooth_hidden_hint);
        countText = findViewById(R.id.id_bluethooth_devices_count);
        idleLayout = findViewById(R.id.id_idle);
        scanLayout = findViewById(R.id.id_scan_layout);
        scanButton = findViewById(R.id.id_scan_button);
        radarView = findViewById(R.id.id_radar_view);
        radarView.setDirection(RadarView.Direction.ANTI_CLOCK_WISE);

        deviceList = findViewById(R.id.id_bluethooth_device_list);
        deviceAdapter = new AddTagAdapter(devices, context);
        deviceList.setAdapter(deviceAdapter);

        scanButton = findViewById(R.id.id_scan_button);
        scanButton.setOnClickListener(this);
        countText.setText(String.valueOf(devices.size()));

        findViewById(R.id.id_back_left).setOnClickListener(this);
        findViewById(R.id.id_repeater).setOnClickListener(this);
    }

    /**
     * Only queues the event; it is handled on the next timer flush, not here.
     */
    @Override
    public void onBeaconScanEvent(ScanEvent event) {
        if (event.found)
            pendingEvents.add(event);
        else
            pendingEvents.add(event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_scan_button) {
            idleLayout.getVisibility();
        } else if (v.getId() == R.id.id_back_left || v.getId() == R.id.id_repeater) {
            // The repeater view closes the screen just like the back control.
            finish();
        }
    }


}
