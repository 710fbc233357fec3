/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.auth;

public class ValidateUtil {
    /** The name when it is a valid bucket name (3 to 63 of a-z 0-9 . -, a letter or digit at each end), else null. */
    public static String validateBucketName(String name) {
        return name != null && name.matches("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]") ? name : null;
    }
}
