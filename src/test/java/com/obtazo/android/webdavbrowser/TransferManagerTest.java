package com.obtazo.android.webdavbrowser;

import static org.junit.Assert.assertEquals;

import com.obtazo.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TransferManagerTest {

    @Test
    public void thumbnailCacheNameIsTheWholeDigest() {
        // MD5 of "a" is 0cc175b9c0f1b6a831c399e269772661: its bytes 0c and 0f keep their zeros
        assertEquals("0cc175b9c0f1b6a831c399e269772661",
                TransferManager.getLocalThumbnailFilePathForUri(RuntimeEnvironment.getApplication(), "a").getName());
    }
}
