/*
 * Caches the system audio service for this package; init reads the stored context, so
 * AppContext.init must run first.
 */
package app;

import android.content.Context;
import android.media.AudioManager;

public abstract class AudioHelper {

    static AudioManager audioManager;

    public static void init() {

        audioManager = (AudioManager) AppContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    }
}
