/*
 * Checks ZipFileContentProvider and LocalFileContentProvider through the ContentResolver, the way
 * another app opens their files. It also checks that ApplicationsHandler restores an apk by
 * starting an activity whose data Uri the local provider serves. Each test works on a fresh
 * temporary zip holding a header entry and a three-byte apk entry.
 */
package com.obtazo.android.backup;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.obtazo.android.backup.handler.ApplicationsHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The two read-only file providers, as another app opens their files.
 */
@RunWith(com.obtazo.AppTestRunner.class)
public class FileContentProvidersTest {
    private ContentResolver resolver;
    private File zip;

    @Before
    public void setUp() throws Exception {
        // Registers both providers under their authorities, so resolver calls reach them.
        Robolectric.setupContentProvider(ZipFileContentProvider.class, "com.obtazo.android.backup.ZipFileContentProvider");
        Robolectric.setupContentProvider(LocalFileContentProvider.class, "com.obtazo.android.backup.LocalFileContentProvider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        zip = File.createTempFile("backup", ".bin");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("_header"));
            out.write(1);
            // The restore test looks this entry up by the package org.example.notes.
            out.putNextEntry(new ZipEntry("org.example.notes.apk"));
            out.write(new byte[]{'P', 'K', 9});
        }
    }

    /** Reads the file the provider opened; the descriptor stays open (closing it needs java.io opened on JDK 17). */
    private byte[] read(Uri uri) throws Exception {
        return new FileInputStream(resolver.openFileDescriptor(uri, "r").getFileDescriptor()).readAllBytes();
    }

    @Test
    public void zipProviderOpensOneEntryOfTheArchive() throws Exception {
        // The Uri path is the archive's file path, and the fragment names the entry.
        Uri uri = ZipFileContentProvider.CONTENT_URI.buildUpon().path(zip.getPath()).fragment("org.example.notes.apk").build();
        assertArrayEquals(new byte[]{'P', 'K', 9}, read(uri));
        try {
            // An entry the archive lacks must fail with FileNotFoundException.
            read(uri.buildUpon().fragment("other.apk").build());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void zipProviderLeavesNoExtractedCopyBehind() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Counts temporary files with the app-backup prefix before and after the read, so a copy
        // left behind would raise the count.
        int before = tmp.list((dir, name) -> name.startsWith("app-backup")).length;
        read(ZipFileContentProvider.CONTENT_URI.buildUpon().path(zip.getPath()).fragment("org.example.notes.apk").build());
        assertEquals(before, tmp.list((dir, name) -> name.startsWith("app-backup")).length);
    }

    @Test
    public void localProviderOpensTheFileOfThePath() throws Exception {
        Uri uri = LocalFileContentProvider.CONTENT_URI.buildUpon().path(zip.getPath()).build();
        // The whole zip file comes back byte for byte.
        assertArrayEquals(Files.readAllBytes(zip.toPath()), read(uri));
    }

    @Test
    public void restoredApkReachesTheInstallerThroughTheLocalProvider() throws Exception {
        try (ZipFile backup = new ZipFile(zip)) {
            assertTrue(ApplicationsHandler.restoreApplicationBinary(RuntimeEnvironment.getApplication(), backup, "org.example.notes"));
        }
        // The restore starts an activity, whose data must be a content Uri that yields the apk
        // entry's bytes.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content", install.getData().getScheme());
        assertArrayEquals(new byte[]{'P', 'K', 9}, read(install.getData()));
    }
}
