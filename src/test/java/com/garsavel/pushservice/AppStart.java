/*
 * The app's start with Robolectric as its host (README: the start command; not part of the plain
 * test run). It starts the broker and the backend stand-in, stores the device's MQTT settings,
 * starts what MyApp asked for, launches the launcher activity and prints the screen at each change
 * until the diagnosis ends, then what the storage stand-in received.
 */
package com.garsavel.pushservice;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.garsavel.backend.BackendStandIn;
import com.garsavel.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private String shown = "";

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startBroker();
        BackendStandIn backend = Host.startBackend(Common.APPSECRET);
        Host.storeMqttSettings(app);
        Host.startServices(app);
        Activity activity = Host.launch(app);
        TextView zdText = activity.findViewById(R.id.zd_text);
        Host.waitUntil(() -> {
            String screen = Host.screen(activity);
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("---- screen\n" + screen);
            }
            return zdText.getText().toString().equals("诊断完成");
        }, 120);
        Host.waitUntil(() -> !backend.objects().isEmpty(), 30);
        for (Map.Entry<String, BackendStandIn.StoredObject> object : backend.objects().entrySet()) {
            System.out.println("---- storage received " + object.getKey() + ": " + object.getValue().content.length
                    + " bytes, " + object.getValue().headers.getFirst("Content-Type")
                    + ", acl " + object.getValue().headers.getFirst("x-kss-acl"));
        }
        backend.stop();
    }
}
