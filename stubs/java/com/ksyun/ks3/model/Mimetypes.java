/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model;

import java.io.File;
import java.net.URLConnection;

public class Mimetypes {
    private static final Mimetypes INSTANCE = new Mimetypes();

    public static Mimetypes getInstance() {
        return INSTANCE;
    }

    /** The MIME type that the file name's ending gives, application/octet-stream when none. */
    public String getMimetype(File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null ? type : "application/octet-stream";
    }
}
