/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model;

import java.util.LinkedHashMap;
import java.util.Map;

/** An object's standard headers and its user metadata (keys "x-kss-meta-..."). */
public class ObjectMetadata {
    public enum Meta {
        ContentType("Content-Type"),
        ContentLength("Content-Length");

        private final String name;

        Meta(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<Meta, String> metadata = new LinkedHashMap<Meta, String>();
    private final Map<String, String> userMetadata = new LinkedHashMap<String, String>();

    public void setContentType(String contentType) {
        metadata.put(Meta.ContentType, contentType);
    }

    public String getContentType() {
        return metadata.get(Meta.ContentType);
    }

    public void setContentLength(String contentLength) {
        metadata.put(Meta.ContentLength, contentLength);
    }

    public Map<Meta, String> getMetadata() {
        return metadata;
    }

    public void addUserMeta(String key, String value) {
        userMetadata.put(key, value);
    }

    public Map<String, String> getUserMetadata() {
        return userMetadata;
    }
}
