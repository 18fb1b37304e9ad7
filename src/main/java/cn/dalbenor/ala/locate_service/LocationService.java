/*
 * Tracks the phone's position from both the GPS and the network providers and passes each accepted
 * fix to MainService, which holds the latest latitude, longitude and address. startLocate waits
 * for location permission, then registers a satellite status callback and both location listeners;
 * stopLocate removes them. The status callback keeps a count of the satellites used in the current
 * fix. The GPS listener reads that count and drops fixes backed by fewer than three satellites,
 * while network fixes are always accepted. Each accepted fix starts an AsyncTaskToGetAddressName,
 * and when that task completes it notifies onPhoneLocationChangedEventHandler.
 */
package cn.dalbenor.ala.locate_service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.OnPhoneLocationChangedEventListener;
import cn.dalbenor.ala.R;
import cn.dalbenor.lib.util.PermissionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationService {

    /**
     * Called from AsyncTaskToGetAddressName once the address lookup finishes, through
     * MainService._locationService rather than through this reference. The listeners are not
     * called when coordinates first arrive.
     */
    public List<OnPhoneLocationChangedEventListener> onPhoneLocationChangedEventHandler = new ArrayList<OnPhoneLocationChangedEventListener>();

    private Context _context;
    private LocationManager _locationMgr = null;
    private boolean _isGPSEnabled = false;
    private boolean _isNetworkEnabled = false;
    GpsStatus.Listener _gpsStatusListener;
    GnssStatus.Callback _gnssStatusCallback;
    /**
     * Written by whichever satellite status callback is active and read by the GPS listener. It
     * starts at 0, so GPS fixes are ignored until a status event reports three or more satellites
     * used in the fix.
     */
    int _countOfSatelliteWhichAreUsedInFix = 0;
    /**
     * Main-looper handler used only for startLocate retries, so stopLocate can cancel all of them
     * with one call.
     */
    private Handler _retryHandler = new Handler(Looper.getMainLooper());

    // 计算两个经纬度之间的距离
    public static double distance(double lat1, double lon1, double lat2,
                                  double lon2) {

        // Haversine formula; the result is in the unit of ER, which is Earth's radius in miles.
        // Example: two points one degree of latitude apart on the same meridian give c ≈ 0.017453
        // rad, or about 69.1 miles.
        double ER = 3958.75;
        double latDiff = Math.toRadians(lat2 - lat1);
        double lonDiff = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2)
                + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDiff / 2)
                * Math.sin(lonDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = ER * c;

        return distance;
    }

    private LocationListener _locationListenerForGPS = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if (_countOfSatelliteWhichAreUsedInFix >= 3) {
                updatePhoneLocation_tryToGetAddressName(location, _context);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Network fixes skip the satellite check, so they update the position even while GPS has no
     * usable fix.
     */
    private LocationListener _locationListenerForNetwork = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            updatePhoneLocation_tryToGetAddressName(location, _context);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    };

    /**
     * Chooses the satellite status API by SDK level: GnssStatus.Callback from API 24 (N) upward,
     * GpsStatus.Listener below that. Only that one field is set, and startLocate and stopLocate
     * branch on the same check, so they use the same object.
     */
    public LocationService(Context context) {
        this._context = context;
        if (_locationMgr == null) {
            _locationMgr = (LocationManager) _context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            this._gnssStatusCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    PermissionHelper.ensurePermissions_location();
                    // Retrieve the number of satellites available
                    int satellites = status.getSatelliteCount();
                    int count = 0;
                    // Counts every satellite the status marks as used in the fix. For example, 8
                    // visible satellites with 4 used gives a count of 4, which lets GPS fixes
                    // through.
                    for (int i = 0; i < satellites; i++) {
                        if (status.usedInFix(i)) {
                            count++;
                        }
                    }
                    _countOfSatelliteWhichAreUsedInFix = count;
                }
            };
        } else {
            this._gpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX: {
                        }
                        break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            // Without fine location permission, this requests it with code 16 and
                            // returns, leaving the previous count in place.
                            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                PermissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 16);
                                return;
                            }
                            GpsStatus gpsStatus = _locationMgr.getGpsStatus(null);
                            int maxSatellites = gpsStatus.getMaxSatellites();
                            Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
                            // Count the satellites used in the current fix
                            int count = 0;
                            // The loop also stops once count exceeds maxSatellites, so the stored
                            // count is at most maxSatellites + 1.
                            while (iters.hasNext() && count <= maxSatellites) {
                                if (iters.next().usedInFix()) {
                                    count++;
                                }
                            }
                            _countOfSatelliteWhichAreUsedInFix = count;
                            break;
                        case GpsStatus.GPS_EVENT_STARTED:
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            break;
                    }

                }
            };
        }
    }

    /**
     * Without location permission, it reschedules itself every 5000 ms on the main looper until
     * permission is granted or stopLocate clears the pending retry. With permission, it records
     * which providers are enabled and registers the status callback only when fine location is
     * granted. It then asks both providers for updates at most every 5000 ms and 3 m, and pushes
     * the last known network location at once, so a position is set before the first update
     * arrives.
     */
    @SuppressLint("NewApi")
    public void startLocate() {
        if (PermissionHelper.hasLocationPermission() == false) {
            _retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startLocate();
                }
            }, 5000);
        } else {
            // 获取 GPS 和 网络状态
            this._isGPSEnabled = this._locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this._isNetworkEnabled = this._locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                if (PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    this._locationMgr.registerGnssStatusCallback(_gnssStatusCallback);
                }
            } else {
                if (PermissionHelper.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //  API <24 时
                    this._locationMgr.addGpsStatusListener(_gpsStatusListener);
                }
            }
            // 启动 Gps Listener
            this._locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 3, this._locationListenerForGPS);
            // 启动 Network Listener
            this._locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 3, this._locationListenerForNetwork);
            // 现在就取一次
            Location location = this._locationMgr
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                updatePhoneLocation_tryToGetAddressName(location, _context);
            }
        }
    }

    /**
     * Cancels pending retries before removing the listeners, so a retry cannot register them again
     * afterwards. It removes the status callback that matches the SDK branch chosen in the
     * constructor.
     */
    public void stopLocate() {
        _retryHandler.removeCallbacksAndMessages(null);
        if (this._locationMgr != null) {
            this._locationMgr.removeUpdates(_locationListenerForGPS);
            this._locationMgr.removeUpdates(_locationListenerForNetwork);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                this._locationMgr.unregisterGnssStatusCallback(_gnssStatusCallback);
            } else {
                this._locationMgr.removeGpsStatusListener(_gpsStatusListener);
            }
        }
    }

    /**
     * Stores the coordinates in MainService right away and resets the address to the failure text;
     * the started task replaces that text when its lookup finishes. The failure string comes from
     * _context, while the task gets the context passed in.
     */
    private void updatePhoneLocation_tryToGetAddressName(Location location, Context context) {
        MainService._phoneLatNow = location.getLatitude();
        MainService._phoneLngNow = location.getLongitude();
        MainService._phoneAddrNow = _context.getString(R.string.failed_get_location_information);
        if (location != null) {
            new AsyncTaskToGetAddressName(context, location).execute("", "", "");
        }
    }
}
