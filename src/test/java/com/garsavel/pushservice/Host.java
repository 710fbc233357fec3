/*
 * The host's part of a run, shared by AppStart and the tests: the MQTT broker and the backend
 * stand-in on 127.0.0.1, the device's stored MQTT settings, the services MyApp asks for,
 * MqttService's binder, the launcher activity, and the main looper driven while waiting.
 */
package com.garsavel.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garsavel.backend.BackendStandIn;
import com.garsavel.utils.SharedPreferencesUtil;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

class Host {
    static final String MQTT_URL = "tcp://127.0.0.1:38883";
    static final String MQTT_CLIENT_ID = "jxwgb_ycgk_device";
    static final String MQTT_USER = "device";
    static final String MQTT_PASSWORD = "device-password";
    private static Server broker;

    /** Once a JVM: a broker that lets in only MQTT_USER with MQTT_PASSWORD. */
    static synchronized void startBroker() throws Exception {
        if (broker != null) {
            return;
        }
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", MQTT_URL.substring(MQTT_URL.lastIndexOf(':') + 1));
        props.setProperty("websocket_port", "disabled");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props), null, null,
                (clientId, username, password) -> MQTT_USER.equals(username)
                        && password != null && Arrays.equals(MQTT_PASSWORD.getBytes(), password), null);
    }

    static BackendStandIn startBackend(String appSecret) throws Exception {
        BackendStandIn backend = new BackendStandIn(appSecret, MQTT_URL, MQTT_CLIENT_ID, MQTT_USER);
        backend.start();
        return backend;
    }

    private static int runs;

    /**
     * A client id of its own each time: Robolectric keeps one LocalBroadcastManager for all the
     * tests in a JVM, and an earlier test's MqttService would answer for the same id.
     */
    static void storeMqttSettings(Context context) {
        SharedPreferencesUtil.putString(context, "username", MQTT_USER);
        SharedPreferencesUtil.putString(context, "clientId", MQTT_CLIENT_ID + "_" + ++runs);
        SharedPreferencesUtil.putString(context, "mqturl", MQTT_URL);
        SharedPreferencesUtil.putString(context, "mqtpasswd", MQTT_PASSWORD);
    }

    /** Starts the service MyApp asked for and lets MqttAndroidClient bind MqttService. */
    static JXWService startServices(Application app) {
        JXWService service = Robolectric.buildService(JXWService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.setupService(MqttService.class).onBind(new Intent(app, MqttService.class)));
        return service;
    }

    static Activity launch(Application app) throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Runs the main looper, its clock moving ten times as fast as the real one, until done. */
    static boolean waitUntil(BooleanSupplier done, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Whether a live thread is still inside that class's method, as a log upload's worker is. */
    static boolean running(Class<?> owner, String method) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(owner.getName()) && frame.getMethodName().endsWith(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the diagnosis screen shows: each row, the progress, zd_text and zd_text_info. */
    static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        RecyclerView list = activity.findViewById(R.id.zd_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(row, i);
            sb.append(text(row.itemView, R.id.zd_item_title)).append(' ').append(text(row.itemView, R.id.zd_item_status)).append('\n');
        }
        ProgressBar progress = activity.findViewById(R.id.zd_progress);
        sb.append("progress ").append(progress.getProgress()).append('/').append(progress.getMax())
                .append(progress.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        sb.append("zd_text: ").append(text(activity.getWindow().getDecorView(), R.id.zd_text)).append('\n');
        TextView info = activity.findViewById(R.id.zd_text_info);
        if (info.getVisibility() == View.VISIBLE) {
            sb.append("zd_text_info: ").append(info.getText()).append('\n');
        }
        return sb.toString();
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
