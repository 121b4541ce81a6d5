/*
 * Starts an upload task: it reserves the sending device, checks permission and free space, and can
 * ask a confirm listener to accept the sender. For each announced file it then picks a save folder
 * by media type, chooses a free target name inside that folder and creates an empty temp file
 * under its ".tmp" subfolder. Each file is registered in the manager's upload map under its id,
 * which ChunkUpload later looks up. Only after all files succeed is a progress record stored under
 * the task id and the start reported. An error response re-allows receiving for the device.
 */
package com.obtazo.fileserver.service.file;

import com.obtazo.common.encrypt.EncryptHelper;
import com.obtazo.common.utils.CommonUtil;
import com.obtazo.common.utils.JsonConvert;
import com.obtazo.fileserver.http.HttpResponse;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.http.NanoHTTPD;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CreateUpload implements HttpServer.RequestHandler {
    private AlbumFileManager manager;
    /**
     * Set while one request waits on the confirm listener, so a second request that arrives
     * meanwhile gets 1001 instead of another prompt.
     */
    private AtomicBoolean mPending;
    /**
     * Keeps the current request's Authorization header per handling thread, so that getSenderId
     * and createResponse can read it without parameters.
     */
    private final ThreadLocal<String> mRequestDeviceId = new ThreadLocal<>();

    public CreateUpload() {
        manager = AlbumFileManager.getInstance();
        mPending = new AtomicBoolean(false);
    }

    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        String deviceId = session.getHeaders().get("Authorization".toLowerCase());
        mRequestDeviceId.set(deviceId);
        // A device may start only while it is allowed to receive. It stays blocked from here until
        // an error response or UploadEnd lifts the block.
        if (!manager.IsAllowReceiving(deviceId)) {
            // Answered without createResponse, so the block that is already set is left unchanged.
            return HttpResponse.createResponse(1011, "Busy now");
        } else {
            manager.setAllowReceiving(deviceId, false);
        }
        if (!manager.checkWritePermission()) {
            return createResponse(1006, "No write permission");
        }
        String body = HttpServer.getJsonBody(session);
        if (body != null) {
            AlbumFileManager.UploadFilesInfo info = JsonConvert.fromJson(body, AlbumFileManager.UploadFilesInfo.class);
            if (info != null) {
                // The whole task's announced size is checked against the volume first. Each file
                // is checked again against its own folder later.
                if (info.size > manager.getCurrentVolume().getCurrentAvailableSpaceRealTime()) {
                    return createResponse(1002, "No enough space, usable:" + manager.getCurrentVolume().getCurrentAvailableSpaceRealTime() + " ,need:" + info.size);
                }
                if (mPending.compareAndSet(false, true)) {
                    if (manager.getOnUploadConfirmListener() != null) {
                        // The call blocks until the listener answers, and mPending is cleared
                        // right after. Rejected, Timeout and Busy map to 1001, 1010 and 1011. Any
                        // other result continues to file setup.
                        AlbumFileManager.AcceptType ret = manager.getOnUploadConfirmListener().onUploadConfirm(AlbumDeviceManager.getInstance().getDeviceName(getSenderId()));
                        mPending.set(false);
                        if (ret == AlbumFileManager.AcceptType.Rejected) {
                            return createResponse(1001, "Please wait finish by other user uploading");
                        } else if (ret == AlbumFileManager.AcceptType.Timeout) {
                            return createResponse(1010, "Time out to choose accept or reject");
                        } else if (ret == AlbumFileManager.AcceptType.Busy) {
                            return createResponse(1011, "busy now");
                        }
                    } else {
                        mPending.set(false);
                    }
                    // Stops at the first file that fails. That file's error response is returned
                    // and no progress record is created.
                    for (AlbumFileManager.UploadFileInfo uploadFileInfo : info.files) {  //create upload info for all files
                        uploadFileInfo.task_id = info.task_id;
                        NanoHTTPD.Response response = initUploadFile(session, uploadFileInfo);
                        if (response != null) {
                            return response;
                        }
                    }
                    AlbumFileManager.UploadProgressInfo progressInfo = new AlbumFileManager.UploadProgressInfo();
                    progressInfo.deviceId = getSenderId();
                    progressInfo.deviceName = AlbumDeviceManager.getInstance().getDeviceName(getSenderId());
                    progressInfo.taskId = info.task_id;
                    progressInfo.groupSize = info.size;
                    progressInfo.totalFileCount = info.files.size();
                    progressInfo.currentReceiveFileCount = 0;
                    // ChunkUpload finds this record by the X-Task-Id header and updates its
                    // counts.
                    manager.getUploadProgressInfoMap().put(info.task_id, progressInfo);
                    manager.reportReceiveStart(progressInfo.deviceId, progressInfo.deviceName, progressInfo.taskId);
                    return createResponse(0, null);
                } else {
                    return createResponse(1001, "Please wait finish by other user uploading");
                }
            } else {
                return createResponse(1003, "Invalid json:" + body);
            }
        } else {
            return createResponse(1003, "Body is not json");
        }
    }

    private NanoHTTPD.Response initUploadFile(NanoHTTPD.IHTTPSession session, AlbumFileManager.UploadFileInfo uploadFileInfo) {

        //get save directory according to its mime_type
        AlbumFileManager.MediaType mediaType = AlbumFileManager.MediaType.fromMimeType(uploadFileInfo.mime_type);
        File saveDir; //save directory
        // The temp name is the MD5 of the file id plus an extension chosen by media type, so the
        // same id always maps to the same temp file.
        String tempFileName = CommonUtil.string2MD5(uploadFileInfo.id);
        // Video and Music have their own folders, and every other media type goes to the photo
        // folder. A null folder ends in 1007.
        switch (mediaType) {
            case Video:
                saveDir = manager.mCurrentVideoRootFolder.get();
                tempFileName += ".mp4";
                break;
            case Music:
                saveDir = manager.mCurrentMusicRootFolder.get();
                tempFileName += ".mp3";
                break;
            default:
                saveDir = manager.mCurrentPhotoRootFolder.get();
                tempFileName += ".png";
                break;
        }

        //create final target
        if (saveDir != null) {
            if (!saveDir.exists() && !saveDir.mkdirs()) {
                return createResponse(1007, "Create folder failed:" + saveDir.getAbsolutePath());
            }
            File targetFile = new File(saveDir, uploadFileInfo.name);
            //name is exist, then rename
            int index = 1;
            // Each new name is built from the original name, not the last candidate: "a.jpg" tries
            // "a_1.jpg", then "a_2.jpg", and "a" without a dot tries "a_1".
            while (targetFile.exists()) {
                String newFileName;
                int lastIndex = uploadFileInfo.name.lastIndexOf(".");
                if (lastIndex >= 0) {
                    String prefix = uploadFileInfo.name.substring(0, lastIndex);
                    String suffix = uploadFileInfo.name.substring(lastIndex);
                    newFileName = prefix + "_" + index + suffix;
                } else {
                    newFileName = uploadFileInfo.name + "_" + index;

                }
                index++;
                targetFile = new File(saveDir, newFileName);
            }
            // Refuses names whose canonical path leaves the save folder, such as ones containing
            // "../".
            if (!isInsideFolder(saveDir, targetFile)) {
                return createResponse(1003, "Invalid file name:" + uploadFileInfo.name);
            }

            // The check is strict, so a file exactly the size of the usable space is refused.
            if (saveDir.getUsableSpace() > uploadFileInfo.size) {
                //create temp dir
                File tempDir = new File(saveDir, ".tmp");
                if (!tempDir.exists() && !tempDir.mkdirs()) {
                    return createResponse(1007, "Create folder failed:" + tempDir.getAbsolutePath());
                }
                File temp = new File(tempDir, tempFileName);
                // A leftover temp file from an earlier attempt is removed. ChunkUpload requires
                // the first chunk to start at the temp file's current length, which must be 0.
                if (temp.exists()) {
                    if (!temp.delete()) {
                        return createResponse(1007, "Delete temp file failed:" + temp.getAbsolutePath());
                    }
                }
                try {
                    if (temp.createNewFile()) {
                        AlbumFileManager.UploadInfo info = new AlbumFileManager.UploadInfo();
                        info.file = targetFile;
                        info.tempFile = temp;
                        info.mUploadFileInfo = uploadFileInfo;
                        // The map entry ties the final target, the temp file and the announced
                        // info together for ChunkUpload.
                        manager.mFileUploadInfoMap.put(uploadFileInfo.id, info);
                    } else {
                        return createResponse(1007, "Create temp file failed:" + temp.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return createResponse(1007, "Create temp file failed:" + temp.getAbsolutePath());
                }
            } else {
                return createResponse(1002, "No enough space, usable:" + saveDir.getUsableSpace() + " ,need:" + uploadFileInfo.size);
            }
        } else {
            return createResponse(1007, "NOT Support:");
        }
        // Null means success, and the caller moves on to the next file.
        return null;
    }

    /**
     * The header holds "Bearer " and the sender's encrypted id; the exchange stored the plain id.
     */
    private String getSenderId() {
        String deviceId = mRequestDeviceId.get();
        // The "Bearer " prefix is stripped before decryption. A missing header passes null to
        // decrypt.
        return EncryptHelper.decrypt(deviceId == null ? null : deviceId.replaceFirst("^Bearer ", ""));
    }

    private static boolean isInsideFolder(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended unless the path already ends with one, so
            // "/data/photos2/x" does not match "/data/photos".
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            // When either path cannot be resolved, the file is treated as outside the folder.
            return false;
        }
    }

    private NanoHTTPD.Response createResponse(int status, String errInfo) {
        if (status != 0) { //upload error
            // Only errors lift the block set in onRequest. Success keeps the device reserved for
            // its task.
            manager.setAllowReceiving(mRequestDeviceId.get(), true);
        }
        return HttpResponse.createResponse(status, errInfo);
    }
}
