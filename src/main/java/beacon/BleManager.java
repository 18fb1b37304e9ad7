/*
 * Drives Android Bluetooth LE for beacons. It scans with the legacy startLeScan callback, filters
 * results by RSSI and by name lists before handing them to the beacons registry, and connects to
 * registered beacons as a GATT client. A connection moves through gattMobileCB: once connected it
 * discovers services, then enables notifications on the UART TX characteristic, and only then
 * tells the registry the beacon is connected. Notified and written bytes are decoded as UTF-8 and
 * dispatched on the main looper to registered handlers. initialize must run first because it
 * creates the scanner and the command queue, and on Android 12+ most Bluetooth calls first check
 * the runtime permission.
 */
package beacon;

import static app.AppContext.getAppContext;
import static app.AppContext.getCurrentActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import app.AppContext;

import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import permission.PermissionRequester;

import util.ThreadUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

class BleManager {
  
  /**
   * Set by initialize. While it is non-null, later initialize calls return true immediately.
   */
  BluetoothManager manager;
  BluetoothAdapter adapter;
  /**
   * Local GATT server, opened lazily by startGattServer. It is reset to null when its UART service
   * cannot be added, so the next call starts over.
   */
  BluetoothGattServer gattServer;
  
  /**
   * Holds OnBeaconEventHandler objects as raw elements, which are cast back during dispatch.
   * registerHandler keeps each handler at most once.
   */
  protected List handlers = new ArrayList<>();
  /**
   * Created and started by initialize. Every method here that uses it returns early while it is
   * null.
   */
  private ScanStateTask scanner;
  
  /**
   * Registry of BeaconDevice objects, looked up by MAC address. Scan results, connection attempts,
   * connects and disconnects are all reported to it.
   */
  volatile BeaconScanner beacons = new BeaconScanner(this);
  
  /**
   * Created and attached to this manager in initialize. BeaconBridge routes sendText and sendBytes
   * through it, and handleScanResult asks it whether an address has queued work.
   */
  protected CommandQueue commandQueue;
  
  /**
   * Written through BeaconBridge.setAutoReconnect.
   */
  public boolean autoReconnect = false;
  
  /**
   * Scan results with an RSSI below this many dBm are dropped, but only after the connect-state
   * check in handleScanResult.
   */
  int rssiThreshold = -120;
  
  String deviceName = "JW-ALARM";
  
  /**
   * An empty whitelist lets every name through. Once it holds a name, only listed names are
   * accepted.
   */
  volatile ArrayList nameWhitelist = new ArrayList<>();
  /**
   * Checked before the whitelist, so a name on both lists is rejected.
   */
  volatile ArrayList nameBlacklist = new ArrayList<>();
  volatile ArrayList extraNames = new ArrayList<>();
  
  /**
   * Guards startScan and stopScan, so startLeScan is not called while this manager's scan is
   * active and stopLeScan is not called without one.
   */
  boolean scanning = false;
  
  SensorFilter sensor = new SensorFilter();
  
  /**
   * Set from the scan window passed to BeaconBridge.initialize or BeaconBridge.setScanPeriod.
   */
  public int scanPeriod = 3000;
  
  /**
   * Kept in a field because stopLeScan must receive the same callback object that startLeScan
   * registered.
   */
  BluetoothAdapter.LeScanCallback scanBeacon = (device, rssi, scanRecord) ->
  {
    onLeScan(device, rssi, scanRecord);
  };
  
  
  BleManager()
  {
  }
  
