/*
 * Fetches the picture embedded in an audio file for Glide: loadData reads the bytes with
 * MediaMetadataRetriever and wraps them in a stream, and cleanup closes that stream. When there is
 * no picture or reading fails, the error is printed and null is returned. The file path is the
 * request id.
 */
package com.obtazo.common.viewcontrols.glide;

import android.media.MediaMetadataRetriever;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class AudioThumbnailFetcher implements DataFetcher<InputStream> {

    private InputStream mInputStream;

    private File mFile;

    AudioThumbnailFetcher(File file) {
        this.mFile = file;
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(mFile.getAbsolutePath());
            byte[] bytes = mmr.getEmbeddedPicture();
            // An empty or missing picture leaves mInputStream null, and that null is returned.
            if (bytes != null && bytes.length > 0) {
                mInputStream = new ByteArrayInputStream(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The finally block releases the retriever on success and on failure; a release
                // error is printed, not thrown.
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mInputStream;
    }

    @Override
    public void cleanup() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getId() {
        // Two requests for the same absolute path share this id.
        return mFile.getAbsolutePath();
    }

    @Override
    public void cancel() {

    }
}
