/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.services.handler;

import com.ksyun.ks3.exception.Ks3Error;

import cz.msebera.android.httpclient.Header;

/** What Ks3Client.putObject reports, on the looper of the thread that called it. */
public interface PutObjectResponseHandler {
    void onTaskStart();

    /** Percent of the body sent. */
    void onTaskProgress(double progress);

    void onTaskSuccess(int statusCode, Header[] headers);

    /** statusCode 0: the request failed its checks or set-up and nothing was sent. */
    void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String responseBody, Throwable e);

    void onTaskCancel();

    void onTaskFinish();
}
