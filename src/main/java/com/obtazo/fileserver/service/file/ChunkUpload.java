/*
 * Receives each uploaded chunk of a file that CreateUpload registered earlier, looked up by the
 * X-File-Id header, and appends it to that file's temp file. The Content-Range header must
 * continue exactly where the temp file ends, so chunks have to arrive in order. On the last chunk
 * the temp file is renamed to its final target, removed from the manager's upload map, passed to
 * the media scanner when it is connected, and counted in the task's progress. A failure after the
 * permission check deletes the temp file, reports completion with the error code and allows the
 * device to receive again.
 */
package com.obtazo.fileserver.service.file;

import com.obtazo.common.utils.FileUtil;
import com.obtazo.fileserver.http.HttpResponse;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.http.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ChunkUpload implements HttpServer.RequestHandler {
    /**
     * Holds the Authorization header of the latest request, which createResponse uses to allow
     * receiving again after an error.
     */
    private String deviceId;
    private AlbumFileManager manager;
    private Logger log4j;

    public ChunkUpload() {
        manager = AlbumFileManager.getInstance();
        log4j = Logger.getLogger(ChunkUpload.class);
    }

    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        deviceId = session.getHeaders().get("Authorization".toLowerCase());
        if (!manager.checkWritePermission()) {
            return createResponse(1006, "No write permission");
        }
        String uploadId = session.getHeaders().get("X-File-Id".toLowerCase());
        String taskId = session.getHeaders().get("X-Task-Id".toLowerCase());
        // CreateUpload adds entries under each file's id. An unknown id skips straight to the
        // invalid-id failure at the end.
        AlbumFileManager.UploadInfo uploadInfo = manager.getFileUploadInfoMap().get(uploadId);
        if (uploadInfo != null) {
            AlbumFileManager.UploadFileInfo uploadFileInfo = uploadInfo.mUploadFileInfo;
            uploadFileInfo.file = uploadInfo.file.getAbsolutePath();
            // Looked up by X-Task-Id in the map that CreateUpload fills once every file of the
            // task has been prepared.
            AlbumFileManager.UploadProgressInfo progressInfo = manager.getUploadProgressInfoMap().get(taskId);
            progressInfo.uploadFileInfo = uploadFileInfo;
            String contentRange = session.getHeaders().get("Content-Range".toLowerCase());
            try {
                // Example: "bytes 0-1023/4096" gives range "0-1023/4096", total 4096, start 0 and
                // end 1023. A missing header or a malformed value throws and ends in the outer
                // catch as 1003.
                String range = contentRange.split(" ")[1];
                String[] indexInfo = range.split("/");
                long totalLength = Long.valueOf(indexInfo[1]);
                String start_end = indexInfo[0];
                String[] bounds = start_end.split("-");
                long start = Long.valueOf(bounds[0]);
                long end = Long.valueOf(bounds[1]);
                // The chunk must start at the current temp length, be non-empty, end inside the
                // file and match the announced size. For the example above, the temp file must be
                // empty and the size must be 4096.
                if (start != uploadInfo.tempFile.length()
                        || end < start
                        || end >= totalLength
                        || totalLength != uploadInfo.mUploadFileInfo.size) {
                    return reportFailed(uploadInfo.tempFile, 1003, "Content length is invalid:" + contentRange
                            + " temp file length:" + uploadInfo.tempFile.length()
                            + " total length:" + uploadInfo.mUploadFileInfo.size);
                }
                FileOutputStream os = null;
                try {
                    // Append mode keeps the earlier chunks, and the body is streamed onto the end.
                    os = new FileOutputStream(uploadInfo.tempFile, true);
                    HttpServer.getStreamBody(session, os);
                    os.flush();
                    os.close();
                    // After range 0-1023 the temp file must hold exactly 1024 bytes, so a short or
                    // long body fails.
                    if (uploadInfo.tempFile.length() != end + 1) {
                        return reportFailed(uploadInfo.tempFile, 1003, "Invalid body length, end:" + end +
                                " tempFile length:" + uploadInfo.tempFile.length());
                    }
                    // Only a chunk that ends at totalLength - 1, such as 3072-4095 of 4096,
                    // completes the file.
                    if (end + 1 == totalLength) {
                        try {
                            if (uploadInfo.tempFile.renameTo(uploadInfo.file)) {
                                manager.getFileUploadInfoMap().remove(uploadId);
                                if (manager.isMediaScannerConnected().get()) {
                                    manager.getMediaScannerConnection().scanFile(uploadInfo.file.getAbsolutePath(),
                                            FileUtil.getMimeType(uploadInfo.file.getAbsolutePath()));
                                }
                                progressInfo.currentReceiveFileCount++;
                                manager.reportReceiveProgress(progressInfo, end - start + 1, totalLength, totalLength);
                                return createResponse(0, null);
                            } else {
                                return reportFailed(uploadInfo.tempFile, 1008, "Rename error, temp:" + uploadInfo.tempFile.getAbsolutePath()
                                        + "  final:" + uploadInfo.file.getAbsolutePath());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return reportFailed(uploadInfo.tempFile, 1008, "Rename error, temp:" + uploadInfo.tempFile.getAbsolutePath()
                                    + "  final:" + uploadInfo.file.getAbsolutePath());
                        }
                    } else {
                        // Reports this chunk's size and the bytes received so far, for example
                        // 1024 of 4096 after the first chunk.
                        manager.reportReceiveProgress(progressInfo, end - start + 1, end + 1, totalLength);
                        return createResponse(0, "Continue to upload");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return reportFailed(uploadInfo.tempFile, 1008, "write temp file failed:" + uploadInfo.tempFile.getAbsolutePath());
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Catches parse errors such as a missing header, an absent space or dash, or a
                // non-numeric bound.
                return reportFailed(uploadInfo.tempFile, 1003, "Parse ContentRange failed:" + contentRange);
            }
        }
        // Here tempFile is null, and reportFailed's catch absorbs the exception that delete then
        // throws.
        return reportFailed(null, 1003, "Upload id is invalid:" + uploadId);
    }

    /**
     * Deletes the partial data so a retry has to start again from byte 0, then reports the task as
     * completed with err.
     */
    private NanoHTTPD.Response reportFailed(File tempFile, int err, String errInfo) {
        try {
            tempFile.delete();
        } catch (Exception e) {
            //ignore
        }
        manager.reportReceiveCompleted(err);
        return createResponse(err, errInfo);
    }

    /**
     * A non-zero status lifts the receiving block that CreateUpload set for this device. Success
     * leaves the block in place for the chunks that follow.
     */
    private NanoHTTPD.Response createResponse(int status, String errInfo) {
        if (status != 0) { //upload error
            manager.setAllowReceiving(deviceId, true);
        }
        return HttpResponse.createResponse(status, errInfo);
    }
}
