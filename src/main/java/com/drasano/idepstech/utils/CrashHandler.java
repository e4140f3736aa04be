/*
 * Once init has run, catches uncaught exceptions of threads without their own handler, writes a
 * crash_<time>.txt report with app, device and thread details and the stack trace, then passes the
 * exception to the default handler that was set before. FileManager creates the crash folder on
 * demand when the report path is built.
 */
package com.drasano.idepstech.utils;

import android.content.Context;

import com.torrelin.baselib.config.GlobalState;
import com.torrelin.baselib.utils.DDLog;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to a file in FileManager's crash folder, then hands it on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static volatile CrashHandler instance;

    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init keeps the original previous handler instead of pointing at itself.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Saving comes first; its exceptions are caught inside, so they do not stop the previous
        // handler from being called.
        saveCrashFile(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashFile(Thread thread, Throwable ex) {
        // Milliseconds in the name put two crashes in the same second into separate files;
        // Locale.US keeps the digits ASCII.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(FileManager.getInstance().getCrashDir(), "crash_" + time + ".txt");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writer.println("time: " + time);
            writer.println("app: " + GlobalState.appName + " " + GlobalState.appVersion);
            writer.println("package: " + (context != null ? context.getPackageName() : ""));
            writer.println("device: " + GlobalState.systemModel + ", " + GlobalState.systemVersion);
            writer.println("thread: " + thread.getName());
            writer.println();
            ex.printStackTrace(writer);
            writer.flush();
            DDLog.e("crash saved: " + file.getAbsolutePath());
        } catch (Exception e) {
            DDLog.e("crash not saved: " + e.getMessage());
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
}
