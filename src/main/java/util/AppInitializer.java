/*
 * Holds one eagerly created instance whose init hands start-up work to AudioHelper.init.
 */
package util;

import app.AudioHelper;

public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init() {
        AudioHelper.init();
    }
}
