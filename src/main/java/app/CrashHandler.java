/*
 * Process-wide handler for uncaught exceptions. register installs it and keeps the previous
 * default handler. On a crash it writes package info and the stack trace chain to a file, shows
 * the path in a toast, waits, then hands the exception to the previous handler. One instance is
 * kept, built from the context given to the first getInstance call.
 */
package app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import util.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashHandler instance;

    private Context context;

    private static Object lock = new Object();

    private CrashHandler(Context context) {
        super();
        this.context = context;
    }

    /**
     * Double-checked creation under lock; later calls ignore their context argument.
     */
    public static CrashHandler getInstance(Context context) {

        if (instance == null) {

            synchronized (lock) {

                if (instance == null) {

                    instance = new CrashHandler(context);
                }
            }
        }

        return instance;
    }

    public void register() {

        // The previous handler is saved before being replaced because uncaughtException forwards
        // to it, so register must be called before any crash.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {

        // write crash log
        final String crashPath = writeCrashLog(ex);

        // A toast needs a prepared Looper and the crashing thread may lack one, so a fresh thread
        // prepares its own Looper and loops to display the toast.
        new Thread(new Runnable() {

            @Override
            public void run() {

                Looper.prepare();

                if (crashPath != null) {

                    Toast.makeText(CrashHandler.this.context, "CRASH FILE : " + crashPath, Toast.LENGTH_SHORT).show();
                }

                Looper.loop();
            }

        }).start();

        // Gives the toast about two seconds to appear before the previous handler runs.
        ThreadUtil.sleep(2000);

        // 调用系统默认的崩溃处理
        defaultHandler.uncaughtException(t, ex);

    }

    private String writeCrashLog(Throwable ex) {

        if (ex == null) {

            return null;
        }

        StringBuilder sb = new StringBuilder();

        // Package details are optional; if the lookup fails, the log holds only the stack traces.
        try {

            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            sb.append("packname:" + info.packageName + "\n");
            sb.append("versionname:" + info.versionName + "\n");
            sb.append("versioncode:" + info.versionCode + "\n");

        } catch (Exception e) {

            //异常忽略
        }

        Writer writer = new StringWriter();

        PrintWriter pw = new PrintWriter(writer);

        ex.printStackTrace(pw);

        Throwable cause = ex.getCause();

        while (cause != null) {

            cause.printStackTrace(pw);
            cause = cause.getCause();
        }

        pw.close();

        sb.append(writer.toString());

        long timestamp = System.currentTimeMillis();

        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));

        // Name pattern is crash-<yyyy-MM-dd-HH-mm-ss>-<millis>.log.txt; the millisecond part keeps
        // names distinct within one second.
        String fileName = "crash-" + time + "-" + timestamp + ".log" + ".txt";

        StoragePaths.ensureDirectory(StoragePaths.getStorageDirectory());

        File file = new File(StoragePaths.getStorageDirectory(), fileName);

        try {

            if (!file.exists()) {

                file.createNewFile();
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(sb.toString().getBytes());
            }

        } catch (IOException e) {

            e.printStackTrace();

            // A null result means no path toast is shown.
            return null;
        }

        Log.d("TrackerKit", "Crash Log: " + file.getAbsolutePath());

        return file.getAbsolutePath();
    }
}
