/*
 * Callback that uploadChunk calls after each accepted chunk, with the chunk length, new offset and
 * total.
 */
package com.obtazo.transfer.upload;

public interface NetProgressListener {
    void onProgress(UploadFileInfo fileInfo, long increment, long offset, long totalSize);
}
