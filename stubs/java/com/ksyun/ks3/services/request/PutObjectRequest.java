/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.services.request;

import com.ksyun.ks3.auth.ValidateUtil;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.model.HttpHeaders;
import com.ksyun.ks3.model.HttpMethod;
import com.ksyun.ks3.model.Mimetypes;
import com.ksyun.ks3.model.ObjectMetadata;
import com.ksyun.ks3.model.acl.AccessControlList;
import com.ksyun.ks3.model.acl.CannedAccessControlList;
import com.ksyun.ks3.model.transfer.RepeatableFileInputStream;
import com.ksyun.ks3.util.Md5Utils;
import com.ksyun.ks3.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Puts a file as the object key in a bucket. Ks3Client calls prepare(), which checks the request
 * (validateParams) and builds its body and headers (setupRequest), before anything is sent.
 */
public class PutObjectRequest {
    private final String bucketname;
    private final String objectkey;
    private final File file;
    private ObjectMetadata objectMeta;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private InputStream requestBody;
    private HttpMethod httpMethod;
    private CannedAccessControlList cannedAcl;
    private AccessControlList acl;
    private String callBackUrl;
    private String callBackBody;
    private Map<String, String> callBackHeaders;
    private String redirectLocation;

    public PutObjectRequest(String bucketname, String objectkey, File file, ObjectMetadata objectMeta) {
        this.bucketname = bucketname;
        this.objectkey = objectkey;
        this.file = file;
        this.objectMeta = objectMeta != null ? objectMeta : new ObjectMetadata();
    }

    public PutObjectRequest(String bucketname, String objectkey, File file) {
        this(bucketname, objectkey, file, null);
    }

    public void prepare() throws Ks3ClientException {
        validateParams();
        setupRequest();
    }

    protected void setupRequest() throws Ks3ClientException {
        try {
            setRequestBody(new RepeatableFileInputStream(file));
            if (StringUtils.isBlank(getContentType())) {
                objectMeta.setContentType(Mimetypes.getInstance().getMimetype(file));
            }
            objectMeta.setContentLength(String.valueOf(file.length()));
            addHeader(HttpHeaders.ContentMD5, Md5Utils.md5AsBase64(file));
        } catch (IOException e) {
            throw new Ks3ClientException(e);
        }
        for (Map.Entry<ObjectMetadata.Meta, String> meta : objectMeta.getMetadata().entrySet()) {
            addHeader(meta.getKey().toString(), meta.getValue());
        }
        for (Map.Entry<String, String> entry : objectMeta.getUserMetadata().entrySet()) {
            if (entry.getKey().startsWith("x-kss-meta-")) {
                addHeader(entry.getKey(), entry.getValue());
            }
        }
        // Unlike the SDK's request, which sends the grants, the callback and the redirect location
        // as x-kss-grant-..., x-kss-callback... and x-kss-website-redirect-location headers, this
        // stub keeps them unsent: only the metadata, Content-MD5 and the canned ACL become
        // headers.
        if (cannedAcl != null) {
            addHeader(HttpHeaders.CannedAcl, cannedAcl.toString());
        }
        setHttpMethod(HttpMethod.PUT);
    }

    protected void validateParams() throws Ks3ClientException {
        if (ValidateUtil.validateBucketName(bucketname) == null) {
            throw new Ks3ClientException("bucket name is not correct");
        }
        if (StringUtils.isBlank(objectkey)) {
            throw new Ks3ClientException("object key can not be null");
        }
        if (file == null) {
            throw new Ks3ClientException("upload object can not be null");
        }
    }

    public String getBucketname() {
        return bucketname;
    }

    public String getObjectkey() {
        return objectkey;
    }

    public File getFile() {
        return file;
    }

    public ObjectMetadata getObjectMeta() {
        return objectMeta;
    }

    public void setObjectMeta(ObjectMetadata objectMeta) {
        this.objectMeta = objectMeta;
    }

    public String getContentType() {
        return objectMeta.getContentType();
    }

    public void addHeader(HttpHeaders header, String value) {
        headers.put(header.toString(), value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setRequestBody(InputStream requestBody) {
        this.requestBody = requestBody;
    }

    public InputStream getRequestBody() {
        return requestBody;
    }

    public void setInputStream(InputStream stream) {
        setRequestBody(stream);
    }

    public InputStream getInputStream() {
        return requestBody;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public CannedAccessControlList getCannedAcl() {
        return cannedAcl;
    }

    public void setCannedAcl(CannedAccessControlList cannedAcl) {
        this.cannedAcl = cannedAcl;
    }

    public AccessControlList getAcl() {
        return acl;
    }

    public void setAcl(AccessControlList acl) {
        this.acl = acl;
    }

    /** The URL the storage calls after the put, the body it sends and extra "kss-..." headers. */
    public void setCallBack(String url, String body, Map<String, String> headers) {
        this.callBackUrl = url;
        this.callBackBody = body;
        this.callBackHeaders = headers;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public String getCallBackBody() {
        return callBackBody;
    }

    public Map<String, String> getCallBackHeaders() {
        return callBackHeaders;
    }

    public String getRedirectLocation() {
        return redirectLocation;
    }

    public void setRedirectLocation(String redirectLocation) {
        this.redirectLocation = redirectLocation;
    }
}
