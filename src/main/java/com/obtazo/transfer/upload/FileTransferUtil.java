/*
 * Sends local files to the paired host over HTTP and reports each outcome as a FileTransferResult
 * carrying a FileTransferError. The group path calls initUploadGroup first, which builds
 * UploadFileInfo entries with a shared TaskId and per-file FileIds and announces them to the host.
 * uploadFileGroup then streams each file through uploadLocalGroup, which refuses entries lacking
 * either id. The single-file path, uploadFile, hashes the file and goes through uploadLocal, which
 * posts its own create request before sending data. Both paths end in uploadChunk, which posts the
 * bytes in ranged chunks. One AtomicBoolean cancel flag is polled between steps throughout.
 */
package com.obtazo.transfer.upload;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.encrypt.EncryptHelper;
import com.obtazo.common.http.ContentType;
import com.obtazo.common.http.NetRequestError;
import com.obtazo.common.http.NetRequestResult;
import com.obtazo.common.http.NetRequestUtil;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.common.utils.CommonUtil;
import com.obtazo.common.utils.FileUtil;
import com.obtazo.common.utils.JsonConvert;
import com.obtazo.transfer.PairManager;
import com.obtazo.transfer.WifiTransferException;
import com.obtazo.transfer.httpservice.impl.FileTransferServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferUtil {
    private static final Logger LOGGER = Logger.getLogger(FileTransferUtil.class);

    /**
     * The most bytes read and posted per chunk request (4194304); a 10 MiB file goes out as three
     * posts of 4, 4 and 2 MiB.
     */
    private static final int FILE_BUFFER_SIZE = 4 * 1024 * 1024;

    /**
     * 传输结果
     */
    public static enum FileTransferError {
        Ok,
        Unknown,
        ClientNetworkFailed,
        ServerNetworkFailed,
        Cancelled,
        FileNotExist,
        ReadFileFailed,
        WriteFileFailed,
        NotEnoughSpace,
        InvalidParam,
        NoPermission,
        FileTooLarge,
        EmptyFile,
        LackOfTraffic,
        FileExpired,
        HostEmpty,
        Refused,//拒绝接收
        AcceptTimeout,
        BusyTransfer,
        ReceiverPaused
    }

    /**
     * mResult is set only when uploadLocal returns a save_path, and notSentFiles only on a cancel
     * inside uploadFileGroup; all other results leave both null.
     */
    public static class FileTransferResult {
        public FileTransferError mErrorCode;
        public final String mResult;
        public final long mFinalSize;
        //未发送完成的文件
        public ArrayList<UploadFileInfo> notSentFiles;

        private FileTransferResult(FileTransferError errorCode, ArrayList<UploadFileInfo> notSentFiles) {
            this(errorCode, null, 0);
            this.notSentFiles = notSentFiles;
        }

        private FileTransferResult(FileTransferError errorCode) {
            this(errorCode, null, 0);
        }

        private FileTransferResult(FileTransferError errorCode, String result, long finalSize) {
            mErrorCode = errorCode;
            mResult = result;
            mFinalSize = finalSize;
        }
    }

    //只上传
    public static FileTransferResult uploadFileGroup(ArrayList<UploadFileInfo> files, AtomicBoolean cancel, UploadProgressListener uploadProgressListener) {
        // uploadProgressListener is called without a null check, so it must be non-null; an empty
        // list returns Ok without any callback.
        if (files == null) {
            return new FileTransferResult(FileTransferError.InvalidParam);
        }
        if (cancel != null && cancel.get()) {
            return new FileTransferResult(FileTransferError.Cancelled);
        }
        // Removal happens on the copy so the loop over files is not disturbed. A file leaves the
        // copy once its upload succeeds, so the copy returned on cancel holds
        // the unsent ones.
        ArrayList<UploadFileInfo> fileInfoCopy = new ArrayList<>();
        fileInfoCopy.addAll(files);
        int count = 0;
        int total = fileInfoCopy.size();
        try {
            for (UploadFileInfo fileInfo : files
                    ) {
                // The count is reported before each file, so a three-file group reports 0/3, 1/3
                // and 2/3 and never 3/3.
                uploadProgressListener.onFileCountProgress(count, total);
                if (cancel != null && cancel.get()) {
                    return new FileTransferResult(FileTransferError.Cancelled, fileInfoCopy);
                }
                // Opening the stream can throw FileNotFoundException, which the catch below turns
                // into FileNotExist without notSentFiles; the private overload closes the stream
                // on every return.
                FileTransferResult result = uploadFileGroup(new FileInputStream(fileInfo.getFile()), fileInfo, cancel, uploadProgressListener);
                // Only a cancel carries the list of unsent files; any other failure is passed back
                // as the inner result, without that list.
                if (result.mErrorCode == FileTransferError.Cancelled) {
                    return new FileTransferResult(FileTransferError.Cancelled, fileInfoCopy);
                } else if (result.mErrorCode != FileTransferError.Ok) {
                    return result;
                }
                fileInfoCopy.remove(fileInfo);
                count++;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return new FileTransferResult(FileTransferError.FileNotExist);
        }
        return new FileTransferResult(FileTransferError.Ok);
    }

    /**
     * Gives initResult a new TaskId and appends one UploadFileInfo per non-empty file, each with a
     * fresh FileId, then announces the whole group to the paired host.
     */
    public static FileTransferResult initUploadGroup(ArrayList<File> files,UploadFileManager.UploadInitResult initResult, AtomicBoolean cancel, UploadProgressListener uploadProgressListener) {
        // initResult.UploadFileInfos must already exist; entries are appended to it, so anything
        // already in the list is kept and sent with the group.
        if (files == null || initResult == null || initResult.UploadFileInfos == null) {
            return new FileTransferResult(FileTransferError.InvalidParam);
        }
        if (cancel != null && cancel.get()) {
            return new FileTransferResult(FileTransferError.Cancelled);
        }
        // The TaskId is assigned before the host check, so even a HostEmpty return leaves
        // initResult with a new id.
        initResult.TaskId = AppUtil.getUUIDString();

        String host = PairManager.getInstance().getHost();
        if (TextUtils.isEmpty(host)) {
            return new FileTransferResult(FileTransferError.HostEmpty);
        }
        FileTransferServiceImpl service = new FileTransferServiceImpl(host);
        long size = 0;
        for (File localFile : files
                ) {
            // A cancel mid-loop returns with UploadFileInfos holding only the files handled so
            // far, and nothing is sent to the host.
            if (cancel != null && cancel.get()) {
                return new FileTransferResult(FileTransferError.Cancelled);
            }
            // A zero-length file has no chunk to send, so it is left out of the group, as
            // uploadFile refuses to send one.
            if (localFile.length() == 0) {
                continue;
            }
            UploadFileInfo uploadFileInfo = new UploadFileInfo();
            uploadFileInfo.setFile(localFile);
            uploadFileInfo.setTaskId(initResult.TaskId);
            uploadFileInfo.setFileId(AppUtil.getUUIDString());
            String mimeType = FileUtil.getMimeType(localFile.getAbsolutePath());
            uploadFileInfo.setMimeType(mimeType);
            uploadFileInfo.setName(localFile.getName());
            uploadFileInfo.setSize(localFile.length());
            uploadFileInfo.setLastModify(localFile.lastModified());
            // java.io.File exposes no access time, so the last-modified time is reused for it.
            uploadFileInfo.setLastAccess(localFile.lastModified());

            // Example: files of 1, 2 and 0 bytes give a size of 3, since the empty one was
            // skipped.
            size += uploadFileInfo.getSize();

            initResult.UploadFileInfos.add(uploadFileInfo);
        }
        try {
            // The listener receives the group total before the host is asked, so it is set even
            // when the host then refuses.
            uploadProgressListener.setTotalProgress(size);
            UploadFiles uploadFiles = new UploadFiles();
            uploadFiles.setTaskId(initResult.TaskId);
            uploadFiles.setFiles(initResult.UploadFileInfos);
            uploadFiles.setSize(size);
            service.initUpload(uploadFiles);
        } catch (WifiTransferException e) {
            // Each host error code maps onto one result and any unmatched code becomes Unknown;
            // note that 1010 means AcceptTimeout here, while uploadLocal treats a 1010 response
            // code as a ready save_path.
            if (e.getErrorCode() == 1001) {
                return new FileTransferResult(FileTransferError.Refused);
            } else if (e.getErrorCode() == 1010) {
                return new FileTransferResult(FileTransferError.AcceptTimeout);
            } else if (e.getErrorCode() == 1011) {
                return new FileTransferResult(FileTransferError.BusyTransfer);
            }else if (e.getErrorCode() == 1002) {
                return new FileTransferResult(FileTransferError.NotEnoughSpace);
            }else if (e.getErrorCode() == 1006) {
                return new FileTransferResult(FileTransferError.NoPermission);
            } else if (e.getErrorCode() == WifiTransferException.ErrorConnectFailed) {
                return new FileTransferResult(FileTransferError.ClientNetworkFailed);
            } else {
                return new FileTransferResult(FileTransferError.Unknown);
            }
        }


        return new FileTransferResult(FileTransferError.Ok);
    }


    //单个文件上传
    private static FileTransferResult uploadFileGroup(InputStream is, UploadFileInfo uploadFileInfo, AtomicBoolean cancel, NetProgressListener uploadProgressListener) {
        // This overload owns the stream and closes it in the finally block on every path,
        // including InvalidParam is skipped only when the stream is null, and on cancel.
        if (is == null || uploadFileInfo == null) {
            return new FileTransferResult(FileTransferError.InvalidParam);
        }
        try {
            if (cancel != null && cancel.get()) {
                return new FileTransferResult(FileTransferError.Cancelled);
            }
            return uploadLocalGroup(is, uploadFileInfo, cancel, uploadProgressListener);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    //单个文件
    public static FileTransferResult uploadFile(File file, String fileName, AtomicBoolean cancel, NetProgressListener uploadProgressListener) {
        // The checks run in order, so a missing file reports FileNotExist before any permission or
        // size check; an empty file is refused with EmptyFile.
        if (file == null) {
            return new FileTransferResult(FileTransferError.InvalidParam);
        }
        if (!file.exists()) {
            return new FileTransferResult(FileTransferError.FileNotExist);
        }
        if (!file.canRead()) {
            return new FileTransferResult(FileTransferError.NoPermission);
        }
        if (file.length() == 0) {
            return new FileTransferResult(FileTransferError.EmptyFile);
        }
        if (cancel != null && cancel.get()) {
            return new FileTransferResult(FileTransferError.Cancelled);
        }
        UploadFileInfo uploadFileInfo = new UploadFileInfo();
        try {
            uploadFileInfo.setFileId(AppUtil.getUUIDString());
            String mimeType = FileUtil.getMimeType(file.getAbsolutePath());
            uploadFileInfo.setMimeType(mimeType);
            // An empty or null fileName falls back to the file's own name.
            uploadFileInfo.setName(TextUtils.isEmpty(fileName)?file.getName():fileName);
            uploadFileInfo.setSize(file.length());
            uploadFileInfo.setLastModify(file.lastModified());
            uploadFileInfo.setLastAccess(file.lastModified());
            // The file is read twice: once through this stream for the SHA-1, then again through a
            // fresh stream for the upload.
            String sha1 = CommonUtil.calculateSHA1(new FileInputStream(file));
            uploadFileInfo.setHash(sha1);

            return uploadFile(new FileInputStream(file), uploadFileInfo, cancel, uploadProgressListener);
        } catch (Exception e) {
            e.printStackTrace();
            return new FileTransferResult(FileTransferError.Unknown);
        }
    }

    //带进度，单个文件
    private static FileTransferResult uploadFile(InputStream is, UploadFileInfo uploadFileInfo, AtomicBoolean cancel, NetProgressListener uploadProgressListener) {
        // As with the group overload, the stream is closed in finally whichever way uploadLocal
        // returns.
        if (is == null || uploadFileInfo == null) {
            return new FileTransferResult(FileTransferError.InvalidParam);
        }
        try {
            if (cancel != null && cancel.get()) {
                return new FileTransferResult(FileTransferError.Cancelled);
            }
            return uploadLocal(is, uploadFileInfo, cancel, uploadProgressListener);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Two-step upload for a single file: it posts a create request announcing the file under a
     * fresh TaskId, and on response code 0 it sends the bytes through uploadChunk. A 1010 response
     * holding save_path returns Ok with that path as mResult and the announced size, without
     * sending any bytes.
     */
    private static FileTransferResult uploadLocal(InputStream is, UploadFileInfo uploadFileInfo, AtomicBoolean cancel, NetProgressListener uploadProgressListener) {
        String host = PairManager.getInstance().getAvailableIp();
        String port = "" + PairManager.getInstance().getClientPort();
        // %1s and %2s are minimum field widths, not argument indexes; the arguments are consumed
        // in order, so host fills the first slot and port the second.
        String urlAddress = String.format("http://%1s:%2s/filedrop/v1/create", host, port);

        Map<String, String> headers = new HashMap<>();
        String rawStr = BaseApplication.getInstance().getPhoneIdentity();
        // The Bearer token is derived from the phone identity; this one headers map is reused, so
        // the X-File-Id and Content-Range headers added later go on it too.
        String token = EncryptHelper.encrypt(rawStr);
        headers.put("Authorization", "Bearer " + token);
        headers.put("Connection", "Keep-Alive");

        //init upload
        UploadFiles uploadFiles = new UploadFiles();
        uploadFiles.setTaskId(AppUtil.getUUIDString());
        ArrayList<UploadFileInfo> uploadFileInfos = new ArrayList<>();
        uploadFileInfos.add(uploadFileInfo);
        uploadFiles.setFiles(uploadFileInfos);
        String jsonInitRequest = JsonConvert.toJson(uploadFiles);
        NetRequestResult result = NetRequestUtil.executePostRequest(urlAddress, headers, jsonInitRequest, ContentType.App_Json, 1, false, false);
        // The cancel flag is checked only after the create request returns, so a cancel cannot
        // interrupt that request.
        if (cancel != null && cancel.get()) {
            return new FileTransferResult(FileTransferError.Cancelled);
        }

        if (result.mNetErrorCode == NetRequestError.Ok) {
            if (result.mServerResponse.mCode == 1010) {
                try {
                    JSONObject jObj = new JSONObject(result.mServerResponse.mJsonResult);
                    if (jObj.has("save_path")) {
                        String savePath = jObj.getString("save_path");
                        return new FileTransferResult(FileTransferError.Ok, savePath, uploadFileInfo.getSize());
                    } else {
                        return new FileTransferResult(FileTransferError.Unknown);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return new FileTransferResult(FileTransferError.Unknown);
            } else if (result.mServerResponse.mCode == 1002) {
                // 1002 maps to NotEnoughSpace; any other non-zero code is Unknown, and only code 0
                // continues to the data upload.
                return new FileTransferResult(FileTransferError.NotEnoughSpace);
            } else if (result.mServerResponse.mCode != 0) {
                return new FileTransferResult(FileTransferError.Unknown);
            }
            if (cancel != null && cancel.get()) {
                return new FileTransferResult(FileTransferError.Cancelled);
            }

            // Write file
            try {
                String fileId = uploadFileInfo.getFileId();
                // The FileId is always set by the public uploadFile before this point; an empty
                // one stops the upload with Unknown.
                if (TextUtils.isEmpty(fileId)) {
                    return new FileTransferResult(FileTransferError.Unknown);
                }
                headers.put("X-File-Id", fileId);
                String urlAddress2 = String.format("http://%1s:%2s/filedrop/v1/upload", PairManager.getInstance().getAvailableIp(), PairManager.getInstance().getClientPort());
                Pair<FileTransferError, Pair<String, Long>> ret = uploadChunk(urlAddress2, headers, is, uploadFileInfo, cancel, uploadProgressListener);
                if (ret.first != FileTransferError.Ok) {
                    return new FileTransferResult(ret.first);
                }
                // mFinalSize comes from uploadChunk and can be smaller than the announced size if
                // the stream ended early; the server JSON from the last chunk is not kept.
                return new FileTransferResult(FileTransferError.Ok, null, ret.second.second);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return new FileTransferResult(getFileTransferError(result.mNetErrorCode));
        }
        // Reached only when the chunk step throws, after its stack trace is printed.
        return new FileTransferResult(FileTransferError.Unknown);
    }

    /**
     * Only three network errors have a matching transfer error; every other NetRequestError value
     * becomes Unknown.
     */
    private static FileTransferError getFileTransferError(NetRequestError netRequestError) {
        switch (netRequestError) {
            case ClientNetworkFailed:
                return FileTransferError.ClientNetworkFailed;
            case ServerNetworkFailed:
                return FileTransferError.ServerNetworkFailed;
            case InvalidParam:
                return FileTransferError.InvalidParam;
            default:
                return FileTransferError.Unknown;
        }
    }

    /**
     * Data-only upload for a file already announced by initUploadGroup: no create request is sent,
     * and both FileId and TaskId go out as headers so the host can match the bytes to that group
     * entry.
     */
    private static FileTransferResult uploadLocalGroup(InputStream is, UploadFileInfo uploadFileInfo, AtomicBoolean cancel, NetProgressListener uploadProgressListener) {
        Map<String, String> headers = new HashMap<>();
        String rawStr = BaseApplication.getInstance().getPhoneIdentity();
        String token = EncryptHelper.encrypt(rawStr);
        headers.put("Authorization", "Bearer " + token);
        headers.put("Connection", "Keep-Alive");

        if (cancel != null && cancel.get()) {
            return new FileTransferResult(FileTransferError.Cancelled);
        }

        // Write file
        try {
            // An entry not built by initUploadGroup lacks the TaskId and is rejected here with
            // Unknown.
            if (uploadFileInfo == null || TextUtils.isEmpty(uploadFileInfo.getFileId()) || TextUtils.isEmpty(uploadFileInfo.getTaskId())) {
                return new FileTransferResult(FileTransferError.Unknown);
            }
            headers.put("X-File-Id", uploadFileInfo.getFileId());
            headers.put("X-Task-Id", uploadFileInfo.getTaskId());

            String host = PairManager.getInstance().getAvailableIp();
            String port = "" + PairManager.getInstance().getClientPort();
            String urlAddress2 = String.format("http://%1s:%2s/filedrop/v1/upload", host, port);
            Pair<FileTransferError, Pair<String, Long>> ret = uploadChunk(urlAddress2, headers, is, uploadFileInfo, cancel, uploadProgressListener);
            if (ret.first != FileTransferError.Ok) {
                return new FileTransferResult(ret.first);
            }
            return new FileTransferResult(FileTransferError.Ok, null, ret.second.second);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new FileTransferResult(FileTransferError.Unknown);
    }

    private static Pair<FileTransferError, Pair<String, Long>> uploadChunk(String urlAddress, Map<String, String> headers, InputStream is, UploadFileInfo uploadFileInfo,
                                                                           AtomicBoolean cancel, NetProgressListener uploadProgressListener) {
        // totalSize starts as the announced size and shrinks if the stream ends early.
        long totalSize = uploadFileInfo.getSize();
        Log.i("uploadChunk", "uploadChunk start");
        long offset = 0;
        NetRequestResult result = null;
        // Each pass sends one chunk; if the cancel flag is set between chunks the loop exits and
        // the result is Cancelled.
        while (cancel == null || !cancel.get()) {
            long bytesLeft = totalSize - offset;
            // Example: for 10485760 bytes the offsets are 0, 4194304 and 8388608, and the read
            // sizes are 4194304, 4194304 and 2097152; a size of 0 gives a read of 0.
            final int bufLen = bytesLeft > FILE_BUFFER_SIZE ? FILE_BUFFER_SIZE : (int) bytesLeft;
            byte[] buffer;
            try {
                buffer = CommonUtil.readBytes(is, bufLen);
            } catch (IOException e) {
                e.printStackTrace();
                return new Pair<>(FileTransferError.ReadFileFailed, null);
            }
            // A null or empty read skips sending and falls to the end: Ok if an earlier chunk was
            // sent, otherwise Unknown, so an empty file never reports Ok.
            if (buffer != null && buffer.length > 0) {
                int count = buffer.length;
                // A short read means the stream ended before the announced size
                if (count < bufLen) {
                    // Example: a file announced as 10 bytes that yields only 6 at offset 0 gets
                    // totalSize 6, so this chunk becomes the last.
                    totalSize = offset + count;
                }
                // The range end is inclusive: offset 0, count 4194304 and total 10485760 give
                // "bytes 0-4194303/10485760".
                headers.put("Content-Range", String.format("bytes %s-%s/%s", offset, (offset + count - 1), totalSize));
                result = NetRequestUtil.executePostRequest(urlAddress, headers, buffer, 0, count, 1, false, true);
                if (result.mNetErrorCode != NetRequestError.Ok) {
                    return new Pair<>(getFileTransferError(result.mNetErrorCode), null);
                }
                if (result.mServerResponse.mCode != 0) {
                    // 627 maps to LackOfTraffic; any other non-zero code ends the upload as
                    // Unknown.
                    if (result.mServerResponse.mCode == 627) {
                        return new Pair<>(FileTransferError.LackOfTraffic, null);
                    }
                    return new Pair<>(FileTransferError.Unknown, null);
                }
                // The null check must come first, since equalsIgnoreCase on a null body would
                // throw; a null, empty or "{}" body means the server expects more bytes.
                if (result.mServerResponse.mJsonResult == null || result.mServerResponse.mJsonResult.equalsIgnoreCase("{}") || TextUtils.isEmpty(result.mServerResponse.mJsonResult)) {
                    offset += count;
                } else {
                    // A non-empty response means the server has the whole file
                    offset = totalSize;
                }
                // The increment reported is the chunk length even when the offset jumps straight
                // to totalSize, and no progress is reported once the cancel flag is set.
                if (uploadProgressListener != null && (cancel == null || !cancel.get())) {
                    uploadProgressListener.onProgress(uploadFileInfo, buffer.length, offset, totalSize);
                }
                // When the offset reaches totalSize, control falls through to return Ok with the
                // last response body and the final size.
                if (offset < totalSize) {
                    continue;
                }
            }

            Log.i("uploadChunk", "uploadChunk end");
            // result is null only when the very first read came back empty, so nothing was ever
            // posted.
            if (result != null) {
                return new Pair<>(FileTransferError.Ok, new Pair<>(result.mServerResponse.mJsonResult, totalSize));
            }
            return new Pair<>(FileTransferError.Unknown, null);
        }
        return new Pair<>(FileTransferError.Cancelled, null);
    }
}
