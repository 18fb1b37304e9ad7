/*
 * Tracks the phone's position from the GPS and network providers and passes each accepted fix to
 * onLocation, which writes it into static fields of MainService and starts a background reverse
 * geocode. A satellite status callback keeps usedSatellites current: GnssStatus on API 24 and up,
 * GpsStatus below. The GPS listener drops fixes until at least three satellites are used in the
 * fix, while network fixes pass straight through. start() registers the status callback and both
 * update listeners once permissions are in place; otherwise it re-posts itself every five seconds
 * on the main looper. stop() cancels any pending retry and unregisters everything.
 */
package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.R;

import permission.PermissionRequester;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationTracker {
    /**
     * Written by whichever status callback is active and read by gpsListener; starting at 0 means
     * GPS fixes are ignored until the first satellite report arrives.
     */
    int usedSatellites;
    /**
     * Raw list read by ReverseGeocodeTask, which casts each element to
     * OnPhoneLocationChangedEventListener, so only such listeners may be added.
     */
    public List listeners = new ArrayList();
    private Context context;
    /**
     * Only one of gnssCallback and gpsStatusListener is built, chosen by API level in the
     * constructor; the other stays null.
     */
    GnssStatus.Callback gnssCallback;
    GpsStatus.Listener gpsStatusListener;
    private LocationManager locationManager = null;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Bound to the main looper, so retries of start() run on the main thread whatever thread first
     * called it.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    private LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // GPS fixes count only with at least three satellites in use.
            if (LocationTracker.this.usedSatellites >= 3) {
                onLocation(location, context);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /**
     * Network fixes skip the satellite check, so they keep updating the position while GPS has too
     * few satellites.
     */
    private LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location, context);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public LocationTracker(Context context) {
        this.usedSatellites = 0;
        this.context = context;
        // The field is initialised to null, so this lookup always runs; it goes through the
        // application context.
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.gnssCallback = new GnssStatus.Callback() {
                @Override
                public void onSatelliteStatusChanged(GnssStatus gnssStatus) {
                    super.onSatelliteStatusChanged(gnssStatus);
                    PermissionRequester.checkPermissions();
                    // Counts satellites flagged as used in the fix, e.g. 12 reported with 7 used
                    // gives usedSatellites = 7.
                    int satelliteCount = gnssStatus.getSatelliteCount();
                    int count = 0;
                    for (int i = 0; i < satelliteCount; i++) {
                        if (gnssStatus.usedInFix(i)) {
                            count++;
                        }
                    }
                    LocationTracker.this.usedSatellites = count;
                }
            };
        } else {
            this.gpsStatusListener = new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                        // Without fine location it requests the permission and returns, leaving
                        // usedSatellites at its previous value.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            PermissionRequester.request(Manifest.permission.ACCESS_FINE_LOCATION, 16);
                            return;
                        }
                        GpsStatus gpsStatus = locationManager.getGpsStatus(null);
                        int maxSatellites = gpsStatus.getMaxSatellites();
                        Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
                        int count = 0;
                        while (it.hasNext() && count <= maxSatellites) {
                            if (it.next().usedInFix()) {
                                count++;
                            }
                        }
                        LocationTracker.this.usedSatellites = count;
                    }
                }
            };
        }
    }

    /**
     * Sets phoneAddress to the failure text first, so readers see that rather than the previous
     * address until the task publishes a result.
     */
    private void onLocation(Location location, Context context) {
        MainService.latitude = location.getLatitude();
        MainService.longitude = location.getLongitude();
        MainService.phoneAddress = this.context.getString(R.string.failed_get_location_information);
        // The task geocodes on a background thread and publishes the address, then notifies
        // listeners, on the main thread.
        new ReverseGeocodeTask(context, location).execute(new String[]{"", "", ""});
    }

    public void start() {
        if (PermissionRequester.hasPermissions(context)) {
            this.gpsEnabled = this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            this.networkEnabled = this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // The status callback is registered only with fine location granted; without it
            // usedSatellites stays 0 and every GPS fix is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (PermissionRequester.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    this.locationManager.registerGnssStatusCallback(this.gnssCallback);
                }
            } else if (PermissionRequester.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                this.locationManager.addGpsStatusListener(this.gpsStatusListener);
            }
            // Both providers deliver updates at most every 10000 ms, and only after at least 3 m
            // of movement.
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 3.0f, this.gpsListener);
            this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 3.0f, this.networkListener);
            // Seeds a position at once from the network provider's cached fix, when one exists,
            // instead of waiting for the first update.
            Location lastKnownLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastKnownLocation != null) {
                onLocation(lastKnownLocation, this.context);
            }
            // Returning here skips scheduling the retry below.
            return;
        }
        // Not ready yet: try again in five seconds.
        this.retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocationTracker.this.start();
            }
        }, 5000L);
    }

    public void stop() {
        // Clears any pending retry so a stopped tracker cannot restart itself five seconds later.
        this.retryHandler.removeCallbacksAndMessages(null);
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.gpsListener);
            this.locationManager.removeUpdates(this.networkListener);
            // Mirrors the constructor's API check, so it unregisters the same callback that was
            // built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.locationManager.unregisterGnssStatusCallback(this.gnssCallback);
            } else {
                this.locationManager.removeGpsStatusListener(this.gpsStatusListener);
            }
        }
    }
}
