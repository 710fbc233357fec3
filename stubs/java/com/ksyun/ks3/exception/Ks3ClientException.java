/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.exception;

public class Ks3ClientException extends Exception {
    public Ks3ClientException(String message) {
        super(message);
    }

    public Ks3ClientException(Throwable cause) {
        super(cause);
    }

    public Ks3ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
