package com.garsavel.loglib;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Copies this process's logcat output into the log folder, one file a day named
 * "<package>-yyyy-MM-dd.log"; UploadLog's clean-up finds old files by those two parts.
 */
public class LogcatHelper {
    private static LogcatHelper INSTANCE;
    private final String packageName;
    private Process logcatProc;

    private LogcatHelper(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LogcatHelper(context);
        }
        return INSTANCE;
    }

    public static String getLogPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jxw_log";
    }

    /**
     * The log folder's file "<prefix><package>-yyyy-MM-dd.log" for the date's day; the folder is
     * made when missing.
     */
    static File logFile(String prefix, String packageName, Date date) {
        File dir = new File(getLogPath());
        dir.mkdirs();
        return new File(dir, prefix + packageName + "-" + new SimpleDateFormat("yyyy-MM-dd").format(date) + ".log");
    }

    /**
     * Runs logcat for this process and appends each of its lines to today's file on a thread of
     * its own; a capture already running is ended first.
     */
    public synchronized void start() {
        stop();
        try {
            final OutputStream out = new FileOutputStream(logFile("", packageName, new Date()), true);
            final Process proc = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "--pid=" + android.os.Process.myPid()});
            logcatProc = proc;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            out.write((line + "\n").getBytes());
                            out.flush();
                        }
                    } catch (IOException ignored) {
                        // the process was ended by stop()
                    } finally {
                        try {
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "LogcatHelper").start();
        } catch (IOException e) {
            Logger.getLogger().e("logcat could not start: " + e);
        }
    }

    public synchronized void stop() {
        if (logcatProc != null) {
            logcatProc.destroy();
            logcatProc = null;
        }
    }
}
