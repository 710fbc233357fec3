/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model;

public enum HttpHeaders {
    ContentLength("Content-Length"),
    ContentMD5("Content-MD5"),
    CannedAcl("x-kss-acl"),
    GrantFullControl("x-kss-grant-full-control"),
    GrantRead("x-kss-grant-read"),
    GrantWrite("x-kss-grant-write"),
    XKssCallBackUrl("x-kss-callbackurl"),
    XKssCallBackBody("x-kss-callbackbody"),
    XKssWebsiteRedirectLocation("x-kss-website-redirect-location");

    private final String name;

    HttpHeaders(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
