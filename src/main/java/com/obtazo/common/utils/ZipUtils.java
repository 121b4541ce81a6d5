/*
 * Packs a flat list of files into a single zip archive, streaming each through one shared buffer.
 */
package com.obtazo.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * Writes the given files, by name, into one zip; missing files and folders are skipped.
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        byte[] buffer = new byte[8192];
        // The zip is created, overwriting any existing file, before the list is checked, so a null
        // list leaves an empty archive.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                // Entries carry only the file name, so two files with the same name from different
                // folders make putNextEntry throw ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
