/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model.acl;

public enum Permission {
    FullControl, Read, Write
}
