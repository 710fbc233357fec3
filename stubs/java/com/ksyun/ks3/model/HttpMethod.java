/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model;

public enum HttpMethod {
    PUT
}
