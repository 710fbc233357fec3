package com.garsavel.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.garsavel.backend.BackendStandIn;
import com.garsavel.utils.Common;
import com.garsavel.utils.SharedPreferencesUtil;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class ZDActivityTest {
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        Host.startBroker();
        backend = Host.startBackend(Common.APPSECRET);
        Host.storeMqttSettings(app);
        Host.startServices(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String text(ZDActivity zd, int id) {
        return ((TextView) zd.findViewById(id)).getText().toString();
    }

    private static boolean done(ZDActivity zd) {
        return text(zd, R.id.zd_text).equals("诊断完成");
    }

    private ZDActivity launchAndRun() throws Exception {
        ZDActivity zd = (ZDActivity) Host.launch(app);
        assertTrue(Host.waitUntil(() -> done(zd), 60));
        return zd;
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    private static void assertSevenPassedSteps(ZDActivity zd) {
        String screen = Host.screen(zd);
        for (String title : new String[]{"网络可用检测", "登录请求检测", "请求配置检测", "连接通讯服务检测", "消息订阅检测", "发送消息检测", "接收消息检测"}) {
            assertTrue(screen, screen.contains(title + " 正常\n"));
        }
    }

    @Test
    public void wholeRunShowsSevenPassedStepsAndEnds() throws Exception {
        ZDActivity zd = launchAndRun();
        assertSevenPassedSteps(zd);
        assertTrue(zd.mqttAndroidClient.isConnected());
        assertTrue(app.isOnline);
        Notification pushService = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("在线", shadowOf(pushService).getContentText());
    }

    @Test
    public void failingStepEndsTheRunWithItsMessage() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ZDActivity zd = launchAndRun();
        assertEquals("异常信息：网络不可用", text(zd, R.id.zd_text_info));
        assertEquals(0, zd.showList.size());
        shadowOf(cm).setActiveNetworkInfo(network);

        SharedPreferencesUtil.putString(app, "mqturl", "");
        zd = launchAndRun();
        assertEquals("异常信息：getMqtt 获取失败...", text(zd, R.id.zd_text_info));
        assertEquals(2, zd.showList.size());
        Host.storeMqttSettings(app);

        backend.stop();
        backend = Host.startBackend("another-secret");
        zd = launchAndRun();
        assertTrue(text(zd, R.id.zd_text_info).startsWith("异常信息：登陆失败，访问异常："));
        assertEquals(1, zd.showList.size());
    }

    @Test
    public void infoLineRetryAndBackAfterTheRun() throws Exception {
        ZDActivity zd = launchAndRun();
        zd.findViewById(R.id.zd_text_info).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("getMqtt 收到消息完成...", ((TextView) info.findViewById(R.id.contentText)).getText().toString());
        click(info, R.id.cancel_but);
        assertFalse(info.isShowing());

        zd.findViewById(R.id.cancel_zd).performClick();
        assertEquals("取消诊断", text(zd, R.id.cancel_zd));
        assertTrue(Host.waitUntil(() -> done(zd), 60));
        assertSevenPassedSteps(zd);

        zd.findViewById(R.id.back).performClick();
        assertNull(zd.mqttAndroidClient);
        assertTrue(zd.isFinishing());
    }

    @Test
    public void cancelAndBackAskBeforeClosingWhileRunning() throws Exception {
        ZDActivity zd = (ZDActivity) Host.launch(app);
        zd.findViewById(R.id.back).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("退出之后将会导致诊断结果终止，确认退出吗？", ((TextView) dialog.findViewById(R.id.contentText)).getText().toString());
        click(dialog, R.id.cancel_but);
        assertFalse(zd.isFinishing());

        zd.findViewById(R.id.cancel_zd).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("取消之后将会导致诊断结果终止，确认取消吗？", ((TextView) dialog.findViewById(R.id.contentText)).getText().toString());
        click(dialog, R.id.sure_but);
        assertTrue(zd.isFinishing());
    }

    @Test
    public void checkTokenConnectsWithAStoredTokenAndLogsInWithout() throws Exception {
        ZDActivity zd = launchAndRun();
        String token = zd.mToken;
        MqttAndroidClient before = zd.mqttAndroidClient;
        zd.checkToken();
        assertTrue(Host.waitUntil(() -> zd.mqttAndroidClient != before && zd.mqttAndroidClient.isConnected(), 30));
        assertEquals(token, zd.mToken);

        zd.mToken = "";
        zd.checkToken();
        assertTrue(Host.waitUntil(() -> !zd.mToken.isEmpty(), 30));
        assertNotSame(token, zd.mToken);
        assertEquals(zd.mToken, zd.getSharedPreferences("token", 0).getString("token", ""));

        zd.mToken = "never-issued";
        zd.checkToken();
        assertTrue(Host.waitUntil(() -> text(zd, R.id.zd_text_info).contains("checkToken onResponse 401"), 30));
    }

    @Test
    public void openingTheScreenUploadsTheLogsAsAPrivateZip() throws Exception {
        Host.launch(app);
        assertTrue(Host.waitUntil(() -> !backend.objects().isEmpty(), 30));
        assertEquals(1, backend.objects().size());
        BackendStandIn.StoredObject zip = backend.objects().values().iterator().next();
        assertEquals("private", zip.headers.getFirst("x-kss-acl"));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        boolean hasLog = false;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.content))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                hasLog |= entry.getName().equals("com.garsavel.pushservice-" + day + ".log");
            }
        }
        assertTrue(hasLog);
        assertTrue(Host.waitUntil(() -> !Host.running(ZDActivity.class, "uploadFileHttpZIP"), 10));
    }
}
