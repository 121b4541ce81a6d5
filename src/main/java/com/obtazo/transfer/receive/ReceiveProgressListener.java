/*
 * Adapter that turns AlbumFileManager receive-progress callbacks into speed, file-count and
 * percent hooks; subclasses override only the protected no-op methods they need.
 */
package com.obtazo.transfer.receive;

import com.obtazo.fileserver.service.file.AlbumFileManager;

public abstract class ReceiveProgressListener implements AlbumFileManager.OnFileReceiveListener {
    /**
     * Time of the previous progress callback; it is reset at the end of every call, so each speed
     * figure covers only the gap since the last callback.
     */
    private long startTime = System.currentTimeMillis();

    @Override
    public void onReceiveProgress(AlbumFileManager.UploadProgressInfo progress) {
        if(progress.current == progress.total) {
            onOneFileReceived(progress.uploadFileInfo);
        }
        long currentTime = System.currentTimeMillis();
        long calcu = currentTime - startTime;
        // When two callbacks land in the same millisecond, the speed, count and percent hooks are
        // all skipped for that call.
        if(calcu > 0) {
            // Example: an offset of 2097152 bytes over 500 ms gives 2 MB / 0.5 s, reported as
            // "4.0Mb/s".
            String strSpeed = String.format("%.1fMb/s", progress.offset / 1024.0f / 1024.0f / (calcu / 1000.0f));
            onSpeedChange(strSpeed);
            onFileCountProgress(progress.currentReceiveFileCount, progress.totalFileCount);
            // Example: a groupUploadedSize of 50 out of a groupSize of 200 gives 25.
            int totalPercent = (int) (progress.groupUploadedSize / (float) progress.groupSize * 100);
            onTotalProgress(progress.uploadFileInfo, progress.deviceName, progress.deviceId, totalPercent);
        }
        startTime = System.currentTimeMillis();
    }

    /**
     * 实时网速
     */
    protected void onSpeedChange(String speed) { }

    //一个文件处理完了，可以实时更新
    protected void onOneFileReceived(AlbumFileManager.UploadFileInfo uploadFileInfo) {
    }

    protected void onTotalProgress(AlbumFileManager.UploadFileInfo uploadFileInfo, String deviceName, String deviceId, int totalPercent) {
    }

    protected void onFileCountProgress(int currentReceiveFileCount, int totalFileCount) {

    }
}
