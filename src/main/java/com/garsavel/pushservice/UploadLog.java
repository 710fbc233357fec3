/*
 * Packs the device log directory into a zip and uploads it to KS3 storage. uploadLog names the zip
 * and, on a new thread, zips the logs and calls uploadFileHttpZIP. That method asks the server for
 * an encrypted upload config and, from it, sets bucket, domain and pathPrefix and builds mClient.
 * doSingleUpload then puts the file with public-read access. On success, responseHandler builds
 * the public URL from those fields plus uploadFileName, posts MyEvent(6, url) and deletes the zip
 * folder and older log files. The fields are shared state, filled in this order.
 */
package com.garsavel.pushservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.garsavel.loglib.LogcatHelper;
import com.garsavel.loglib.Logger;
import com.garsavel.utils.AESEncrypt;
import com.garsavel.utils.Common;
import com.garsavel.utils.Ks3ClientFactory;
import com.garsavel.utils.MyHttpClient;
import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.acl.CannedAccessControlList;
import com.ksyun.ks3.services.Ks3Client;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.ks3.services.request.PutObjectRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadLog {
    String bucket;//存储空间名称
    /**
     * Null until a config response has been handled; until then doSingleUpload sends nothing.
     */
    Ks3Client mClient;//Ks3Client
    String mRemoteLogPath;//云端path
    private int clickNum = 0;
    private String localLogPath;
    private File fileZip;
    private Context context;
    /**
     * Set by uploadLog before the thread starts, and read again when the upload succeeds to build
     * the URL.
     */
    public String uploadFileName = "";
    String domain;
    String app_icon_path;
    String pathPrefix;
    String uploadName;
    String uploadType;

    public UploadLog(Context context) {
        this.context = context;
    }

    public void uploadFileHttpZIP(String fileType, final File newFile) {
        RequestParams params = new RequestParams();
        params.add("ext", fileType);
        params.add("token", MyApp.mToken);
        params.add("useFor", "deviceLogs");

        // Gives the calling worker thread a message loop so the HTTP handler's callbacks can run
        // on it; prepare throws if the thread already has a looper, which the fresh thread from
        // uploadLog never does.
        Looper.prepare();
        MyHttpClient.get(Common.UPLOAD_FileConfig, params, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Logger.getLogger().e("uploadFile onFailure=" + response);
                Looper.myLooper().quit();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                Logger.getLogger().e(statusCode + "uploadFile onSuccess = " + response);
                // A 401 status ends the upload; other statuses go on to decrypt the "data" field
                // and read the config from it. Any parse or decrypt error is printed and the
                // upload is skipped. Each of these ends the worker thread's loop.
                if (statusCode == 401) {
                    Looper.myLooper().quit();
                } else {
                    try {
                        JSONObject result = new JSONObject(response);
                        String data = result.getString("data");
                        String decode = AESEncrypt.desEncrypt(data);

                        JSONObject config = new JSONObject(decode);
                        bucket = config.optString("public_bucket");
                        pathPrefix = config.optString("path_prefix");
                        domain = config.optString("domain") + "/";
                        mRemoteLogPath = config.optString("path_prefix") + "/";
                        app_icon_path = config.optString("app_icon_path") + "/";
                        // The domain ends up as domain/bucket/; for example, domain "D" and bucket
                        // "B" give "D/B/", and the final URL is "D/B/P/jxw_cache_123.zip" for
                        // prefix "P".
                        domain += bucket + "/";
                        //上传路径需要
                        String url = config.optString("endpoint");
                        String AccessKeyID = config.optString("AccessKeyID");
                        String AccessKeySecret = config.optString("AccessKeySecret");

                        mClient = Ks3ClientFactory.getDefaultClient(context, AccessKeyID,
                                AccessKeySecret, url);
                        // keep the secret key out of the log
                        config.remove("AccessKeySecret");
                        Logger.getLogger().e("uploadFile data = " + config);
                        // The object key uses the zip's own name, which equals uploadFileName, so
                        // the URL built on success points at the uploaded object.
                        doSingleUpload(pathPrefix + "/" + newFile.getName(), newFile ,
                                "deviceLogs");

                    } catch (Exception e) {
                        e.printStackTrace();
                        Looper.myLooper().quit();
                    }


                }
            }
        });
        // Blocks this worker thread to dispatch the callbacks; it returns once the looper quits,
        // when the config request or the put has ended.
        Looper.loop();
    }


    PutObjectResponseHandler responseHandler = new PutObjectResponseHandler() {

        @Override
        public void onTaskProgress(double progress) {
            Logger.getLogger().d("onTaskProgress " + progress);
        }

        @Override
        public void onTaskSuccess(int statusCode, Header[] headers) {
            // Rebuilt from the fields set during the config step, so those fields must not change
            // between the put and its success callback.
            String domain_url = UploadLog.this.domain + pathPrefix + "/" + uploadFileName;
            Logger.getLogger().e("success " + statusCode + "--"
                    + domain_url);
            // Shown from the main thread: this worker's looper quits when the put finishes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "日志上报成功", Toast.LENGTH_SHORT).show();
                }
            });


            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", domain_url);
                EventBus.getDefault().post(new MyEvent(6, domain_url));
                closeDeleteLog();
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
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg", responseBody);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    };

    /**
     * The key is the object key inside the bucket; if the config step has not produced a client,
     * the call returns without uploading or reporting.
     */
    public void doSingleUpload(String key, File file, String useFor) {
        PutObjectRequest putObjectRequest = new PutObjectRequest(
                bucket, key, file);
        putObjectRequest.setCannedAcl(CannedAccessControlList.PublicRead);

        uploadName = key;
        uploadType = useFor;
        //上传单文件
        if (this.mClient != null)
            this.mClient.putObject(putObjectRequest, responseHandler);
    }

    public void uploadLog() {
        // A millisecond timestamp keeps successive zip names apart.
        uploadFileName = "jxw_cache_" + System.currentTimeMillis() + ".zip";
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logPath = LogcatHelper.getLogPath();
                    File fileLog = new File(logPath);
                    //建立文件夹
                    File dir = new File("/sdcard/" + "jxw_cache_zip");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    File zipFile = new File(dir, uploadFileName);
                    // The upload is attempted even when ZipFolder reports failure.
                    if (CommonFunctionUtil.ZipFolder(fileLog, zipFile)) {
                        Logger.getLogger().e("压缩完成1------------------");
                    }
                    uploadFileHttpZIP(".zip", zipFile);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }).start();

    }

    /**
     * Runs after a successful upload. It empties the zip folder, then deletes log files whose
     * names contain the package name but not today's yyyy-MM-dd string, so today's log is kept.
     */
    private void closeDeleteLog() {
        fileZip = new File("/sdcard/" + "jxw_cache_zip");
        localLogPath = LogcatHelper.getLogPath();
        deleteFolder(fileZip.getAbsolutePath());
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String format = sdf.format(currentTimeMillis);
        File fileD = new File(localLogPath);
        if (fileD.exists()) {
            // listFiles is assumed non-null here, meaning the log path is a directory.
            if (fileD.listFiles().length > 0) {
                for (File listFile : fileD.listFiles()) {

                    if (listFile.getName().contains("com.garsavel.pushservice")) {
                        if (!listFile.getName().contains(format)) {
                            Logger.getLogger().e("del file:" + listFile.getName());
                            listFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * A null or empty path is ignored, as is a path that does not exist.
     */
    public static void deleteFile(String filePath) {
        Logger.getLogger().e("shan 1:" + filePath);
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                Logger.getLogger().e("删除文件1：" + file.getName());
                file.delete();
            }
        }
    }

    /**
     * Deletes every file below the path, recursing into subfolders, but leaves the folders
     * themselves in place.
     */
    public static void deleteFolder(String filePath) {
        File fileT = new File(filePath);
        if (fileT.exists()) {
            if (fileT.listFiles().length > 0) {
                for (File listFile : fileT.listFiles()) {
                    if (listFile.isFile()) {
                        Logger.getLogger().e("删除文件2：" + fileT.getName());
                        listFile.delete();
                    } else {
                        if (fileT.isDirectory()) {
                            deleteFolder(listFile.getAbsolutePath());
                        } else {
                            listFile.delete();
                        }
                    }
                }

            }
        }
    }

    /**
     * Like deleteFolder, but it also removes each folder after its contents; a folder that is
     * empty on entry is left as it is, because the delete only runs when it has children.
     */
    public static void deleteFolderAll(String filePath) {
        File fileT = new File(filePath);
        if (fileT.exists()) {
            if (fileT.listFiles().length > 0) {
                for (File listFile : fileT.listFiles()) {
                    if (listFile.isFile()) {
                        Logger.getLogger().e("删除文件2：" + fileT.getName());
                        listFile.delete();
                    } else {
                        if (fileT.isDirectory()) {
                            deleteFolderAll(listFile.getAbsolutePath());
                        } else {
                            listFile.delete();
                        }
                    }
                }
                fileT.delete();
            }
        }
    }

}