  private void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    handleScanResult(device, rssi, scanRecord);
  }
  
  
  /**
   * Runs on the main thread, posted by notifyBeaconData. If a handler registers or unregisters a
   * handler inside this loop, the list changes mid-iteration and the iterator throws
   * ConcurrentModificationException.
   */
  private void dispatchBeaconData(String address, byte[] bytes, String utf8)
  {
    for (Object handlerObj : handlers)
    {
      OnBeaconEventHandler handler = (OnBeaconEventHandler) handlerObj;
      handler.onBeaconData(address, bytes, utf8);
    }
  }
  
  private void dispatchDataSent(String address, byte[] bytes, String utf8)
  {
    for (Object handlerObj : handlers)
    {
      OnBeaconEventHandler handler = (OnBeaconEventHandler) handlerObj;
      handler.onDataSentToBeacon(address, bytes, utf8);
    }
  }
  
  /**
   * Writes bytes to the beacon's UART RX characteristic and returns true only when Android
   * accepted the write request. Completion is reported later by onCharacteristicWrite through
   * notifyDataSent. It returns false for an unknown address, a GATT without the UART service or
   * the RX characteristic, or a missing connect permission. A beacon with no gatt yet throws
   * NullPointerException, which the catch turns into false.
   */
  boolean sendBytesToBeacon(String mac, byte[] bytes)
  {
    try
    {
      BeaconDevice beacon = beacons.findDevice(mac);
      
      if (beacon == null)
      {
        Log.d("DalbenorLib", "找不到Beacon，所以发送数据失败！");
        return false;
      }
      
      BluetoothGattService uartSvc = beacon.gatt.getService(BleUuids.uartServiceUuid());
      
      if (uartSvc == null)
      {
        Log.d("DalbenorLib", "Beacon不支持Uart服务，发送数据失败");
        return false;
      }
      
      BluetoothGattCharacteristic chaRx = uartSvc.getCharacteristic(BleUuids.rxCharUuid());
      if (chaRx == null)
      {
        Log.d("DalbenorLib", "Beacon不支持CHAR_RX，发送数据失败");
        return false;
      }
      
      // The value is stored on the characteristic before the permission check, so it stays set
      // even when the method then returns false.
      chaRx.setValue(bytes);
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        Context appContext = AppContext.getCurrentActivity();
        
        // From Android 12, writes need BLUETOOTH_CONNECT at runtime. Without it, a permission
        // request is raised and this send fails rather than waiting for the answer.
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
            PackageManager.PERMISSION_GRANTED)
        {
          PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
          
          return false;
        }
      }
      
      boolean success = beacon.gatt.writeCharacteristic(chaRx);
      
      if (success)
      {
        Log.d("DalbenorLib", "写Chara--成功");
      } else
      {
        Log.d("DalbenorLib", "写Chara--失败");
      }
      return success;
    }
    catch (Exception e)
    {
      Log.d("DalbenorLib", "sendBytesToBeacon: 异常 ==> " + e.getMessage());
    }
    return false;
  }
  
  
  /**
   * An unknown address gets a new BeaconDevice so that its visible flag is kept. handleScanResult
   * later switches the scanner to Connect when it sees a known visible beacon. Disabling marks the
   * beacon Disconnecting and hands over to disconnectBeacon, which clears visible again and
   * disconnects it.
   */
  public void setBeaconEnabled(String address, boolean enabled)
  {
    BeaconDevice device = null;
    if (beacons.findDevice(address) != null)
    {
      device = beacons.findDevice(address);
    } else
    {
      device = new BeaconDevice(address);
      beacons.registerDevice(device);
    }
    device.visible = enabled;
    
    if (!enabled)
    {
      device.setConnectionState(ConnectionState.Disconnecting);
      disconnectBeacon(address);
    }
  }
  
  /**
   * Before initialize there is no scanner, and the values are dropped.
   */
  public void setScanWindow(long requestInterval, long actualScanTime)
  {
    if (scanner == null)
    {
      return;
    }
    
    scanner.scanDuration = actualScanTime;
    scanner.scanIntervalMs = requestInterval;
  }
  
  public void resetScanTimer(long ms)
  {
    if (scanner == null)
    {
      return;
    }
    scanner.setRemaining(ms);
  }
  
  /**
   * Starts a legacy LE scan unless one is already running or there is no adapter. If
   * BLUETOOTH_SCAN is missing on Android 12+, the permission is requested and scanning stays
   * false, so a later call tries again. A failed startLeScan also leaves scanning false.
   */
  public void startScan()
  {
    if (!scanning && (adapter != null))
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        Context appContext = getCurrentActivity();
        
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_SCAN") !=
            PackageManager.PERMISSION_GRANTED)
        {
          PermissionRequester.request(Manifest.permission.BLUETOOTH_SCAN, 0);
          return;
        }
      }
      
      if (adapter.startLeScan(scanBeacon))
      {
        scanning = true;
        Log.d("DalbenorLib", "启动BLE扫描成功！");
      } else
      {
        Log.d("DalbenorLib", "启动BLE扫描失败！");
      }
    }
  }
  
  /**
   * Stops only a scan this manager started. If the permission is missing, stopLeScan is not called
   * and scanning stays true.
   */
  public void stopScan()
  {
    if (scanning && (adapter != null))
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        Context appContext = getCurrentActivity();
        
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_SCAN") !=
            PackageManager.PERMISSION_GRANTED)
        {
          PermissionRequester.request(Manifest.permission.BLUETOOTH_SCAN, 0);
          return;
        }
      }
      
      adapter.stopLeScan(scanBeacon);
      scanning = false;
      Log.d("DalbenorLib", "停止BLE扫描");
    }
  }
  
  /**
   * Null and repeated names are ignored. Adding the first name switches the filter in
   * handleScanResult from accepting every name to accepting only listed names.
   */
  public void addNameWhitelist(String name)
  {
    if (name == null)
    {
      return;
    }
    
    if (nameWhitelist.contains(name))
    {
      return;
    }
    
    nameWhitelist.add(name);
  }
  
  /**
   * Opens the local GATT server once and publishes a UART service whose RX characteristic accepts
   * writes without response and supports notify. A second call after success only logs and returns
   * true. If adding the characteristic or the service fails, the server is closed and set to null
   * so a later call retries from scratch.
   */
  boolean startGattServer()
  {
    if (gattServer == null)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        Context appContext = getCurrentActivity();
        
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
            PackageManager.PERMISSION_GRANTED)
        {
          PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
          return false;
        }
      }
      
      gattServer = manager.openGattServer(
     getCurrentActivity(),
          gattServerCB);
      
      if (gattServer == null)
      {
        Log.d("DalbenorLib", "open Gatt Server failed! XXX");
        return false;
      }
      
      ThreadUtil.sleep(100);
      
      BluetoothGattService mobileUartSvc = new BluetoothGattService(BleUuids.uartServiceUuid(),
          BluetoothGattService.SERVICE_TYPE_PRIMARY);
      BluetoothGattCharacteristic mobileUartChar = new BluetoothGattCharacteristic(BleUuids.rxCharUuid(),
          BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
      if (!mobileUartSvc.addCharacteristic(mobileUartChar))
      {
        Log.d("DalbenorLib",
            "失败了 ==> mobileUartSvc.addCharacteristic(mobileUartChar)");
        gattServer.close();
        gattServer = null;
        return false;
      }
      
      if (!gattServer.addService(mobileUartSvc))
      {
        Log.d("DalbenorLib",
            "失败了 ==> _gattMobile.addService(mobileUartSvc)");
        gattServer.close();
        gattServer = null;
        return false;
      }
      
      Log.d("DalbenorLib",
          "成功 ==> 给手机Gatt添加Uart服务");
      
    } else
    {
      Log.d("DalbenorLib",
          "已经给手机Gatt添加过Uart服务，直接返回，避免重复添加！");
    }
    return true;
  }
  
  /**
   * Every callback is empty, so this code sends no reply to read or write requests reaching the
   * local server and does not track connection changes.
   */
  BluetoothGattServerCallback gattServerCB = new BluetoothGattServerCallback()
  {
    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
    {
    }
    
    @SuppressLint("MissingPermission")
    @Override
    public void onServiceAdded(int status, BluetoothGattService service)
    {
    }
    
    @Override
    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                            BluetoothGattCharacteristic characteristic)
    {
    }
    
    @Override
    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattCharacteristic characteristic,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset,
                                             byte[] value)
    {
    }
    
    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                                        BluetoothGattDescriptor descriptor)
    {
    }
    
    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                         BluetoothGattDescriptor descriptor,
                                         boolean preparedWrite, boolean responseNeeded, int offset,
                                         byte[] value)
    {
    }
    
    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute)
    {
    }
  };
  
  /**
   * Adds time to the scanner's remaining delay only when ms is positive and remaining is not
   * negative. A remaining of 500 with ms 2000 becomes 2500, while a negative remaining or a
   * non-positive ms leaves it unchanged.
   */
  public void extendScanDelay(long ms)
  {
    if (scanner == null)
    {
      return;
    }
    
    if (ms > 0 && scanner.remaining >= 0)
    {
      scanner.remaining += ms;
    }
  }
  
  /**
   * Called when connectGatt returns null. It pushes the scan timer back by twice one
   * scan-plus-interval period (scanDuration 3000 and scanIntervalMs 1000 add 8000 ms), then
   * restarts the scan cycle. Both steps go through BeaconBridge, so they act on the manager stored
   * there.
   */
  void onConnectFailed(String address)
  {
    Log.d("DalbenorLib",
        "BT连接失败XXX，因为还没有扫描到过此设备，没有对应的gatt，SDK里自动申请一个扫描周期 => " +
            address);
    
    if (scanner == null)
    {
      return;
    }
    
    BeaconBridge.extendScanDelay(
        2l * (scanner.scanDuration + scanner.scanIntervalMs));
    BeaconBridge.runScanCycle();
  }
  
  /**
   * visible is cleared before the GATT disconnect, so the STATE_DISCONNECTED callback that follows
   * does not switch the scanner to CheckBluetoothOnOff. Without BLUETOOTH_CONNECT on Android 12+,
   * it returns before beacon.disconnect and the beacon is left in Disconnecting. The gatt is
   * disconnected but not closed here; connectBeacon closes it on the next attempt.
   */
  @SuppressLint("MissingPermission")
  public void disconnectBeacon(String mac)
  {
    BeaconDevice beacon = beacons.findDevice(mac);
    if (beacon == null)
    {
      return;
    }
    
    beacon.visible = false;
    beacon.setConnectionState(ConnectionState.Disconnecting);
    
    
    if (beacon.gatt != null)
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        Context appContext = getCurrentActivity();
        
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
            PackageManager.PERMISSION_GRANTED)
        {
          PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
          return;
        }
      }
      
      beacon.gatt.disconnect();
    }
    beacon.disconnect();
    
    Log.d("DalbenorLib", "beacon断开了，BTClass.disconnectBeacon");
  }
  
  /**
   * Connects only to beacons already in the registry, resolving the BluetoothDevice from the
   * stored address on first use. Any previous gatt is closed first, so each beacon holds at most
   * one client connection. connectGatt with autoConnect false then starts a direct attempt, whose
   * progress arrives in gattMobileCB. A true result means the attempt started, not that the link
   * is up; exceptions, such as one for an invalid address, are logged and give false.
   */
  @SuppressLint("MissingPermission")
  boolean connectBeacon(String mac)
  {
    if (adapter == null)
    {
      return false;
    }
    BeaconDevice beacon = beacons.findDevice(mac);
    if (beacon != null)
    {
      try
      {
        if (beacon.device == null)
        {
          beacon.device = adapter.getRemoteDevice(beacon.address);
        }
        
        if (beacon.device != null)
        {
          
          // 首先关闭上次可能打开了gatt
          if (beacon.gatt != null)
          {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
              Context appContext = getCurrentActivity();
              
              if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
                  PackageManager.PERMISSION_GRANTED)
              {
                PermissionRequester.request(
                    Manifest.permission.BLUETOOTH_CONNECT, 0);
                return false;
              }
            }
            beacon.gatt.close();
            beacon.gatt = null;
          }
          
          // 新的连接需要新的gatt
          BluetoothGatt newGatt = beacon.device.connectGatt(
              getCurrentActivity(),
              false, gattMobileCB);
          if (newGatt != null)
          {
            beacons.onConnecting(mac, newGatt);
            beacon.gatt = newGatt;
            return true;
          } else
          {
            // A null gatt means the attempt could not start, so onConnectFailed schedules another
            // scan cycle.
            onConnectFailed(beacon.address);
          }
        }
      }
      catch (Exception er)
      {
        Log.d("DalbenorLib", er.getMessage() != null ? er.getMessage() : "");
      }
    }
    return false;
  }
  

  /**
   * Enabling notifications takes two steps. setCharacteristicNotification routes TX updates to
   * onCharacteristicChanged locally, and writing ENABLE_NOTIFICATION_VALUE to the client
   * configuration descriptor asks the beacon to send them. The returned result only says the
   * descriptor write was queued. A beacon without a gatt, or a TX characteristic without that
   * descriptor, throws NullPointerException, which is caught here as false.
   */
  @SuppressLint("MissingPermission")
  boolean enableNotifications(String address)
  {
    try
    {
      BeaconDevice bcn = beacons.findDevice(address);
      if (bcn == null)
      {
        Log.d("DalbenorLib", "beacon 对象为空！！！");
        return false;
      }
      
      BluetoothGattService beaconUartService = bcn.gatt.getService(BleUuids.uartServiceUuid());
      if (beaconUartService == null)
      {
        Log.d("DalbenorLib", "beaconUartService 为空！！！");
        return false;
      }
      
      BluetoothGattCharacteristic TxChar = beaconUartService.getCharacteristic(BleUuids.txCharUuid());
      if (TxChar == null)
      {
        Log.d("DalbenorLib", "TxChar 为空！！！");
        return false;
      }
      
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {
        
        Context appContext = getCurrentActivity();
        
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
            PackageManager.PERMISSION_GRANTED)
        {
          PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
          return false;
        }
      }
      
      bcn.gatt.setCharacteristicNotification(TxChar, true);
      BluetoothGattDescriptor desc = TxChar.getDescriptor(
          BleUuids.clientConfigUuid());
      desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      
      boolean success = bcn.gatt.writeDescriptor(desc);
      if (!success)
      {
        Log.d("DalbenorLib", "beacon._gatt.writeDescriptor(desc); 初始化写失败");
      }
      return success;
    }
    catch (Exception er)
    {
      Log.d("DalbenorLib", "enableNotifications: 异常 ==> " + er);
    }
    return false;
  }
  
  /**
   * Passes sensor readings to the SensorFilter; BeaconBridge.isSensorActive reads its state back.
   */
  void updateSensor(boolean active, float[] vectorFx)
  {
    if (sensor != null)
    {
      sensor.apply(active, vectorFx);
    }
  }
  
  /**
   * Asks the scanner to restart its cycle. The call is ignored before initialize.
   */
  public void runScanCycle()
  {
    if (scanner == null)
    {
      return;
    }
    scanner.restartScan();
  }
  
  public BeaconDevice getBeacon(String address)
  {
    return beacons.findDevice(address);
  }
  
  public ConnectionState getConnectionState(String address)
  {
    BeaconDevice beacon = getBeacon(address);
    
    if (beacon == null)
    {
      return ConnectionState.Disconnected;
    }
    
    return beacon.getState();
  }
  
  public String getLocalName()
  {
    return this.deviceName;
  }
  
  List getHandlers()
  {
    return this.handlers;
  }
  
  /**
   * Steps run in order: manager, then adapter, then the command queue, then the scanner, which
   * starts with scanRequestIntervalMs as its rssiPeriod. A missing service or adapter, or any
   * exception, shows a long Toast on the current activity and returns false.
   */
  public boolean initialize(int scanRequestIntervalMs)
  {
    if (manager != null)
    {
      return true;
    }
    
    try
    {
      manager = (BluetoothManager) getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
      
      if (manager == null)
      {
        Toast.makeText(getCurrentActivity(),
                "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                Toast.LENGTH_LONG)
            .show();
        
        return false;
      }
      adapter = manager.getAdapter();
      
      if (adapter == null)
      {
        Toast.makeText(getCurrentActivity(),
                "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
                Toast.LENGTH_LONG)
            .show();
        
        return false;
      }
      
      if (commandQueue == null)
      {
        commandQueue = new CommandQueue();
        commandQueue.attach(this);
      }
      
      if (scanner == null)
      {
        scanner = new ScanStateTask();
        scanner.rssiPeriod = scanRequestIntervalMs;
        scanner.start(this);
      }
      return true;
    }
    catch (Exception er)
    {
      Log.d("DalbenorLib", er.getMessage() != null ? er.getMessage() : "");
      Toast.makeText(getCurrentActivity(),
              "Bluetooth can NOT work properly, please turn on Bluetooth & GPS, accept all permission requests!",
              Toast.LENGTH_LONG)
          .show();
      return false;
    }
  }
  
  /**
   * Registering the same handler twice keeps one entry, and unregistering a handler that is absent
   * changes nothing.
   */
  public void registerHandler(OnBeaconEventHandler handler, boolean register)
  {
    if (register)
    {
      if (!this.handlers.contains(handler))
      {
        this.handlers.add(handler);
      }
    } else
    {
      this.handlers.remove(handler);
    }
  }
  
  /**
   * Filters one scan result. A known beacon that is visible or has queued commands switches the
   * scanner to Connect before any filter runs, so even a weak or blacklisted result triggers it.
   * After that, results below rssiThreshold, blacklisted names and, when the whitelist is
   * non-empty, unlisted names are dropped, and the rest go to the registry. With whitelist [A], a
   * device named B or one with no name is dropped; with an empty whitelist, both pass.
   */
  void handleScanResult(BluetoothDevice device, int RSSI, byte[] scanRecord)
  {
    if (device == null || scanRecord == null)
    {
      return;
    }
    
    // On Android 12+, reading the device name needs BLUETOOTH_CONNECT, so without it the whole
    // result is skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
    {
      Context appContext = getCurrentActivity();
      
      if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
          PackageManager.PERMISSION_GRANTED)
      {
        PermissionRequester.request(Manifest.permission.BLUETOOTH_CONNECT, 0);
        return;
      }
    }
    
    String scanedName = device.getName();
    String address = device.getAddress();
    
    if (address == null || 0 == address.length())
    {
      return;
    }
    
    BeaconDevice existBcn = beacons.findDevice(address);
    
    if ((existBcn != null) && (existBcn.visible || commandQueue.hasPending(address)))
    {
      scanner.setState(ScanStateTask.ScanState.Connect, false);
    }
    
    if (RSSI < rssiThreshold)
    {
      return;
    }
    
    boolean whiteListed =
        (nameWhitelist.size() > 0) &&
            nameWhitelist.contains(scanedName);
    
    boolean blackListed =
        (nameBlacklist.size() > 0) &&
            nameBlacklist.contains(scanedName);
    
    if (blackListed)
    {
      return;
    }
    
    if (whiteListed || (nameWhitelist.size() == 0))
    {
      beacons.onScanResult(address, device, RSSI, scanRecord);
    }
  }
  
  /**
   * Decodes the bytes on the calling GATT thread and posts the dispatch to the main looper, so
   * handlers run on the main thread and receive both the raw bytes and the string. Malformed UTF-8
   * becomes replacement characters rather than an exception. The catch is only for an unsupported
   * charset, and Java always supports UTF-8.
   */
  void notifyBeaconData(String address, byte[] bytes)
  {
    if (bytes == null)
    {
      return;
    }
    
    try
    {
      String asUtf8 = new String(bytes, "UTF-8");
      new Handler(Looper.getMainLooper())
          .post(() -> dispatchBeaconData(address, bytes, asUtf8));
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Uses the same decoding and main-thread posting as notifyBeaconData, but handlers receive
   * onDataSentToBeacon.
   */
  void notifyDataSent(String address, byte[] bytes)
  {
    if (bytes == null)
    {
      return;
    }
    
    try
    {
      String asUtf8 = new String(bytes, "UTF-8");
      new Handler(Looper.getMainLooper())
          .post(() -> dispatchDataSent(address, bytes, asUtf8));
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Delegates to the registry and returns whatever it reports as removed.
   */
  public BeaconDevice removeBeacon(String address)
  {
    return beacons.removeDevice(address);
  }
  
  /**
   * One client callback shared by every beacon connection. Each callback finds its beacon by the
   * device address, so a single instance serves all of them.
   */
  BluetoothGattCallback gattMobileCB = new BluetoothGattCallback()
  {
    
    // On connect, it starts service discovery, which continues in onServicesDiscovered. On
    // disconnect, it tells the registry, and if the beacon is still visible the scanner is sent to
    // CheckBluetoothOnOff. Any non-success status, in either state, also delays scanning by 2 ×
    // (scanDuration + scanIntervalMs).
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
      String address = gatt.getDevice().getAddress();
      
      if (newState == BluetoothProfile.STATE_CONNECTED)
      {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
          Context appContext = getCurrentActivity();
          
          if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.BLUETOOTH_CONNECT") !=
              PackageManager.PERMISSION_GRANTED)
          {
            PermissionRequester.request(
                Manifest.permission.BLUETOOTH_CONNECT, 0);
            return;
          }
        }
        
        boolean success = gatt.discoverServices();
        
        if (!success)
        {
          Log.d("DalbenorLib",
              "调用gatt.discoverServices()返回失败");
        }
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
      {
        beacons.onDisconnected(address);
        Log.d("DalbenorLib", "beacon断开了，BTClass.onConnectionStateChange");
        
        
        BeaconDevice beacon = beacons.findDevice(address);
        if (beacon != null && beacon.visible)
        {
          scanner.setState(ScanStateTask.ScanState.CheckBluetoothOnOff, false);
        }
      }
      
      if (status != BluetoothGatt.GATT_SUCCESS)
      {
        BeaconBridge.extendScanDelay(2l * (scanner.scanDuration + scanner.scanIntervalMs));
      }
    }
    
    // The gatt from the callback replaces the stored one. The beacon is reported connected as soon
    // as the notification descriptor write is queued, without waiting for that write to complete.
    // A failed discovery or a failed notification setup is reported to the registry as a
    // disconnect.
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
      String address = gatt.getDevice().getAddress();
      
      // 查找有没有对应的BeaconDevice
      BeaconDevice beacon = beacons.findDevice(gatt.getDevice().getAddress());
      if (beacon == null)
      {
        return;
      }
      
      // 当服务已经被发现
      beacon.gatt = gatt;
      if (status == BluetoothGatt.GATT_SUCCESS)
      {
        if (enableNotifications(address))
        {
          beacons.onConnected(address, gatt);
        } else
        {
          // 通知使能失败，就当作连接断开了
          beacons.onDisconnected(address);
          Log.d("DalbenorLib", "Beacon断开了，enableBeaconTXNotification 失败");
        }
      } else
      {
        Log.d("DalbenorLib", "Beacon断开了，onServicesDiscovered返回失败");
        beacons.onDisconnected(address);
      }
    }
    
    // Only notifications from the TX characteristic are forwarded; the bytes come from the
    // characteristic object's stored value.
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic charaNew)
    {
      String address = gatt.getDevice().getAddress();
      
      if (charaNew.getUuid().equals(BleUuids.txCharUuid()))
      {
        byte[] data = charaNew.getValue();
        notifyBeaconData(address, data);
      }
    }
    
    // Successful reads of the TX characteristic are delivered the same way as notifications;
    // failed reads are only logged.
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic charaRead,
                                     int status)
    {
      String address = gatt.getDevice().getAddress();
      
      if (status == BluetoothGatt.GATT_SUCCESS)
      {
        if (charaRead.getUuid().equals(BleUuids.txCharUuid()))
        {
          notifyBeaconData(gatt.getDevice().getAddress(), charaRead.getValue());
        }
      } else
      {
        Log.d("DalbenorLib",
            "失败：手机主动读取Beacon数据失败：Beacon(" + address + ")");
      }
    }
    
    // Only successful writes to the RX characteristic are reported as sent, carrying the
    // characteristic's current value. Insufficient authentication is logged, and other failures
    // are ignored.
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic charaWritten,
                                      int status)
    {
      if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
      {
        Log.d("DalbenorLib", "BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION");
      } else if (status == BluetoothGatt.GATT_SUCCESS)
      {
        String uuid = charaWritten.getUuid().toString();
        String uuidUartRx = BleUuids.rxCharUuid().toString();
        
        if (uuid.equals(uuidUartRx))
        {
          String address = gatt.getDevice().getAddress();
          byte[] bytes = charaWritten.getValue();
          
          notifyDataSent(address, bytes);
        }
      }
    }
    
    // Stores an RSSI read over the connection on the matching beacon; unknown addresses are
    // ignored.
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int readRssi, int status)
    {
      String address = gatt.getDevice().getAddress();
      
      BeaconDevice beacon = beacons.findDevice(address);
      if (beacon != null)
      {
        beacon.updateRssi(readRssi);
      }
    }
  };
}
