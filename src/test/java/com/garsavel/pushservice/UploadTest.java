/*
 * Tests run against a BackendStandIn that is started before each test and stopped after it. They
 * cover UploadLog's upload of the log folder as a public zip, the URL it posts and its clean-up of
 * old files; UploadLog's three delete helpers; the headers MyPutObjectRequest builds from a
 * stream, metadata, callback and ACL when sent through Ks3Client; and validateParams. Results come
 * back on other threads, into volatile fields that the tests poll with Host.waitUntil.
 */
package com.garsavel.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garsavel.backend.BackendStandIn;
import com.garsavel.loglib.LogcatHelper;
import com.garsavel.utils.Common;
import com.garsavel.utils.Ks3ClientFactory;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3Error;
import com.ksyun.ks3.model.ObjectMetadata;
import com.ksyun.ks3.model.acl.AccessControlList;
import com.ksyun.ks3.model.acl.Grant;
import com.ksyun.ks3.model.acl.Grantee;
import com.ksyun.ks3.model.acl.Permission;
import com.ksyun.ks3.services.handler.PutObjectResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    /**
     * volatile because the EventBus and Ks3 callbacks may set these fields off the test thread. A
     * putStatus of -1 means no callback has come yet.
     */
    private volatile MyEvent event;
    private volatile int putStatus = -1;

    @Before
    public void setUp() throws Exception {
        backend = Host.startBackend(Common.APPSECRET);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * EventBus delivers a MyEvent here only while the test has this object registered.
     */
    @Subscribe
    public void onEvent(MyEvent event) {
        this.event = event;
    }

    @Test
    public void uploadLogPutsAPublicZipPostsItsUrlAndCleansUp() throws Exception {
        File logs = new File(LogcatHelper.getLogPath());
        // A file from a day long past should be removed by the clean-up, while today's file must
        // stay.
        File older = new File(logs, "com.garsavel.pushservice-2020-01-01.log");
        Files.write(older.toPath(), "old day".getBytes());
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File today = new File(logs, "com.garsavel.pushservice-" + day + ".log");
        EventBus.getDefault().register(this);
        try {
            new UploadLog(app).uploadLog();
            // The wait covers both the event and the deletion, since the two can finish at
            // different times.
            assertTrue(Host.waitUntil(() -> event != null && !older.exists(), 30));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(6, event.getType());
        // The backend is fresh for each test, so the only stored object is the uploaded zip.
        BackendStandIn.StoredObject zip = backend.objects().values().iterator().next();
        // With public-read, the posted URL can be opened below without signing.
        assertEquals("public-read", zip.headers.getFirst("x-kss-acl"));
        // getConnect carries the posted URL. Downloading it must return exactly the bytes the
        // storage received.
        try (InputStream in = new URL((String) event.getConnect()).openStream()) {
            assertArrayEquals(zip.content, in.readAllBytes());
        }
        // The zip's cache folder must be empty once the upload is done.
        assertEquals(0, new File("/sdcard/jxw_cache_zip").listFiles().length);
        assertTrue(today.exists());
        // the upload's worker thread ends once the put is done
        assertTrue(Host.waitUntil(() -> !Host.running(UploadLog.class, "uploadFileHttpZIP"), 10));
    }

    @Test
    public void deletesWorkOnTheirOwn() throws Exception {
        // The tree lives in the app's cache dir: top file a.txt, plus sub/b.txt.
        File root = new File(app.getCacheDir(), "tree");
        File sub = new File(root, "sub");
        sub.mkdirs();
        File top = new File(root, "a.txt");
        File inner = new File(sub, "b.txt");
        Files.write(top.toPath(), "a".getBytes());
        Files.write(inner.toPath(), "b".getBytes());
        // deleteFile removes one file. deleteFolder removes the files below the root but keeps the
        // subfolder. deleteFolderAll removes the whole tree, root included.
        UploadLog.deleteFile(top.getPath());
        assertFalse(top.exists());
        Files.write(top.toPath(), "a".getBytes());
        UploadLog.deleteFolder(root.getPath());
        assertFalse(top.exists() || inner.exists());
        assertTrue(sub.isDirectory());
        Files.write(inner.toPath(), "b".getBytes());
        UploadLog.deleteFolderAll(root.getPath());
        assertFalse(root.exists());
    }

    @Test
    public void streamRequestSendsItsBodyAndTheHeadersItBuilds() throws Exception {
        byte[] body = "jpeg bytes".getBytes();
        // A one-element array lets the anonymous stream record that close was called.
        boolean[] closed = {false};
        InputStream stream = new ByteArrayInputStream(body) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        ObjectMetadata meta = new ObjectMetadata();
        meta.addUserMeta("x-kss-meta-owner", "device");
        // A key without the x-kss-meta- prefix is expected to be dropped, as the assertion on
        // "owner" checks.
        meta.addUserMeta("owner", "dropped");
        // The (File) null cast picks the constructor overload that takes a File.
        MyPutObjectRequest request = new MyPutObjectRequest(BackendStandIn.BUCKET, "photos/p.jpg", (File) null);
        request.setInputStream(BackendStandIn.BUCKET, "photos/p.jpg", stream, meta);
        // Only the callback variable "kss-device" is expected to become a header; "device" is
        // dropped.
        request.setCallBack("http://127.0.0.1/cb", "key=${key}", Map.of("kss-device", "d1", "device", "d2"));
        AccessControlList acl = new AccessControlList();
        acl.addGrant(new Grant(new Grantee("u1"), Permission.Read));
        acl.addGrant(new Grant(new Grantee("u2"), Permission.Read));
        acl.addGrant(new Grant(new Grantee("u3"), Permission.FullControl));
        request.setAcl(acl);
        Ks3ClientFactory.getDefaultClient(app, BackendStandIn.ACCESS_KEY_ID, BackendStandIn.ACCESS_KEY_SECRET, Common.HOST)
                .putObject(request, new StatusHandler());
        assertTrue(Host.waitUntil(() -> putStatus == 200, 30));
        BackendStandIn.StoredObject put = backend.objects().get("/" + BackendStandIn.BUCKET + "/photos/p.jpg");
        assertArrayEquals(body, put.content);
        // The metadata sets no Content-Type, so the expected image/jpeg is one the request
        // supplies itself.
        assertEquals("image/jpeg", put.headers.getFirst("Content-Type"));
        assertEquals(String.valueOf(body.length), put.headers.getFirst("Content-Length"));
        assertEquals("http://127.0.0.1/cb", put.headers.getFirst("x-kss-callbackurl"));
        assertEquals("d1", put.headers.getFirst("kss-device"));
        assertNull(put.headers.getFirst("device"));
        assertEquals("device", put.headers.getFirst("x-kss-meta-owner"));
        assertNull(put.headers.getFirst("owner"));
        // Grants with the same permission are joined with commas into one header: u1 and u2 in
        // x-kss-grant-read, u3 alone in full-control.
        assertEquals("id=\"u1\",id=\"u2\"", put.headers.getFirst("x-kss-grant-read"));
        assertEquals("id=\"u3\"", put.headers.getFirst("x-kss-grant-full-control"));
        // onFinally must close the stream the request was given.
        request.onFinally();
        assertTrue(closed[0]);
    }

    @Test
    public void validateParamsRefusesNoSourceAndABadRedirect() throws Exception {
        MyPutObjectRequest request = new MyPutObjectRequest(BackendStandIn.BUCKET, "a.jpg", (File) null);
        // Neither a file nor a stream has been set, so the checks must refuse the request.
        assertThrows(Ks3ClientException.class, request::validateParams);
        request.setInputStream(new ByteArrayInputStream(new byte[1]));
        // A redirect with an ftp scheme is refused; a path beginning with "/" passes.
        request.setRedirectLocation("ftp://elsewhere");
        assertThrows(Ks3ClientException.class, request::validateParams);
        request.setRedirectLocation("/index.html");
        request.validateParams();
        // a request that fails its checks is reported and nothing is sent
        MyPutObjectRequest bad = new MyPutObjectRequest("Bad_Bucket", "a.jpg", (File) null);
        Ks3ClientFactory.getDefaultClient(app, BackendStandIn.ACCESS_KEY_ID, BackendStandIn.ACCESS_KEY_SECRET, Common.HOST)
                .putObject(bad, new StatusHandler());
        // putStatus is read without waiting, so the failure callback is expected during putObject
        // itself, with status 0.
        assertEquals(0, putStatus);
        assertTrue(backend.objects().isEmpty());
    }

    /**
     * Records the status from both success and failure, so each test waits on the single putStatus
     * field.
     */
    private class StatusHandler implements PutObjectResponseHandler {
        @Override
        public void onTaskStart() {
        }

        @Override
        public void onTaskProgress(double progress) {
        }

        @Override
        public void onTaskSuccess(int statusCode, Header[] headers) {
            putStatus = statusCode;
        }

        @Override
        public void onTaskFailure(int statusCode, Ks3Error error, Header[] headers, String responseBody, Throwable e) {
            putStatus = statusCode;
        }

        @Override
        public void onTaskCancel() {
        }

        @Override
        public void onTaskFinish() {
        }
    }
}
