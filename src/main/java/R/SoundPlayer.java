/*
 * Plays raw sound resources through a single shared MediaPlayer, optionally stopping it after a
 * delay on the main-thread handler. setContext must be called first; until then the package-name
 * lookup throws inside playResource's try block and nothing plays. playResource calls stop before
 * starting, so each new sound ends the current one and cancels any pending timed stop. The named
 * variants turn a ringtone name into a resource id through AppUtils.getSoundResId.
 */
package R;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public abstract class SoundPlayer {

    private static Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static Context appContext;
    public static void setContext(Context t){
        appContext=t;
    }

    /**
     *  @param timeLeftInMs ms
     */
    public static void playResourceDelayed(final int sound, long timeLeftInMs, boolean loop) {
        // playResource runs stop, which clears earlier timers, so the stop posted here is the only
        // one pending.
        playResource(sound,loop);
        // A zero or negative delay posts no stop, so a looping sound plays until stop is called.
        if (timeLeftInMs > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, timeLeftInMs);
        }
    }

    public static void playResource(int ringID, boolean loop) {
        stop();
        try {
            player = new MediaPlayer();
            // Builds an android.resource URI from the package name and the numeric resource id.
            Uri uri = Uri.parse("android.resource://"+appContext.getPackageName()+"/"+ringID);
            player.setDataSource(appContext,uri);
            player.prepare();
            player.setLooping(loop);
            player.start();
        }catch (Exception e){

        }
    }

    public static void playNamedDelayed(String sound, long timeLeftInMs, boolean loop) {
        playResourceDelayed(AppUtils.getSoundResId(sound),timeLeftInMs,loop);
    }

    public static void playNamed(String sound, boolean loop) {
        playResource(AppUtils.getSoundResId(sound),loop);
    }



    public static void stop() {
        // Clearing all handler callbacks also cancels a pending delayed stop.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            try {
                // reset can throw IllegalStateException in some player states; release still runs
                // after it.
                player.reset();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            player.release();
            player = null;
        }
    }


}
