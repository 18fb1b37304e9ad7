/*
 * Keeps one shared list of open activities in the order they were added; the last one added and
 * not yet removed counts as current. That holds only if each activity adds itself and removes
 * itself when it closes. release finishes all of them and resets the state.
 */
package lifecycle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks the app's screens: the one on top is the current activity.
 */
public class AppContext {

    private static AppContext instance;

    private final List<AppCompatActivity> activities = new ArrayList<>();

    /**
     * Changed only by the deltas callers pass and reset to zero by release.
     */
    private int activeCount = 0;

    public static synchronized AppContext getInstance() {
        if (instance == null) {
            instance = new AppContext();
        }
        return instance;
    }

    public synchronized void addActivity(AppCompatActivity activity) {
        activities.add(activity);
    }

    public synchronized void removeActivity(AppCompatActivity activity) {
        activities.remove(activity);
    }

    public synchronized void changeActivityActiveCount(int delta) {
        activeCount += delta;
    }

    public synchronized AppCompatActivity getCurrentActivity() {
        // Null when no activity is registered.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void release() {
        // Loops over a copy, so the list can change while activities finish without disturbing the
        // loop.
        for (AppCompatActivity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
        activeCount = 0;
    }
}
