/*
 * Builds storage folder paths from the application context through AppUtils.getStorageDir, with no
 * subfolder or with "Audio" or "Video", and creates a folder on demand.
 */
package app;

import R.AppUtils;

import java.io.File;

/**
 * Folders under the app's storage directory.
 */
public abstract class StoragePaths {

    public static String getStorageDirectory() {
        return AppUtils.getStorageDir(AppContext.getAppContext(), null);
    }

    public static String getAudioDir() {
        return AppUtils.getStorageDir(AppContext.getAppContext(), "Audio");
    }

    public static String getVideoDir() {
        return AppUtils.getStorageDir(AppContext.getAppContext(), "Video");
    }

    public static void ensureDirectory(String dir) {
        File f = new File(dir);
        // A path that already exists is left as it is, folder or not; mkdirs also creates any
        // missing parent folders.
        if (!f.exists()) {
            f.mkdirs();
        }
    }
}
