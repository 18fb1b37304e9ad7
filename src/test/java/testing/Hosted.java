package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import cn.dalbenor.ala.MainService;
import cn.dalbenor.ala.activity.Activity_tagList;

/**
 * The app as its host runs it under Robolectric, for the tests: the app keeps its engine, service, trackers and
 * stores in static fields, which outlive one test's Application inside Robolectric's sandbox; reset() clears them
 * (and stops the engine's and the alert player's timer threads) before each test.
 */
public final class Hosted {

    /**
     * These are all the permissions allow() grants, so a test that calls it never meets a
     * permission prompt.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SEND_SMS};

    private Hosted() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Null-safe, for timers that were never started.
     */
    static void cancel(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /** Clears the app's static state left by an earlier test. */
    public static void reset() {
        try {
            Class<?> bridge = Class.forName("beacon.BeaconBridge");
            Object core = get(bridge, null, "_core");
            if (core != null) {
                // The timers are cancelled before _core is cleared; after that their threads could
                // no longer be reached and would keep running into the next test.
                Object scanner = get(core.getClass(), core, "scanner");
                if (scanner != null) {
                    cancel(get(scanner.getClass(), scanner, "timer"));
                }
                Object beacons = get(core.getClass(), core, "beacons");
                cancel(get(beacons.getClass(), beacons, "scanTimer"));
            }
            set(bridge, null, "_core", null);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The alert player is read before instance is cleared, because getInstance then gives
        // null.
        MainService service = MainService.getInstance();
        if (service != null && service.alertPlayer != null) {
            cancel(get(service.alertPlayer.getClass(), service.alertPlayer, "timer"));
        }
        set(MainService.class, null, "instance", null);
        MainService.locationTracker = null;
        MainService.latitude = 0;
        MainService.longitude = 0;
        MainService.phoneAddress = "";
        set(lifecycle.AppContext.class, null, "instance", null);
        set(app.LocationTracker.class, null, "instance", null);
        // The static listener list is cleared in place, not replaced.
        app.LocationTracker.listeners.clear();
        set(app.CrashHandler.class, null, "instance", null);
        set(app.storage.DatabaseHelper.class, null, "database", null);
        set(app.storage.DatabaseHelper.class, null, "openCount", 0);
        set(R.AppUtils.class, null, "dialog", null);
        set(Activity_tagList.class, null, "instance", null);
        ((Map<?, ?>) get(model.FlagStore.class, null, "flags")).clear();
    }

    /** The user has granted every permission the app asks for, and Bluetooth is on. */
    public static void allow() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // The adapter reports Bluetooth as on.
        shadowOf(((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
    }

    /** Starts the app as a launcher does: the MAIN/LAUNCHER screen, then the service it asked for, if it did. */
    public static ActivityController<Activity_tagList> launch() {
        // setup runs create, start and resume; idle then runs what they posted, including the
        // service request.
        ActivityController<Activity_tagList> controller = Robolectric.buildActivity(Activity_tagList.class).setup();
        idle();
        // Robolectric only records startService, so the service is started here by hand.
        startRequestedService();
        return controller;
    }

    /** Creates and starts MainService the way the host does when the app has asked for it; null if it hasn't. */
    public static ServiceController<MainService> startRequestedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The flags are 0 and the start id is 1, as for a first start.
        return Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and the app's own threads run for ms of time. */
    public static void run(long ms) {
        // Each step sleeps 50 ms of real time for the app's threads and then advances the looper
        // by 50 ms; ms rounds up, so run(130) runs three steps, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the app run until the condition holds, for at most 10 s; tells whether it holds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // There are at most 100 rounds of run(100), about 10 s, and the condition is checked once
        // more at the end.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        return condition.getAsBoolean();
    }

    /** The screen on top, as the app's tracker sees it. */
    public static AppCompatActivity current() {
        return lifecycle.AppContext.getInstance().getCurrentActivity();
    }
}
