package cn.dalbenor.ala;

/**
 * Stand-in for the host's side of the Application's end: the app as Robolectric hosts it.
 * Robolectric calls onTerminate() after every test and at the end of the start command (a device never does),
 * and the app's System.exit(0) there would end the JVM that runs them. Everything else is the app's own.
 */
public class HostedApplication extends DalbenorAlarmApplication {
    @Override
    public void onTerminate() {
    }
}
