/*
 * Checks two TransferManager helpers under the app's Robolectric runner. One test checks that a
 * thumbnail cache file is named by the full 32-digit hex digest. The other gives downloadFile a
 * stream that fails midway and checks that no target file is left.
 */
package com.obtazo.android.webdavbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.obtazo.AppTestRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(AppTestRunner.class)
public class TransferManagerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void thumbnailCacheNameIsTheWholeDigest() {
        // MD5 of "a" is 0cc175b9c0f1b6a831c399e269772661: its bytes 0c and 0f keep their zeros
        assertEquals("0cc175b9c0f1b6a831c399e269772661",
                TransferManager.getLocalThumbnailFilePathForUri(RuntimeEnvironment.getApplication(), "a").getName());
    }

    @Test
    public void aDownloadBrokenOffLeavesNoFileBehind() throws Exception {
        // 100 bytes arrive, then the connection drops
        InputStream in = new InputStream() {
            // Counts the bytes handed out: 100 reads of 'x', then every further read throws.
            int n;
            @Override public int read() throws IOException {
                if (n++ < 100) return 'x';
                throw new IOException("connection reset");
            }
        };
        File dir = tmp.newFolder();
        try {
            // The IOException must reach the caller, otherwise fail() runs.
            TransferManager.downloadFile(in, -1, "t", dir.getPath(), false, RuntimeEnvironment.getApplication());
            fail();
        } catch (IOException expected) {
        }
        // Not even the 100 bytes already received may remain under the target name.
        assertFalse(new File(dir, "t").exists());
    }
}
