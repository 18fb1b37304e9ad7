/*
 * Exposes the package's Bluetooth beacon manager through static methods, keeping one BleManager in
 * _core, which initialize creates on its first call. Every other method forwards to that instance.
 * Until initialize has run, each one does nothing or returns a default: a null beacon, the
 * Disconnected state, an empty name, an empty handler list or false. estimateDistance and
 * rssiToLevelIndex are plain arithmetic and need no manager.
 */
package beacon;

import cn.dalbenor.lib.bluetooth.OnBeaconEventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade over the single {@link BleManager} instance.
 */
public abstract class BeaconBridge {
  
  /**
   * Volatile so that a manager created on one thread is seen by calls on other threads. It stays
   * null until initialize runs, and nothing here clears it.
   */
  static volatile BleManager _core;

  public static void addNameWhitelist(String name)
  {
    if (_core != null)
    {
      _core.addNameWhitelist(name);
    }
  }

  public static void sendText(String mac, String text)
  {
    if (_core != null)
    {
      _core.commandQueue.sendText(mac, text);
    }
  }
  
  public static void sendBytes(String mac, byte[] bytes)
  {
    if (_core != null)
    {
      _core.commandQueue.sendBytes(mac, bytes);
    }
  }
  
  public static void extendScanDelay(long ms)
  {
    if (_core != null)
    {
      _core.extendScanDelay(ms);
    }
  }
  
  
  /** Estimates the distance from the measured RSSI, the reference TX power and the path-loss factor. */
  public static double estimateDistance(int txPowerDbm, float n, int rssi)
  {
    // Computes 10^((|rssi| - |tx|) / (10·n)). For example, tx -59, n 2 and rssi -79 give
    // 10^(20/20) = 10, and an rssi equal to tx gives 1. Because absolute values are taken, the
    // sign of the inputs does not matter.
    int absTxPower = Math.abs(txPowerDbm);
    return Math.pow(10.0, (Math.abs(rssi) - absTxPower) / (n * 10.0F));
  }
  
  /** Maps an RSSI onto a signal level between 0 and 5. */
  public static int rssiToLevelIndex(int maxRssi, float minRssi, int rssi)
  {
    // The division is in float because minRssi is a float. With maxRssi -40, minRssi -100 and rssi
    // -70: (-30)/(-60) = 0.5, so (1 - 0.5) * 5 = 2.5, which rounds to 3. An rssi of -40 gives 5,
    // -100 gives 0, and readings past either end are clamped below.
    int level = Math.round((1.0F - (rssi - maxRssi) / (minRssi - maxRssi)) * 5.0F);
    if (level < 0)
    {
      level = 0;
    } else if (level > 5)
    {
      level = 5;
    }
    return level;
  }
  
  public static void updateSensor(boolean active, float[] values)
  {
    if (_core != null)
    {
      _core.updateSensor(active, values);
    }
  }
  
  public static void runScanCycle()
  {
    if (_core != null)
    {
      _core.runScanCycle();
    }
  }
  public static BeaconDevice getBeacon(String address)
  {
    if (_core != null)
    {
      return _core.getBeacon(address);
    }
    return null;
  }
  
  /**
   * An unknown address and an uninitialized bridge both report Disconnected.
   */
  public static ConnectionState getConnectionState(String address)
  {
    BeaconDevice beacon = getBeacon(address);
    
    if (beacon == null)
    {
      return ConnectionState.Disconnected;
    }
    
    return beacon.getState();
  }
  
  public static String getLocalName()
  {
    if (_core != null)
    {
      return _core.getLocalName();
    }
    return "";
  }
  /**
   * Without a manager this returns a fresh empty list, so anything added to it registers nothing.
   */
  static List getHandlers()
  {
    if (_core != null)
    {
      return _core.getHandlers();
    }
    return new ArrayList<>();
  }
  
  /**
   * Only the first call creates the manager, storing scanWindowMs as its scanPeriod before
   * initializing it. Once _core is set, later calls return true without initializing again,
   * whatever the first result was, and their arguments are ignored.
   */
  public static boolean initialize(int scanRequestIntervalMs, int scanWindowMs)
  {
    if (_core == null)
    {
      _core = new BleManager();
      _core.scanPeriod = scanWindowMs;
      return _core.initialize(scanRequestIntervalMs);
    }
    return true;
  }
  
  public static boolean isConnected(String address)
  {
    return ConnectionState.Connected == getConnectionState(address);
  }
  
  public static boolean isSensorActive()
  {
    if (_core != null)
    {
      if (_core.sensor != null)
      {
        return _core.sensor.isActive();
      }
    }
    return false;
  }
  
  public static void registerHandler(OnBeaconEventHandler handler, boolean register)
  {
    if (_core != null)
    {
      _core.registerHandler(handler, register);
    }
  }
  
  public static void removeBeacon(String address)
  {
    if (_core != null)
    {
      _core.removeBeacon(address);
    }
  }
  
  public static void setScanPeriod(int scanWindowMs)
  {
    if (_core != null)
    {
      _core.scanPeriod = scanWindowMs;
    }
  }
  
  public static void setBeaconEnabled(String address, boolean visible)
  {
    if (_core != null)
    {
      _core.setBeaconEnabled(address, visible);
    }
  }
  
  public static void setAutoReconnect(boolean mode)
  {
    if (_core != null)
    {
      _core.autoReconnect = mode;
    }
  }
  
  public static void resetScanTimer(long ms)
  {
    if (_core != null)
    {
      _core.resetScanTimer(ms);
    }
  }
  
  public static void setScanWindow(long requestInterval, long actualScanTime)
  {
    if (_core != null)
    {
      _core.setScanWindow(requestInterval, actualScanTime);
      
    }
  }
}
