/*
 * Packs a whole folder tree into one zip file. ZipFolder checks the folder, opens the output and
 * turns any IOException into false. zipFiles walks the tree depth-first and writes each file as an
 * entry named by its path relative to the folder.
 */
package com.garsavel.pushservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonFunctionUtil {
    /**
     * Zips the folder's files, named by their paths below it, into zipFile; false when the folder
     * can't be read or the zip can't be written.
     */
    public static boolean ZipFolder(File folder, File zipFile) {
        if (!folder.isDirectory()) {
            return false;
        }
        // Try-with-resources closes the zip stream, which writes the zip's closing directory, even
        // when an entry fails.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zipFiles(folder, "", zos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void zipFiles(File dir, String prefix, ZipOutputStream zos) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                // Each subfolder adds its name and "/" to the prefix, so folder/a/b.txt becomes
                // entry "a/b.txt". An empty subfolder produces no entry.
                zipFiles(file, prefix + file.getName() + "/", zos);
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                // read returns -1 at end of file, so the loop copies in chunks of up to 8 KB.
                while ((len = in.read(buf)) > 0) {
                    zos.write(buf, 0, len);
                }
            }
            zos.closeEntry();
        }
    }
}
