/*
 * Robolectric tests of what MyApp sets up at start: the crash handler, the Bugly channel, the
 * day's end time and the foreground push service. They also check that logcat capture reaches
 * today's log file, that capture stops and restarts once the day's end passes, and that an
 * uncaught exception lands in the day's crash file. The tests read the files LogcatHelper and
 * CrashHandler write in the log folder.
 */
package com.garsavel.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.garsavel.loglib.CrashHandler;
import com.garsavel.loglib.LogcatHelper;
import com.garsavel.utils.MD5Util;
import com.tencent.bugly.Bugly;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MyAppTest {
    /**
     * Robolectric creates the application before each test, so MyApp's onCreate has already run
     * when a test starts.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    private File todaysLog() {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The same name LogcatHelper.logFile builds with an empty prefix, for today's date.
        return new File(LogcatHelper.getLogPath(), "com.garsavel.pushservice-" + day + ".log");
    }

    private boolean logHas(String text) throws Exception {
        return todaysLog().exists() && new String(Files.readAllBytes(todaysLog().toPath()), "UTF-8").contains(text);
    }

    /** Logs the line until capture has copied it (capture misses what comes before logcat runs). */
    private boolean captures(String line) throws Exception {
        // The line is logged again on every poll because capture may not be running yet at the
        // first try. waitUntil drives the main looper between polls and gives up after 10 s.
        return Host.waitUntil(() -> {
            Log.e("MyAppTest", line);
            try {
                return logHas(line);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10);
    }

    @Test
    public void startInstallsCrashHandlerBuglyAndForegroundPushService() {
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // The expected channel is the ISBN and SERIES constants joined by underscores, followed by
        // the MD5 of the app's signing certificate.
        assertEquals("jxwgb_ycgk_" + MD5Util.getSign(app, "com.garsavel.pushservice"), Bugly.getStrategy().getAppChannel());
        assertEquals(MyApp.getEndOfDay(new Date()), app.currentEndTime);
        JXWService service = Host.startServices(app);
        // startServices has already taken the one start request, so null here shows no second
        // start was asked for.
        assertNull("the push service is started once", shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertSame(service, app.onLineState);
    }

    @Test
    public void loggedLineReachesTodaysLogFile() throws Exception {
        assertTrue(captures("captured-line"));
    }

    @Test
    public void passingTheDaysEndRestartsCaptureAndMovesTheEnd() throws Exception {
        // Zero puts the day's end in the past, so the clock thread's next check finds it has
        // passed.
        app.currentEndTime = 0;
        Thread.sleep(1500);
        // the clock thread has seen the day end; its message stops capture
        Host.waitUntil(() -> app.currentEndTime != 0, 5);
        assertEquals(MyApp.getEndOfDay(new Date()), app.currentEndTime);
        // The 300 ms gaps on either side put this line inside the window when capture is stopped,
        // before it starts again.
        Thread.sleep(300);
        Log.e("MyAppTest", "line-while-stopped");
        Thread.sleep(300);
        // one second later capture starts again
        assertTrue(captures("line-after-restart"));
        // The line logged while capture was stopped must not appear in the file.
        assertFalse(logHas("line-while-stopped"));
    }

    @Test
    public void uncaughtExceptionIsWrittenToACrashFile() throws Exception {
        // An exception escaping this thread goes to the JVM default handler, which is the
        // CrashHandler that MyApp installed.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash-on-worker");
        }, "worker-1");
        thread.start();
        thread.join();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Crash files carry the "crash-" prefix in front of the same package-and-day name as the
        // log file.
        File crash = new File(LogcatHelper.getLogPath(), "crash-com.garsavel.pushservice-" + day + ".log");
        String text = new String(Files.readAllBytes(crash.toPath()), "UTF-8");
        // CrashHandler writes the thread's name on the first line and the stack trace after it.
        assertTrue(text.contains("worker-1"));
        assertTrue(text.contains("IllegalStateException: crash-on-worker"));
    }
}
