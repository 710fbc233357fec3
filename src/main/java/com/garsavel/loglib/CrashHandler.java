/*
 * Records each uncaught exception in a daily crash file, then passes it on to whatever default
 * handler was installed before. init must run, with a Context, before any crash: it stores the
 * package name that goes into the file name and installs the single shared instance as the
 * JVM-wide default handler. uncaughtException then takes the file path from LogcatHelper.logFile
 * and reports write failures through Logger.
 */
package com.garsavel.loglib;

import android.content.Context;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each uncaught exception, with its thread and time, to a dated file in the log folder,
 * then hands it to the handler that was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private String packageName;

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        packageName = context.getPackageName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this guard, a second init would store the handler itself as the previous one,
        // and uncaughtException would then call itself without end.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Date now = new Date();
        // Opening in append mode keeps every crash of the same day in one file,
        // crash-<package>-yyyy-MM-dd.log, and logFile creates the folder if it is missing.
        try (PrintWriter pw = new PrintWriter(new FileWriter(LogcatHelper.logFile("crash-", packageName, now), true))) {
            pw.println("thread: " + thread.getName() + ", time: "
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now));
            ex.printStackTrace(pw);
        } catch (Exception e) {
            Logger.getLogger().e("crash log not written: " + e);
        }
        // This is null when no default handler existed before init; the exception then goes no
        // further.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
