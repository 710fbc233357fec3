/*
 * Runs app-wide startup in every process of the app, and extra startup only in the main process.
 * Every process installs the crash handler and starts logcat capture. A background thread checks
 * the clock each second against currentEndTime, the last millisecond of today. When the day
 * passes, it posts to a main-thread Handler, which moves currentEndTime to the new day's end,
 * stops capture and restarts it one second later. Only in the main process does onCreate set up
 * crash reporting and start JXWService.
 */
package com.garsavel.pushservice;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garsavel.loglib.CrashHandler;
import com.garsavel.loglib.LogcatHelper;
import com.garsavel.utils.MD5Util;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class MyApp extends Application {
    private static final String TAG = "MYAPP";
    public boolean isOnline;
    /**
     * Epoch millis of 23:59:59.999 today in the default time zone; written by onCreate and the
     * handler, read by the timeCal thread.
     */
    volatile long currentEndTime = 0l;
    public static String currentConnMqttInfo = "";

    public static String mToken = "";
    private static final int CURRENT_DAY_END = 0x01;
    private static final int AGAIN_START = 0x02;
    /**
     * Created while the Application is constructed on the main thread, so its messages run there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                // Stop, then restart after a 1000 ms delay, so capture starts again past the day
                // boundary with the deadline already moved to the next day. The day-end messages
                // the clock thread queued meanwhile are dropped, so this runs once a day.
                case CURRENT_DAY_END:
                    currentEndTime = getEndOfDay(new Date());
                    handler.removeMessages(CURRENT_DAY_END);
                    LogcatHelper.getInstance(MyApp.this).stop();
                    handler.sendEmptyMessageDelayed(AGAIN_START, 1000);
                    break;
                case AGAIN_START:
                    LogcatHelper.getInstance(MyApp.this).start();
                    break;
            }

            return false;
        }
    });

    /**
     * Looks for the running process whose pid equals this one's; returns null when no entry
     * matches.
     */
    public String getProcessName1() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
                .getSystemService( Context.ACTIVITY_SERVICE);
        String processName = null;
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            try {
                if (appProcess.pid == pid) {
                    processName = appProcess.processName;
                    break;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return processName;
    }

    /**
     * True only in the process whose name equals the package name, ignoring case, which is the
     * default main process; other processes of the app and a null name give false.
     */
    public boolean isAppProcess() {
        String processName = getProcessName1();
        if (processName != null && processName.equalsIgnoreCase(getPackageName())) {
            return true;
        }
        return false;
    }
    @Override
        public void onCreate() {
        super.onCreate();

        // Must be set before timeCal starts; at 0 every poll would already count as past the day's
        // end.
        currentEndTime = getEndOfDay(new Date());

        timeCal();

        CrashHandler.getInstance().init(getApplicationContext());
        LogcatHelper.getInstance(this).start();


        // Crash reporting and the service are started only once, from the main process, not again
        // from each extra process.
        if (isAppProcess()) {
            BuglyStrategy strategy = new BuglyStrategy();
            strategy.setAppChannel("jxwgb_ycgk_" + MD5Util.getSign(this, "com.garsavel.pushservice"));
            strategy.setDeviceID(Build.SERIAL);
            Bugly.init(getApplicationContext(), "98144a2e89", false, strategy);


            isOnline = false;

            Intent intent = new Intent(this, JXWService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    public void handleSSLHandshake() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    interface OnLineState {
        void isOnline(boolean online);
    }

    public OnLineState onLineState;

    /**
     * Keeps the date's day and moves the time to 23:59:59.999. For example, 08:15 and 22:40 on one
     * day both give the millis of that day's 23:59:59.999.
     */
    public static long getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date2 = sf.format(calendar.getTime());
        Log.e(TAG, "时间：" + date2 + ",long:" + calendar.getTimeInMillis());
        return calendar.getTimeInMillis();
    }
    /**
     * Polls once a second on a thread of its own that never ends; the loop keeps going after an
     * interrupt.
     */
    private void timeCal() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                        long currentMillis = System.currentTimeMillis();

                        if (currentMillis > currentEndTime) {
                            Log.e(TAG, "current day end" + currentMillis);
                            handler.sendEmptyMessageDelayed(CURRENT_DAY_END, 2000);

                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();
    }

}
