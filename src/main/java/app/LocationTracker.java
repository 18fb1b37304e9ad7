/*
 * Singleton that starts location updates and, for each fix, stores the raw location and a copy
 * converted by CoordTransform, then passes both to every object in the static listeners list.
 * startLocating reads its context from AppContext, so AppContext.init must run first. It may open
 * the location settings screen. Without location permission it asks for permission and returns
 * without subscribing.
 */
package app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import permission.PermissionRequester;

import java.util.ArrayList;

public class LocationTracker {

    static LocationTracker instance;

    /**
     * Each element is cast to OnCoordinatesChanged when a fix arrives, so only implementations of
     * that interface may be added.
     */
    public static ArrayList listeners = new ArrayList();

    Location gpsLocation = null;

    Location convertedLocation = null;


    /**
     * Request code handed to PermissionRequester for matching the permission result.
     */
    public static int permissionRequestCode = 100;


    LocationManager locationManager = null;

    String provider = null;

    public interface OnCoordinatesChanged {

        void onChange(Location gpsLocation, Location convertedLocation);
    }

    public static LocationTracker getInstance() {

        if (instance == null) {

            instance = new LocationTracker();
        }

        return instance;
    }

    public Location getConvertedLocation() {

        return convertedLocation;
    }

    public Location getGpsLocation() {

        return gpsLocation;
    }

    public void startLocating() {

        Context context = AppContext.getAppContext();

        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Opens the location settings screen if GPS is off; the method carries on without waiting
        // for the user.
        setGpsEnabled(true);

        Criteria criteria = new Criteria();

        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        criteria.setAltitudeRequired(false);

        criteria.setBearingRequired(false);

        criteria.setSpeedRequired(false);

        criteria.setCostAllowed(true);

        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Only enabled providers are considered; if none is enabled, GPS is used so updates begin
        // once it is switched on.
        provider = locationManager.getBestProvider(criteria, true);

        if (provider == null) {

            // No provider is on yet: updates come once GPS is turned on.
            provider = LocationManager.GPS_PROVIDER;
        }

        LocationListener listener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {

                // Logs only the first fix, while gpsLocation is still null.
                if (gpsLocation == null && location != null) {

                    Log.d("TrackerKit", "GPS location changed.");
                }

                gpsLocation = location;
                convertedLocation = CoordTransform.transformLocation(location);

                // Listeners are called in list order, after both fields have been updated.
                for (Object listener : listeners) {

                    OnCoordinatesChanged handler = (OnCoordinatesChanged) listener;

                    handler.onChange(gpsLocation, convertedLocation);
                }

            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Updates need either fine or coarse permission. Only when both are missing does it prompt
        // and stop here, so startLocating must be called again after permission is granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(context, "Pleaese turn on bluetooth and location (GPS) function, and accept permission request, then restart app.", Toast.LENGTH_LONG).show();

            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one. The 3-second delay lets the toast be read before the request
            // appears.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // Request permission
                    PermissionRequester.request(new String[]{

                            Manifest.permission.ACCESS_FINE_LOCATION,

                            Manifest.permission.ACCESS_COARSE_LOCATION

                    }, permissionRequestCode);

                }
            }, 3000);

            return;
        }

        // Asks for updates at most every 1000 ms with a 0 m distance threshold, so movement of any
        // size is reported.
        locationManager.requestLocationUpdates(provider, 1000, 0, listener);
    }

    public void setGpsEnabled(boolean enabled) {

        Context context = AppContext.getAppContext();

        ContentResolver contentResolver = context.getContentResolver();

        boolean isOpen = Settings.Secure.isLocationProviderEnabled(contentResolver, LocationManager.GPS_PROVIDER);

        // Nothing happens when GPS already matches the wanted state. Otherwise the user is sent to
        // the settings screen, which needs FLAG_ACTIVITY_NEW_TASK because the context is not an
        // activity.
        if (enabled != isOpen) {

            //打开或关闭位置提供者: 只有系统能写位置设置, 请用户在位置设置界面里打开或关闭

            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
