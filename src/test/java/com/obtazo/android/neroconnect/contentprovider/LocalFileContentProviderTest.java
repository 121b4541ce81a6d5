/*
 * Reads a temporary file through LocalFileContentProvider using the Robolectric application's
 * ContentResolver, with a URI that is CONTENT_URI followed by the file's absolute path. The tests
 * check that the bytes come back unchanged, that a missing file gives FileNotFoundException, and
 * that query and delete throw UnsupportedOperationException.
 */
package com.obtazo.android.neroconnect.contentprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;

import com.obtazo.AppTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class LocalFileContentProviderTest {

    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void handsOutTheBytesOfTheFileNamedByThePath() throws Exception {
        File apk = tmp.newFile("app.apk");
        Files.write(apk.toPath(), "PK apk bytes".getBytes(StandardCharsets.UTF_8));

        // the URI is formed the way AppService forms it for the package installer
        Uri uri = Uri.withAppendedPath(LocalFileContentProvider.CONTENT_URI, Uri.parse(apk.getPath()).getPath());
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals("PK apk bytes".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    @Test
    public void missingFileAndOtherOperationsAreRefused() throws Exception {
        // This URI names a path under the temporary folder where no file was created.
        Uri missing = Uri.withAppendedPath(LocalFileContentProvider.CONTENT_URI, tmp.getRoot().getPath() + "/none.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.query(LocalFileContentProvider.CONTENT_URI, null, null, null, null));
        // delete is refused as well, on a URI that names a file path.
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(missing, null, null));
    }
}
