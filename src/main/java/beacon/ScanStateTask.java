/*
 * Drives Bluetooth work as a state machine ticked by a Timer every 50 ms: check the adapter,
 * enable it, start the GATT server, then cycle between a ready state, scanning and scan intervals,
 * branching to connect pending devices or send queued commands. elapsed counts milliseconds spent
 * in the current state; setState resets it, and it grows only at the end of a tick whose branch
 * did not return, so branches act on elapsed being 0 or a multiple of a period. remaining, set
 * from outside, is the scan time left, with -1 never counted down.
 */
package beacon;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.AppContext;
import app.ByteUtils;

import permission.PermissionRequester;
import util.ThreadUtil;

import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

class ScanStateTask extends TimerTask
{
    BleManager manager;
    /**
     * Forces Scan_ReadRssi with elapsed 0, so the next tick calls startScan even when already
     * scanning.
     */
    public void restartScan() {
        setState(ScanState.Scan_ReadRssi, true);
    }
    ScanStateTask() {
        taskInterval = 50L;
        scanDuration = 3000L;
        scanIntervalMs = 3000L;
    }
    /**
     * Tick length in ms; every elapsed test assumes elapsed moves in these steps.
     */
    final long taskInterval;
    long scanDuration;
    long scanIntervalMs;
    Timer timer;
    long elapsed = 0;
    /**
     * Unlike elapsed, never reset by a state change.
     */
    long totalElapsed = 0;
    ScanState state;
    /**
     * While set, ticks return immediately.
     */
    boolean busy = false;
    void readConnectedRssi()
    {
        // rssiPeriod starts at -1, so RSSI polling is off until a positive period is set.
        if (rssiPeriod <= 0)
            return;
        busy = true;

        // Fires only when elapsed is a multiple of rssiPeriod; with 1000 it runs every 20 ticks,
        // including elapsed 0.
        if (elapsed % rssiPeriod == 0)
        {
            for(BeaconDevice beacon : manager.beacons.getConnectedDevices())
            {
                if(beacon == null)
                    continue;
                if(beacon.gatt == null)
                    continue;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (androidx.core.content.ContextCompat.checkSelfPermission(AppContext.getCurrentActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
                        return;
                    }
                }

                beacon.gatt.readRemoteRssi();

                // The 200 ms pause per device runs on the timer thread and delays the following
                // ticks.
                ThreadUtil.sleep(200);
            }

        }

        busy = false;
    }
    /**
     * Changing state or passing reStart restarts elapsed at 0, which triggers the entry actions of
     * the new state on the next tick.
     */
    void setState(ScanState state, boolean reStart)
    {
        if(this.state != state)
        {
            this.state = state;
            elapsed = 0;

        }
        if(reStart)
        {
            elapsed = 0;
        }
    }


