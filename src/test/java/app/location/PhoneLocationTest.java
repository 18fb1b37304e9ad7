/*
 * Robolectric tests of phone location tracking in the hosted app, with a stub geocoder whose
 * answer each test sets. setUp grants permissions, launches the app and adds a listener that
 * counts notifications in told. fix advances the main looper ten seconds and delivers a location
 * through the shadow LocationManager. satellitesInFix reports five GPS satellites, of which the
 * first n are used in the fix. The tests check MainService's position, address and listener count
 * for network and GPS fixes, stopping a tracker, and the maps tracker when location is off.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.OnPhoneLocationChangedEventListener;
import cn.dalbenor.ala.R;
import stubs.GeocoderService;
import testing.Hosted;
import testing.HostedTest;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class PhoneLocationTest extends HostedTest {

    LocationManager locationManager;
    int told;

    @Before
    public void setUp() {
        // Reset first because answer is static and would otherwise carry one test's geocoder
        // result into the next.
        GeocoderService.answer = null;
        Hosted.allow();
        Hosted.launch();
        assertNotNull(MainService.locationTracker);
        // Adds one for each notification, so told equals the number of fixes the tracker passed
        // on.
        MainService.locationTracker.listeners.add((OnPhoneLocationChangedEventListener) () -> told++);
        locationManager = (LocationManager) Hosted.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from the provider, ten seconds after the last (the tracker asks for one every ten seconds, 3 m apart). */
    void fix(String provider, double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // Stamped with the clock after the idle, so each fix is dated ten seconds after the one
        // before.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(l);
        Hosted.run(300);
    }

    void satellitesInFix(int n) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < 5; i++) {
            // Each satellite's used-in-fix flag is i < n; for example, satellitesInFix(2) marks
            // satellites 1 and 2 as used and 3 to 5 as not.
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30, 45, 90, true, true, i < n, false, 0, false, 0);
        }
        shadowOf(locationManager).simulateGnssStatus(b.build());
        Hosted.idle();
    }

    @Test
    public void networkFixSetsPositionAndGeocodedAddressAndTellsListeners() {
        Address a = new Address(Locale.FRANCE);
        a.setCountryName("France");
        a.setAddressLine(0, "1 Rue de Rivoli");
        a.setAddressLine(1, "75001 Paris");
        GeocoderService.answer = Collections.singletonList(a);
        fix(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522);
        assertEquals(48.8566, MainService.latitude, 1e-9);
        assertEquals(2.3522, MainService.longitude, 1e-9);
        // Expected format: the country name, then each address line, joined with commas.
        assertEquals("France,1 Rue de Rivoli,75001 Paris", MainService.phoneAddress);
        assertEquals(1, told);

        // With no geocoder answer the address becomes the failed-location string, but the position
        // still updates and listeners are still told.
        GeocoderService.answer = null;
        fix(LocationManager.NETWORK_PROVIDER, 48.9, 2.4);
        assertEquals(48.9, MainService.latitude, 1e-9);
        assertEquals(Hosted.app().getString(R.string.failed_get_location_information), MainService.phoneAddress);
        assertEquals(2, told);
    }

    @Test
    public void gpsFixCountsOnlyWithThreeSatellitesInFix() {
        GeocoderService.answer = Collections.emptyList();
        satellitesInFix(2);
        fix(LocationManager.GPS_PROVIDER, 10, 20);
        // With only two satellites in the fix the GPS fix is ignored: latitude stays 0 and no
        // listener is told.
        assertEquals(0, MainService.latitude, 0);
        assertEquals(0, told);

        satellitesInFix(3);
        fix(LocationManager.GPS_PROVIDER, 11, 21);
        assertEquals(11, MainService.latitude, 1e-9);
        assertEquals(21, MainService.longitude, 1e-9);
        assertEquals(1, told);
    }

    @Test
    public void stopEndsTheSatelliteCallbackAndAPendingRetry() {
        MainService.locationTracker.stop();
        satellitesInFix(3);
        // After stop, the satellite report no longer updates the tracker, so its used count stays
        // 0.
        assertEquals(0, MainService.locationTracker.usedSatellites);

        // A second tracker starts while fine location is denied and is stopped right away.
        // Permission is then granted and a fix delivered, and latitude must stay 0.
        shadowOf(Hosted.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationTracker tracker = new LocationTracker(Hosted.app());
        tracker.start(); // not allowed yet: tries again in five seconds
        tracker.stop();
        Hosted.allow();
        fix(LocationManager.NETWORK_PROVIDER, 48.9, 2.4);
        assertEquals(0, MainService.latitude, 0);
    }

    @Test
    public void theMapsTrackerStartsWithTheLocationOffAndAsksForTheLocationSettings() {
        // With location off, startLocating is expected to open the system location settings,
        // checked as the next started activity.
        shadowOf(locationManager).setLocationEnabled(false);
        app.LocationTracker.getInstance().startLocating();
        Intent settings = shadowOf(Hosted.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        shadowOf(locationManager).setLocationEnabled(true); // the user turns it on there
        // No GPS location is known until a GPS fix arrives after location is turned on.
        assertNull(app.LocationTracker.getInstance().getGpsLocation());
        fix(LocationManager.GPS_PROVIDER, 10, 20);
        assertEquals(10, app.LocationTracker.getInstance().getGpsLocation().getLatitude(), 1e-9);
    }
}
