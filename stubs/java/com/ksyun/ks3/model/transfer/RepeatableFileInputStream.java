/* KS3 Android SDK replacement (stubs/; the SDK is served by no registry): only what the app calls. */
package com.ksyun.ks3.model.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** A file's content as a request body. */
public class RepeatableFileInputStream extends FileInputStream {
    public RepeatableFileInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