    long remaining = 0;
    public void setRemaining(long scanRemaining)
    {
        remaining = scanRemaining;
        // Setting 0 while scanning or between scans sends the machine back to the ready state.
        if(remaining == 0 &&
                ( state == ScanState.Scan_ReadRssi || state == ScanState.ScanInterval_ReadRssi) )
        {
            setState(ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
        }
    }
    int rssiPeriod = -1;
    Handler mHandler;
    /**
     * A TimerTask can be scheduled only once, so the timer is created and scheduled only on the
     * first call; later calls only reset the state.
     */
    public void start(BleManager mgr)
    {
        this.manager = mgr;
        state = ScanState.CheckBluetoothOnOff;
        if(timer == null)
        {
            timer = new Timer();
            timer.schedule(this, 0, taskInterval);
        }
    }

    @Override
    public void run() {

        // Without the needed permissions the tick returns before elapsed advances.
        if (!PermissionRequester.hasPermissions(AppContext.getAppContext())) {
            return;
        }

        String userKey = AppContext.getAppKey();
        // When the app key differs from the literal "YOUR_APP_KEY", the first permitted tick
        // schedules a main-thread cancel of the timer 1,800,000 ms later, which stops all further
        // ticks.
        if (mHandler == null && !Objects.equals(userKey, "YOUR_APP_KEY")) {
            mHandler = new Handler(Looper.getMainLooper());
            mHandler.postDelayed(new Runnable() {
                @Override public void run() { timer.cancel(); }
            }, 1800 * 1000); // 30min到期
        }

        if(busy)
            return;

        // 20S检测一次蓝牙的开关状态
        if( state == ScanState.CheckBluetoothOnOff)
        {
            // The check also returns early, so elapsed stays 0 and a null adapter is checked again
            // on every tick.
            if(elapsed % 20000 == 0)
            {
                if(manager.adapter != null) {
                    if (manager.adapter.isEnabled()) {
                        setState(ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
                    } else {
                        setState(ScanState.TurnOnBluetooth, false);
                    }
                }
                else
                {
                    Log.d("DalbenorLib", "【异常】_bt._adapter是NULL");
                }
                return;
            }
        }
        // 打开蓝牙
        else if (state == ScanState.TurnOnBluetooth)
        {
            // 先打开一次蓝牙
            if(elapsed == 0)
            {
                // enable is requested only on entry; later ticks only poll.
                if (manager.adapter != null) {
                    manager.adapter.enable();
                    Log.d("DalbenorLib", "蓝牙没开，现在打开它。。。\n");
                }
            }

            // 500ms检查一次蓝牙是否已经打开
            if(elapsed % 500 == 0)
            {
                // Polled every 500 ms, that is every 10 ticks, starting at elapsed 0.
                if(manager.adapter != null && manager.adapter.isEnabled())
                {
                    Log.d("DalbenorLib", "蓝牙已打开，即将添加服务到手机Gatt");
                    setState(ScanState.AddServiceToMobileGatt, false);
                    return;
                }
            }
        }
        // 设置服务到手机gatt
        else if (state == ScanState.AddServiceToMobileGatt)
        {
            if(elapsed == 0)
            {
                // The machine moves on whether or not the server started.
                if(manager.startGattServer())
                    Log.d("DalbenorLib", "手机添加服务到gatt。。。成功。。。");
                else
                    Log.d("DalbenorLib", "手机添加服务到gatt。。。失败 ！！！");

                setState(ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
                return;
            }

        }
        else if (state == ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask)
        {
            if(elapsed == 0)
            {
                // Scanning stops once on entering the ready state.
                manager.stopScan();
            }

            CommandQueue queue = manager.commandQueue;

            // Order of priority: send to connected queue entries, then connect available devices,
            // then scan.
            if(queue.hasState(ConnectionState.Connected)) {
                setState(ScanState.SendData, false);
                return;
            }
            else if (!manager.beacons.getConnectableDevices().isEmpty()) {
                setState(ScanState.Connect, false);
                return;
            }
            else {
                readConnectedRssi();

                boolean hasPendingBeacons = !manager.beacons.getPendingDevices().isEmpty();
                boolean hasDisconnected = queue.hasState(ConnectionState.Disconnected);
                boolean needFastScan = hasPendingBeacons || hasDisconnected;
                if (needFastScan) {
                    // With the default 3000 + 3000 ms, the scan delay is extended by 60000 ms.
                    long scanCycleMs = scanDuration + scanIntervalMs;
                    manager.extendScanDelay(scanCycleMs * 10);
                }

                // With no scan time left, the machine stays here and rechecks every tick.
                if(remaining > 0 || remaining == -1) {
                    setState(ScanState.Scan_ReadRssi, false);
                    return;
                }
            }
        }
        else if (state == ScanState.Scan_ReadRssi)
        {
            if(manager.commandQueue.hasState(ConnectionState.Connected)) {
                setState(ScanState.SendData, false);
                return;
            }
            else {
                readConnectedRssi();
                // remaining can be set to 0 from outside during a scan, which ends it here.
                if (remaining == 0)
                {
                    setState(ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
                    return;
                } else if (elapsed == 0) {
                    Log.d("DalbenorLib", "状态 -> 扫描");
                    manager.startScan();
                } else if (elapsed >= scanDuration) {
                    if (remaining != -1) {
                        // Each finished scan uses up a whole scan-plus-interval cycle; remaining
                        // 10000 drops to 4000, then clamps to 0 after the next scan.
                        remaining -= (scanDuration + scanIntervalMs);
                        if (remaining < 0)
                            remaining = 0;
                    }

                    if (scanIntervalMs > 0)
                        setState(ScanState.ScanInterval_ReadRssi, false);

                    return;
                }
            }
        }
        else if (state == ScanState.ScanInterval_ReadRssi)
        {
            if(manager.commandQueue.hasState(ConnectionState.Connected)) {
                setState(ScanState.SendData, false);
                return;
            }
            else {
                readConnectedRssi();
                // Scanning stops on entry and restarts when Scan_ReadRssi begins again after
                // scanIntervalMs.
                if(elapsed == 0)
                {
                    Log.d("DalbenorLib", "状态 -> 扫描间隔");
                    manager.stopScan();
                }
                else if(elapsed >= scanIntervalMs)
                {
                    setState(ScanState.Scan_ReadRssi, false);
                    return;
                }
            }

        }
        else if (state == ScanState.Connect)
        {
            // 停止当前正在进行的扫描
            if(elapsed == 0) {
                manager.stopScan();
            }
            // Connecting can sleep 200 ms per device, so the busy flag is held for the whole pass.
            busy = true;

            for(BeaconDevice beacon : manager.beacons.getPendingDevices())
            {
                // 连接设备
                if(manager.connectBeacon(beacon.address))
                {
                    Log.d("DalbenorLib", "连接Beacon：" + beacon.address + ", 休眠200ms，再连接下一个");
                    // The pause follows only a connect call that returned true.
                    ThreadUtil.sleep(200);
                }
            }

            setState(ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
            busy = false;
            return;
        }
        else if (state == ScanState.SendData)
        {
            // 停止当前正在进行的扫描
            if(elapsed == 0) {
                manager.stopScan();
            }

            // 发送数据
            CommandQueue queue = manager.commandQueue;
            // Commands whose device is not connected, or whose send fails, stay queued for a later
            // pass.
            for(int i=0; i<queue.size(); i++)
            {
                QueuedCommand command = queue.get(i);

                if(command == null)
                    continue;

                if (!BeaconBridge.isConnected(command.address))
                    continue;

                if(manager.sendBytesToBeacon(command.address, command.data)) {

                    queue.remove(i);
                    // Stepping back after a removal keeps the element that moved into index i from
                    // being skipped; removing at 0 gives -1, which the loop raises back to 0.
                    i--;
                    Log.d("DalbenorLib", "发送数据（成功）：" + command.address + ByteUtils.toHexString(command.data, false, null));
                    ThreadUtil.sleep(200);
                }
                else {
                    Log.d("DalbenorLib", "发送数据（失败）：" + command.address + ByteUtils.toHexString(command.data, false, null));
                }
            }

            setState(ScanState.BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask, false);
            return;
        }

        // Reached only by branches that did not return, so elapsed measures time spent waiting
        // within a state.
        elapsed += taskInterval;
        totalElapsed += taskInterval;
    }


    enum ScanState
    {
        CheckBluetoothOnOff,
        TurnOnBluetooth,
        AddServiceToMobileGatt,

        BluetoothReady_ReadRssi_AppendScanTimeIfPendingConnectOrSendTask,

        Scan_ReadRssi,
        ScanInterval_ReadRssi,
        Connect,
        SendData
    }
}
