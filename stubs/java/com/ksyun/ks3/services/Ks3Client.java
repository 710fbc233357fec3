/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.services;

import android.content.Context;
import android.util.Base64;

import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;
import com.ksyun.ks3.services.request.PutObjectRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

/**
 * Sends requests to the storage at the endpoint, as "<endpoint>/<bucket>/<key>", signed with
 * "Authorization: KSS <access key id>:<Base64 HMAC-SHA1 of "PUT\n/<bucket>/<key>">".
 */
public class Ks3Client {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final Context context;
    private final AsyncHttpClient client = new AsyncHttpClient();
    private String endpoint;

    public Ks3Client(String accessKeyId, String accessKeySecret, Context context) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.context = context;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint.contains("://") ? endpoint : "http://" + endpoint;
    }

    /** A request that fails its checks or its set-up is reported as a failure with status 0. */
    public void putObject(PutObjectRequest request, final PutObjectResponseHandler handler) {
        try {
            request.prepare();
        } catch (Ks3ClientException e) {
            handler.onTaskFailure(0, new Ks3Error(0, e.getMessage()), null, null, e);
            handler.onTaskFinish();
            return;
        }
        String resource = "/" + request.getBucketname() + "/" + request.getObjectkey();
        List<Header> headers = new ArrayList<Header>();
        long length = -1;
        String contentType = null;
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            if (header.getKey().equalsIgnoreCase("Content-Length")) {
                length = Long.parseLong(header.getValue());
            } else if (header.getKey().equalsIgnoreCase("Content-Type")) {
                contentType = header.getValue();
            } else {
                headers.add(new BasicHeader(header.getKey(), header.getValue()));
            }
        }
        // Unlike the KS3 service's documented signature, whose string to sign also holds the
        // Content-MD5, Content-Type and Date lines and the x-kss- headers, this stub signs only
        // the verb and the resource and sends no Date header.
        headers.add(new BasicHeader("Authorization", "KSS " + accessKeyId + ":" + sign("PUT\n" + resource)));
        final AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                handler.onTaskStart();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                handler.onTaskProgress(totalSize > 0 ? bytesWritten * 100.0 / totalSize : 0);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                handler.onTaskSuccess(statusCode, headers);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String body = responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
                handler.onTaskFailure(statusCode, new Ks3Error(statusCode, body), headers, body, error);
            }

            @Override
            public void onCancel() {
                handler.onTaskCancel();
            }

            @Override
            public void onFinish() {
                handler.onTaskFinish();
            }
        };
        // Reports the body's bytes as they are written.
        InputStreamEntity entity = new InputStreamEntity(request.getRequestBody(), length) {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                super.writeTo(new FilterOutputStream(out) {
                    long written;

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        out.write(b, off, len);
                        written += len;
                        responseHandler.sendProgressMessage(written, getContentLength());
                    }
                });
            }
        };
        client.put(context, endpoint + resource, headers.toArray(new Header[0]), entity, contentType, responseHandler);
    }

    private String sign(String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
