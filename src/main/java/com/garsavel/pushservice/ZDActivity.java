/*
 * Runs a seven-step diagnosis of the push channel, showing each finished step in a list with a
 * progress bar, and separately zips the local log folder and uploads it to cloud object storage.
 * Each step records a message and status on the current checklist entry through setZDInfo, then
 * posts to the main-thread handler, which reveals that entry and advances currentPosition. A
 * delayed message then starts the next step: network, login, stored MQTT settings, connect,
 * subscribe, publish, and receipt of the published message. A failing step posts what 2 instead,
 * which ends the run and shows that entry's message. The log upload runs on its own thread: it
 * fetches encrypted storage credentials, builds a client and puts the zip as a private object.
 */
package com.garsavel.pushservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavel.loglib.LogcatHelper;
import com.garsavel.loglib.Logger;
import com.garsavel.utils.AESEncrypt;
import com.garsavel.utils.Common;
import com.garsavel.utils.Ks3ClientFactory;
import com.garsavel.utils.MyHttpClient;
import com.garsavel.utils.SharedPreferencesUtil;
import com.garsavel.utils.SignUtil;
import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.acl.CannedAccessControlList;
import com.ksyun.ks3.services.Ks3Client;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.ks3.services.request.PutObjectRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZDActivity extends BaseActivity {
    ImageView backImg;
    TextView titleText, cancelZD, zdText, zdTextInfo, connectInfo;
    RecyclerView recyclerView;
    /**
     * Holds all seven checklist entries in step order; currentPosition indexes into it from 1, so
     * the entry for the running step is always list.get(currentPosition - 1).
     */
    List<ZDItemEntity> list;
    ZDListAdapter zdListAdapter;
    ProgressBar progressBar;
    /**
     * Entries revealed so far; the handler appends one per completed step, so its size trails list
     * until the last step finishes.
     */
    List<ZDItemEntity> showList;
    /**
     * Set by initMqtt; the subscribe and publish steps both use it, so the device receives its own
     * test message, which completes the final step.
     */
    String serialTopic = "";
    String controlTopic = "";
    /**
     * 1-based step number; only initialState resets it to 1 and only the handler's what 1 branch
     * increments it, stopping at list.size().
     */
    private int currentPosition = 1;
    /**
     * These four are read from preferences in onCreate; getMqttInfoToSP only checks that they are
     * non-empty and initMqtt connects with them.
     */
    private String mqttUser = "";
    private String mqttPassword = "";
    private String mqttUrl = "";
    private String mqttClientId = "";

    MqttAndroidClient mqttAndroidClient;

    private int clickNum = 0;
    /**
     * Name of the zip created under the cache folder; uploadLog uses whatever value it holds, so
     * onCreate and the title gesture each assign a timestamped name before uploading.
     */
    public String uploadFileName = "";
    String bucket;
    /**
     * Login token, loaded from the private "token" preferences, replaced by login(), and sent as a
     * header or parameter by checkToken, getMqtt and the log upload.
     */
    String mToken;
    String domain;
    String pathPrefix;
    /**
     * Built from the decrypted credentials in uploadFileHttpZIP; doSingleUpload skips the put
     * while it is null.
     */
    Ks3Client mClient;
    String uploadName;
    String uploadType;
    String app_icon_path;
    String mRemotePath;
    String mRemoteLogPath;
    JSONArray fileList;

    SharedPreferences preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the log zip and upload on its own thread, running alongside the diagnosis.
        uploadFileName = "jxw_cache_" + System.currentTimeMillis() + ".zip";
        uploadLog();
        setContentView(R.layout.activity_zd);
        backImg = findViewById(R.id.back);
        titleText = findViewById(R.id.title_text);
        recyclerView = findViewById(R.id.zd_list);
        progressBar = findViewById(R.id.zd_progress);
        cancelZD = findViewById(R.id.cancel_zd);
        zdText = findViewById(R.id.zd_text);
        zdTextInfo = findViewById(R.id.zd_text_info);
        connectInfo = findViewById(R.id.connect_info);
        cancelZD.setText("取消诊断");
        showList = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        list = new ArrayList<>();
        initData();
        // Each step is worth 10 units, so the seven entries give a maximum of 70 and the handler
        // sets progress to currentPosition * 10.
        progressBar.setMax(list.size() * 10);
        progressBar.setProgress(0);

        preference = getSharedPreferences("token", Context.MODE_PRIVATE);
        mToken = preference.getString("token", "");
        Logger.getLogger().e("mToken present:" + !TextUtils.isEmpty(mToken));

        zdListAdapter = new ZDListAdapter(this, showList, R.layout.activity_zd_item);
        recyclerView.setAdapter(zdListAdapter);
        // The MQTT connection settings come only from these stored values; the diagnosis reads
        // them but never writes them.
        mqttUser = SharedPreferencesUtil.getString(this, "username", "");
        mqttClientId = SharedPreferencesUtil.getString(this, "clientId", "");
        mqttUrl = SharedPreferencesUtil.getString(this, "mqturl", "");
        mqttPassword = SharedPreferencesUtil.getString(this, "mqtpasswd", "");
        connectInfo.setText("Url:" + mqttUrl + ",Client:" + mqttClientId);
        // Starts the step chain; each step schedules the next through the handler.
        isOpenNetwork();
        titleText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event delivered here counts once; after ten counted events the next
                // one resets the count, names a new timestamped zip and starts another log upload.
                // Returning false leaves the event unconsumed.
                if (clickNum < 10) {
                    clickNum = clickNum + 1;
                    Logger.getLogger().e("clickNum" + clickNum);
                } else {
                    clickNum = 0;
                    Logger.getLogger().e("clickNum开始上传日志:" + clickNum);
                    uploadFileName = "jxw_cache_" + System.currentTimeMillis() + ".zip";
                    uploadLog();
                }
                return false;
            }
        });

        zdTextInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the message of the entry at currentPosition, which after a finished or
                // failed run is the last step reached.
                dialogShow(list.get(currentPosition - 1).getZdInfo(), 3, R.layout.dialog_layout_info);
            }
        });

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label doubles as state: while it reads the cancel text the run is in
                // progress and leaving needs confirmation (dialog type 1); otherwise the MQTT
                // client is torn down and all pending handler messages are removed so no queued
                // step runs after finish().
                if (cancelZD.getText().equals("取消诊断")) {
                    dialogShow("退出之后将会导致诊断结果终止，确认退出吗？", 1, R.layout.dialog_layout);
                } else {
                    try {
                        if (mqttAndroidClient != null) {
                            mqttAndroidClient.unregisterResources();
                            mqttAndroidClient.close();
                            mqttAndroidClient.disconnect();
                            mqttAndroidClient.setCallback(null);
                            mqttAndroidClient = null;
                        }
                        handler.removeCallbacksAndMessages(null);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    mqttAndroidClient = null;
                    finish();
                }

            }
        });
        cancelZD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling needs confirmation (type 2); once the label reads the retry text,
                // initialState restarts the whole checklist.
                if (cancelZD.getText().equals("取消诊断")) {
                    dialogShow("取消之后将会导致诊断结果终止，确认取消吗？", 2, R.layout.dialog_layout);
                } else if (cancelZD.getText().equals("重新诊断")) {
                    initialState();
                }
            }
        });
    }

    /**
     * Resets the views and the checklist to their starting state and runs the chain again from
     * step 1; initMqtt later unregisters the existing MQTT client and replaces it with a new one.
     */
    public void initialState() {
        progressBar.setVisibility(View.VISIBLE);
        zdTextInfo.setVisibility(View.GONE);
        cancelZD.setText("取消诊断");
        zdText.setText("智能诊断中...");
        list.clear();
        showList.clear();
        currentPosition = 1;
        initData();
        progressBar.setMax(list.size() * 10);
        progressBar.setProgress(0);
        isOpenNetwork();
    }

    /**
     * Builds the seven checklist entries in the order the chain runs them, each starting with
     * status 3; the order must match the order in which steps call setZDInfo, since entries are
     * addressed only by position.
     */
    private void initData() {
        ZDItemEntity zdItemEntity = new ZDItemEntity();
        zdItemEntity.setStatus(3);
        zdItemEntity.setZdTitle("网络可用检测");
        ZDItemEntity zdItemEntity1 = new ZDItemEntity();
        zdItemEntity1.setStatus(3);
        zdItemEntity1.setZdTitle("登录请求检测");
        ZDItemEntity zdItemEntity2 = new ZDItemEntity();
        zdItemEntity2.setStatus(3);
        zdItemEntity2.setZdTitle("请求配置检测");
        ZDItemEntity zdItemEntity3 = new ZDItemEntity();
        zdItemEntity3.setStatus(3);
        zdItemEntity3.setZdTitle("连接通讯服务检测");
        ZDItemEntity zdItemEntity4 = new ZDItemEntity();
        zdItemEntity4.setStatus(3);
        zdItemEntity4.setZdTitle("消息订阅检测");
        ZDItemEntity zdItemEntity5 = new ZDItemEntity();
        zdItemEntity5.setStatus(3);
        zdItemEntity5.setZdTitle("发送消息检测");
        ZDItemEntity zdItemEntity6 = new ZDItemEntity();
        zdItemEntity6.setStatus(3);
        zdItemEntity6.setZdTitle("接收消息检测");
        list.add(zdItemEntity);
        list.add(zdItemEntity1);
        list.add(zdItemEntity2);
        list.add(zdItemEntity3);
        list.add(zdItemEntity4);
        list.add(zdItemEntity5);
        list.add(zdItemEntity6);
    }


    /**
     * Created in a field initializer during construction on the main thread, so the network and
     * MQTT callbacks, which run on other threads, reach the views through it. Message codes: 1
     * completes a step, 2 ends the run with a failure, and 3 to 7 start the publish, login,
     * stored-settings, connect and subscribe steps.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Logger.getLogger().e("pro：" + progressBar.getProgress());
                    Logger.getLogger().e("currentPosition：" + currentPosition);
                    // Example: the first success arrives with currentPosition 1, so progress
                    // becomes 10, entry 1 is appended to showList and currentPosition becomes 2;
                    // the seventh brings progress to 70 and ends the run.
                    progressBar.setProgress(currentPosition * 10);
                    if (currentPosition == list.size()) {
                        // Keeps the last entry from being appended twice if another what 1 arrives
                        // after the run has finished.
                        if (showList.size() != list.size()) {
                            showList.add(list.get(currentPosition - 1));
                        }
                        cancelZD.setText("重新诊断");
                        zdText.setText("诊断完成");
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        zdTextInfo.setVisibility(View.VISIBLE);
                    } else {
                        showList.add(list.get(currentPosition - 1));
                        currentPosition = currentPosition + 1;
                    }
                    zdListAdapter.setData(showList);
                    break;
                case 2:
                    // The failed entry is not appended to showList; its message appears in the
                    // info line instead, read from the entry setZDInfo just wrote.
                    Logger.getLogger().e("停止检测" + list.toString());
                    zdListAdapter.setData(showList);
                    cancelZD.setText("重新诊断");
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    zdTextInfo.setVisibility(View.VISIBLE);
                    zdText.setText("诊断完成");
                    zdTextInfo.setText("异常信息：" + list.get(currentPosition - 1).getZdInfo());
                    break;
                case 3:
                    // The test payload goes to the topic this client subscribed to, so its arrival
                    // drives the final step.
                    publishMessage(serialTopic, "测试消息", 1);
                    break;
                case 4:
                    login();
                    break;
                case 5:
                    getMqttInfoToSP();
                    break;
                case 6:
                    initMqtt(Common.ISBN, Common.SERIES);
                    break;
                case 7:
                    subscribeToTopic();
                    break;
            }
            return false;
        }
    });

    /**
     * Step 1: getActiveNetworkInfo returns null when there is no active network, which counts as
     * unavailable. On success it completes the step at once and schedules login one second later;
     * on failure it ends the run.
     */
    private boolean isOpenNetwork() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean ret = false;
        if (connManager.getActiveNetworkInfo() != null) {
            ret = connManager.getActiveNetworkInfo().isAvailable();
        }
        if (ret) {
            setZDInfo("网络可用", 1);
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessageDelayed(4, 1000);
        } else {
            setZDInfo("网络不可用", 2);
            handler.sendEmptyMessage(2);
        }

        return ret;
    }

    /**
     * Writes the step result onto the current entry and, on status 1, sets the following entry's
     * status to 0. Example: with currentPosition 3 and status 1, index 2 gets the message and
     * index 3 gets status 0; at position 7 there is no following entry, so only the current one
     * changes. It must run before the handler message it precedes, because the handler reads these
     * entries.
     */
    private void setZDInfo(String msg, int status) {
        Logger.getLogger().e("-----currentPosition------" + currentPosition + "--" + msg + "--" + status);
        list.get(currentPosition - 1).setZdInfo(msg);
        list.get(currentPosition - 1).setStatus(status);

        if (status == 1 && currentPosition < list.size()) {
            list.get(currentPosition).setStatus(0);
        }
        Logger.getLogger().e("list:" + list.toString());

    }


    /**
     * Without a stored token it falls back to login(). Otherwise it asks the server to validate
     * the token; a JSON code of 401 fails the step, any other parsed code passes it and goes on to
     * fetch the MQTT configuration. A non-2xx HTTP response posts nothing, so the run waits
     * without a result.
     */
    public void checkToken() {
        Logger.getLogger().e("------------------------" + !TextUtils.isEmpty(mToken));
        if (TextUtils.isEmpty(mToken)) {
            login();
            return;
        } else {

            String url = Common.HOST + "/api/jxwuser/checktoken?token=" + mToken;
            OkHttpClient client = new OkHttpClient();
            Request requestChange = new Request.Builder()
                    .url(url)
                    .build();
            Call callChange = client.newCall(requestChange);
            callChange.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("zzj", "checkToekn onFailure=" + e.getMessage());
                    // Marks the entry after the current one before setZDInfo marks the current one
                    // as failed.
                    list.get(currentPosition).setStatus(2);
                    setZDInfo("checkToken失败：" + e.toString(), 2);
                    handler.sendEmptyMessage(2);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.e("zzj", "checkToekn2 =" + response);
                    if (response.isSuccessful()) {
                        String json = response.body().string();
                        Log.e("zzj", "checkToekn json1 =" + json);
                        try {
                            JSONObject result = new JSONObject(json);
                            int code = result.getInt("code");
                            if (code == 401) {
                                setZDInfo("getMqtt checkToken onResponse 401..." + json, 2);
                                handler.sendEmptyMessage(2);
                                return;
                            }
                            setZDInfo("getMqtt checkToken onResponse success...", 1);
                            handler.sendEmptyMessage(1);
                            getMqtt(Common.ISBN);
                        } catch (JSONException e) {
                            setZDInfo("getMqtt checkToken onResponse JSONException..." + e.toString(), 2);
                            handler.sendEmptyMessage(2);
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Step 2: signs the request parameters with the app secret, calls the login API and stores the
     * returned token. OkHttp runs the callbacks on its own thread, so results reach the views only
     * through handler messages.
     */
    public void login() {
        String apkIsbn = Common.ISBN;
        String series = Common.SERIES;
        // Timestamp and nonce change on each call, so each signature differs.
        String timestamp = System.currentTimeMillis() + "";
        String nonce = SignUtil.genrateKey();

        //排序
        SortedMap<String, String> items = new TreeMap<String, String>();
        // The TreeMap keeps keys in sorted order for SignUtil.signature; the secret is part of the
        // signed set but is never placed in the URL.
        items.put("apkIsbn", apkIsbn);
        items.put("series", series);
        items.put("timestamp", timestamp);
        items.put("nonce", nonce);
        items.put("appsecret", Common.APPSECRET);
        String signature = SignUtil.signature(items);

        Logger.getLogger().e("login signature=" + signature);

        String url = Common.LOGIN_API
                + "?apkIsbn=" + apkIsbn
                + "&series=" + series
                + "&timestamp=" + timestamp
                + "&nonce=" + nonce
                + "&signature=" + signature;


        OkHttpClient client = new OkHttpClient();

        Request requestChange = new Request.Builder()
                .url(url)
                .build();

        Call callChange = client.newCall(requestChange);
        callChange.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("zzj", "login onFailure=" + e.getMessage());
                setZDInfo("登陆失败：onFailure=" + e.getMessage(), 2);
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so failure messages can include it;
                // OkHttp's string() consumes the body and may be called only once.
                String json = response.body().string();
                Log.e("zzj", "login =" + json);
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = new JSONObject(json);
                        Log.e("zzj", "json =" + result);
                        JSONObject data = result.getJSONObject("data");

                        String token = data.getString("token");
                        if (!TextUtils.isEmpty(token)) {
                            mToken = token;
                            // Saved under the key onCreate reads, so a later launch starts with
                            // this token.
                            preference.edit().putString("token", token).apply();
                            setZDInfo("登录成功，获取token完成", 1);
                            handler.sendEmptyMessage(1);
                            // The stored-settings step starts one second after this step is shown.
                            handler.sendEmptyMessageDelayed(5, 1000);
                        } else {
                            setZDInfo("登陆失败，token为空" + json, 2);
                            handler.sendEmptyMessage(2);
                        }
                    } catch (JSONException e) {
                        setZDInfo("登陆失败，数据异常错误：" + json + e.toString(), 2);
                        handler.sendEmptyMessage(2);
                        e.printStackTrace();
                    }
                } else {
                    setZDInfo("登陆失败，访问异常：" + json, 2);
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Step 3: passes only if all four stored MQTT values are non-empty and makes no request; the
     * log line leaves the password out. On success it schedules the connect step after one second,
     * on failure it ends the run.
     */
    private void getMqttInfoToSP() {
        if (TextUtils.isEmpty(mqttUrl) || TextUtils.isEmpty(mqttUser) || TextUtils.isEmpty(mqttPassword) || TextUtils.isEmpty(mqttClientId)) {
            setZDInfo("getMqtt 获取失败...", 2);
            handler.sendEmptyMessage(2);
        } else {
            Logger.getLogger()
                    .e(
                            "clientId:"
                                    + mqttClientId
                                    + ",url:"
                                    + mqttUrl
                                    + ",username:" + mqttUser
                    );
            setZDInfo("getMqtt 获取完成...", 1);
            handler.sendEmptyMessage(1);
            handler.sendEmptyMessageDelayed(6, 1000);
        }
    }

    /**
     * Requests MQTT configuration for the given ISBN with the token header. The parsed clientId,
     * url and username are only logged; initMqtt, called directly from the OkHttp thread, still
     * connects with the values loaded from preferences. A 401 JSON code or a parse error fails the
     * step; a non-2xx response posts nothing.
     */
    private void getMqtt(String appId) {
        String url = Common.MQTT_API + "?protocol=tcp&isbn=" + appId;

        OkHttpClient client = new OkHttpClient();

        Request requestChange = new Request.Builder()
                .url(url)
                .addHeader("token", mToken)
                .build();

        Call callChange = client.newCall(requestChange);
        callChange.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("zzj", "getMqtt onFailure=" + e.toString());
                setZDInfo("获取MQTT配置失败：" + e.toString(), 2);
                handler.sendEmptyMessage(2);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.e("zzj", "getMqtt =" + json);
                if (response.isSuccessful()) {
                    try {
                        JSONObject result = new JSONObject(json);
                        int code = result.getInt("code");
                        if (code == 401) {
                            setZDInfo("获取MQTT配置失败： 401=" + json, 2);
                            handler.sendEmptyMessage(2);
                            return;
                        }
                        JSONObject data = result.getJSONObject("data");
                        String clientId = data.optString("clientId");
                        String url = data.optString("url");
                        String username = data.optString("username");
                        Logger.getLogger()
                                .e(
                                        "clientId:"
                                                + clientId
                                                + ",url:"
                                                + url
                                                + ",username:" + username
                                );
                        setZDInfo("getMqtt 网络获取完成...", 1);
                        handler.sendEmptyMessage(1);
                        initMqtt(Common.ISBN, Common.SERIES);
                    } catch (JSONException e) {
                        setZDInfo("获取MQTT配置失败：拿到数据：" + json + ",异常信息：" + e.toString(), 2);
                        handler.sendEmptyMessage(2);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Step 4: builds both topic names from the ISBN and series, unregisters the previous client,
     * creates a new client for the stored URL and client id, and connects asynchronously. Connect
     * success installs an offline buffer, completes the step and schedules the subscribe step;
     * failure ends the run. Example: appId "a" and series "s" give the device topic
     * VodTopic/Device/aicon/a/s.
     */
    private void initMqtt(String appId, String series) {
        serialTopic = "VodTopic/Device/aicon/" + appId + "/" + series;
        controlTopic = "VodTopic/Controller/aicon/" + appId + "/" + series;
        Logger.getLogger().e("appId  : " + appId + ",seris:" + series + ",clientId=" + mqttClientId);
        if (mqttAndroidClient != null) {
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient = new MqttAndroidClient(getApplicationContext(), mqttUrl, mqttClientId);
        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
        // Automatic reconnect with a clean session; keep-alive is 60 seconds and the connection
        // timeout 30 seconds.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(true);
        mqttConnectOptions.setUserName(mqttUser);
        mqttConnectOptions.setPassword(mqttPassword.toCharArray());
        mqttConnectOptions.setKeepAliveInterval(60);
        mqttConnectOptions.setConnectionTimeout(30);
        try {
            mqttAndroidClient.close();
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Logger.getLogger().e("onSuccess: " + asyncActionToken.getClient().getClientId());
                    // While disconnected, up to 100 outgoing messages are held in memory only;
                    // with oldest-deletion off, the buffer does not make room by dropping earlier
                    // messages.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    mqttAndroidClient.setBufferOpts(disconnectedBufferOptions);
                    setZDInfo("getMqtt 连接完成...", 1);
                    handler.sendEmptyMessage(1);
                    handler.sendEmptyMessageDelayed(7, 1000);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Logger.getLogger().e("Failed to connect to: " + mqttUrl + exception);
                    setZDInfo("getMqtt onFailure..." + exception.toString(), 2);
                    handler.sendEmptyMessage(2);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // The callback drives the last step through messageArrived and tears the client down on
        // connectionLost.
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Logger.getLogger().e("connectComplete");

            }

            @Override
            public void connectionLost(Throwable cause) {
                Logger.getLogger().e("connectionLost");
                // Removing every pending handler message also cancels any step already scheduled,
                // so a lost connection halts the run without posting a failure entry.
                try {
                    if (mqttAndroidClient != null) {
                        mqttAndroidClient.unregisterResources();
                        mqttAndroidClient.close();
                        mqttAndroidClient.disconnect();
                        mqttAndroidClient.setCallback(null);
                        mqttAndroidClient = null;
                    }
                    handler.removeCallbacksAndMessages(null);
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                mqttAndroidClient = null;
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Logger.getLogger().e("messageArrived：" + topic + ",msg:" + message.toString());
                // Step 7 completes on any arriving message, one second later: the message can
                // arrive before the publish step's success has moved currentPosition on.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setZDInfo("getMqtt 收到消息完成...", 1);
                        handler.sendEmptyMessage(1);
                    }
                }, 1000);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Logger.getLogger().e("deliveryComplete");
            }

        });
    }

    /**
     * Step 5: drops any earlier subscription to the device topic, then subscribes; the topic and
     * QoS arrays are paired by index. On success it marks the application online, tells its
     * listener if one is set, completes the step and schedules the publish two seconds later. With
     * no client nothing is posted and the run waits.
     */
    public void subscribeToTopic() {
        try {
            if (mqttAndroidClient != null) {

                mqttAndroidClient.unsubscribe(serialTopic);
                mqttAndroidClient.subscribe(
                        new String[]{serialTopic, serialTopic, serialTopic},
                        new int[]{0, 1, 2}, this, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                ((MyApp) getApplication()).isOnline = true;
                                if (((MyApp) getApplication()).onLineState != null) {
                                    ((MyApp) getApplication()).onLineState.isOnline(true);
                                }

                                setZDInfo("mqtt订阅完成", 1);
                                handler.sendEmptyMessage(1);
                                handler.sendEmptyMessageDelayed(3, 2000);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Logger.getLogger().e("Failed to subscribe" + exception);
                                exception.printStackTrace();
                                setZDInfo("getMqtt onFailure..." + exception.toString(), 2);
                                handler.sendEmptyMessage(2);
                            }
                        });
            }
        } catch (MqttException ex) {
            Logger.getLogger().e("MqttException: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Step 6: sends the payload as bytes in the platform default charset with the given QoS.
     * Success completes the step; a failure callback or any exception thrown by publish ends the
     * run. With no client nothing happens and no step is posted.
     */
    private void publishMessage(String topic, String playload, int qos) {
        Logger.getLogger().e("jxw_ycgk publishMessage：" + topic + ",qos:" + qos);
        Logger.getLogger().e(playload);
        MqttMessage message = new MqttMessage();
        message.setQos(qos);
        message.setPayload(playload.getBytes());
        try {
            if (mqttAndroidClient != null) {
                mqttAndroidClient.publish(topic, message, null,
                        new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken asyncActionToken) {
                                Logger.getLogger().e("jxw_ycgk matt success");
                                setZDInfo("publishMessage onSuccess...", 1);
                                handler.sendEmptyMessage(1);
                            }

                            @Override
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                Logger.getLogger().e("jxw_ycgk matt onFailure:" + asyncActionToken.getException());
                                setZDInfo("publishMessage onFailure..." + asyncActionToken.getException() + "--" + exception.toString(), 2);
                                handler.sendEmptyMessage(2);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getLogger().e("jxw_ycgk =========================" + e);
            setZDInfo("publishMessage onFailure..." + e.toString(), 2);
            handler.sendEmptyMessage(2);

        }
    }

    /**
     * Shows a non-cancelable custom dialog. Type 3 is informational: the confirm button is hidden
     * and the other one reads as an OK button, at the larger size. Other types show both buttons;
     * confirming disconnects MQTT and finishes the activity, while the other button only closes
     * the dialog. The "smrzbfq" ISBN uses a shorter height in both cases.
     */
    private void dialogShow(String msg, int type, int view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(view, null);
        TextView contentText = dialogView.findViewById(R.id.contentText);
        TextView sureBut = dialogView.findViewById(R.id.sure_but);
        TextView cancelBut = dialogView.findViewById(R.id.cancel_but);

        contentText.setText(msg);

        AlertDialog dialog = builder.create();
        dialog.show();
        // The custom view is set after show() because an AlertDialog installs its own layout when
        // first shown, which would otherwise replace it.
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        //这句代码用来除掉Dialog默认的padding,否则宽度不能填充屏幕
        dialogWindow.setBackgroundDrawable(new BitmapDrawable());
        // Back presses and outside touches cannot dismiss it, so one of the two buttons must be
        // used.
        dialog.setCancelable(false);
        dialogWindow.setContentView(dialogView);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        if (type == 3) {
            cancelBut.setText("确定");
            sureBut.setVisibility(View.GONE);
            params.width = getResources().getDimensionPixelSize(R.dimen.y520);
            params.height = getResources().getDimensionPixelSize(R.dimen.x302);
            if (Common.ISBN.equals("smrzbfq")) {
                params.height = getResources().getDimensionPixelSize(R.dimen.x120);
            }
        } else {
            params.width = getResources().getDimensionPixelSize(R.dimen.y420);
            params.height = getResources().getDimensionPixelSize(R.dimen.x202);
            if (Common.ISBN.equals("smrzbfq")) {
                params.height = getResources().getDimensionPixelSize(R.dimen.x120);
            }
        }
        dialogWindow.setAttributes(params);
        sureBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (mqttAndroidClient != null) {
                        mqttAndroidClient.disconnect();
                    }
                } catch (MqttException e) {
                    e.printStackTrace();
                }
                mqttAndroidClient = null;
                dialog.dismiss();
                finish();
            }
        });
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
        }
        try {
            if (mqttAndroidClient != null) {
                mqttAndroidClient.unregisterResources();
                mqttAndroidClient.close();
                mqttAndroidClient.disconnect();
                mqttAndroidClient.setCallback(null);
                mqttAndroidClient = null;
            }
            handler.removeCallbacksAndMessages(null);
        } catch (MqttException e) {
            e.printStackTrace();
        }
        mqttAndroidClient = null;
    }

    /**
     * Zips the log folder reported by LogcatHelper into uploadFileName under the cache folder on
     * external storage, then requests upload credentials on the same thread. The upload is
     * attempted whether or not zipping reported success; any exception only prints a stack trace.
     */
    private void uploadLog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logPath = LogcatHelper.getLogPath();
                    File file = new File(logPath);
                    File fileZIP = new File("/sdcard/jxw_cache_zip");
                    if (!fileZIP.exists()) {
                        fileZIP.mkdirs();
                    }
                    File fileZIP2 = new File(fileZIP, uploadFileName);
                    boolean isFolderZIP = CommonFunctionUtil.ZipFolder(file, fileZIP2);
                    if (isFolderZIP) {
                        Logger.getLogger().e("压缩完成1------------------");
                    }
                    uploadFileHttpZIP(".zip", fileZIP2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Requests the storage configuration for deviceLogs uploads, decrypts its data field, builds
     * the storage client and uploads the file under the path prefix.
     */
    private void uploadFileHttpZIP(String ext, File file) {
        RequestParams params = new RequestParams();
        params.add("ext", ext);
        params.add("token", mToken);
        params.add("useFor", "deviceLogs");
        // The worker thread gets a Looper so the async response handler created here has a thread
        // to deliver its callbacks to; loop() then keeps this thread running to process them,
        // until the config request fails or is refused or the put finishes.
        Looper.prepare();
        MyHttpClient.get(Common.UPLOAD_FileConfig, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Logger.getLogger().e("uploadFile onFailure=" + responseString);
                Looper.myLooper().quit();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Logger.getLogger().e(statusCode + "uploadFile onSuccess = " + responseString);
                if (statusCode == 401) {
                    login();
                    Looper.myLooper().quit();
                    return;
                }
                try {
                    JSONObject result = new JSONObject(responseString);
                    String data = result.getString("data");
                    // The data field arrives encrypted and is decrypted with AESEncrypt.desEncrypt
                    // before being parsed as JSON.
                    data = AESEncrypt.desEncrypt(data);
                    JSONObject js = new JSONObject(data);
                    bucket = js.optString("public_bucket");
                    pathPrefix = js.optString("path_prefix");
                    // Example: domain "d" and bucket "b" make domain "d/b/", the base used in the
                    // success log.
                    domain = js.optString("domain") + "/";
                    mRemoteLogPath = js.optString("path_prefix") + "/";
                    app_icon_path = js.optString("app_icon_path") + "/";
                    domain = domain + bucket + "/";
                    String mEndpoint = js.optString("endpoint");
                    String mAccessKeyId = js.optString("AccessKeyID");
                    String mAccessKeySecret = js.optString("AccessKeySecret");
                    mClient = Ks3ClientFactory.getDefaultClient(getApplicationContext(), mAccessKeyId, mAccessKeySecret, mEndpoint);
                    Logger.getLogger().e("uploadFile data parsed, endpoint = " + mEndpoint);
                    // The object key is pathPrefix, a slash and the zip's file name.
                    doSingleUpload(pathPrefix + "/" + file.getName(), file, "deviceLogs");
                } catch (Exception e) {
                    e.printStackTrace();
                    Looper.myLooper().quit();
                }
            }
        });
        Looper.loop();
    }

    /**
     * Puts the file as a private object in the configured bucket and records the key and purpose
     * for the response handler; with no client built, nothing is sent.
     */
    private void doSingleUpload(String key, File file, String useFor) {
        PutObjectRequest request = new PutObjectRequest(bucket, key, file);
        request.setCannedAcl(CannedAccessControlList.Private);
        uploadName = key;
        uploadType = useFor;
        if (mClient != null) mClient.putObject(request, responseHandler);
    }

    /**
     * Receives the storage put results: progress, start and cancel are only logged, finish also
     * ends the worker thread's loop, success shows a short toast, and failure logs the exception
     * and the response body.
     */
    PutObjectResponseHandler responseHandler = new PutObjectResponseHandler() {
        @Override
        public void onTaskProgress(double progress) {
            Logger.getLogger().d("onTaskProgress " + progress);
        }

        @Override
        public void onTaskSuccess(int statusCode, Header[] headers) {
            Logger.getLogger().e("success " + statusCode + "--" + domain + pathPrefix + "/" + uploadFileName);
            // Shown from the main thread: this worker's looper quits when the put finishes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "日志上报成功", Toast.LENGTH_SHORT).show();
                }
            });
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("url", domain + pathPrefix + uploadName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onTaskStart() {
            Logger.getLogger().d("onTaskStart");
        }

        @Override
        public void onTaskFinish() {
            Logger.getLogger().d("onTaskFinish");
            Looper.myLooper().quit();
        }

        @Override
        public void onTaskCancel() {
            Logger.getLogger().d("cancle ok");
        }

        @Override
        public void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String responseBody, Throwable e) {
            Logger.getLogger().d(e.toString());
            Logger.getLogger().d(responseBody);
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("msg", responseBody);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    };
}
