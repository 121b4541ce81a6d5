package com.obtazo.common.viewcontrols.glide;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

/**
 * Maps an AudioThumbnailModel to a fetcher of its embedded picture, for use with Glide's using().
 */
public class AudioThumbnailModelLoader implements StreamModelLoader<AudioThumbnailModel> {

    @Override
    public DataFetcher<InputStream> getResourceFetcher(AudioThumbnailModel model, int width, int height) {
        // The width and height are ignored, and each request gets a fresh fetcher for the model's
        // file.
        return new AudioThumbnailFetcher(model.getFile());
    }
}
