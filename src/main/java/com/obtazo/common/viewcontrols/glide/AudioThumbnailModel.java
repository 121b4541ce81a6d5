/*
 * Wraps an audio file so Glide can route it to the audio thumbnail loader.
 */
package com.obtazo.common.viewcontrols.glide;

import java.io.File;

public class AudioThumbnailModel {

    private File mFile;

    public AudioThumbnailModel(File file) {
        this.mFile = file;
    }

    public File getFile() {
        return mFile;
    }
}
