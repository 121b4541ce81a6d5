/*
 * Turns per-chunk progress into an overall percentage and a speed string for subclasses. Call init
 * before an upload and setTotalProgress with the byte total; after a pause, reset receives the
 * bytes still unsent.
 */
package com.obtazo.transfer.upload;

//进度监听
public abstract class UploadProgressListener implements NetProgressListener {
    /**
     * Time of the previous chunk, so the speed reflects only the latest chunk.
     */
    private long startTime = System.currentTimeMillis();
    private long totalProgress;
    private long currentProgress;

    @Override
    public void onProgress(UploadFileInfo uploadFileInfo, long length, long currentFileProgress, long currentFileSize) {
        // With totalProgress 200 and currentProgress 50 the percentage is 25. A 1,048,576-byte
        // chunk 500 ms after the previous one gives "2.0Mb/s". When 0 ms have passed, nothing is
        // reported, but the bytes are still counted.
        currentProgress += length;
        long endTime = System.currentTimeMillis();
        if (endTime - startTime > 0) {
            onTotalProgress(uploadFileInfo, (int) ((currentProgress / (float) totalProgress) * 100));
            onSpeedChange(String.format("%.1fMb/s", ((length / 1024f) / 1024f) / ((endTime - startTime) / 1000f)));
        }
        startTime = System.currentTimeMillis();
    }

    public void onFileCountProgress(int sentCount, int totalCount) {
    }

    public void setTotalProgress(long total) {
        totalProgress = total;
    }

    /**
     * 开始上传时初始化传输进度的各个信息
     */
    public void init() {
        totalProgress = 0;
        currentProgress = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * 暂停时初始化传输进度的各个信息
     */
    public void reset(long completed) {
        // completed here means bytes still unsent: total 100 with 30 left resumes at 70.
        currentProgress = totalProgress - completed;
        startTime = System.currentTimeMillis();
    }

    public abstract void onError(FileTransferUtil.FileTransferResult result);
    public abstract void onTotalProgress(UploadFileInfo uploadFileInfo, float totalProgress);
    public abstract void onSpeedChange(String str);



}
