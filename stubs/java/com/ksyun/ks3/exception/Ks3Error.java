/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.exception;

/** What went wrong with a request: the HTTP status (0 when nothing was sent) and a message. */
public class Ks3Error {
    private final int statusCode;
    private final String message;

    public Ks3Error(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Ks3Error{statusCode=" + statusCode + ", message='" + message + "'}";
    }
}
