/*
 * Receives files sent by a connected client and stores them in the device's public media folders.
 * createFile turns the JSON description into a target path under Pictures, Movies or Music and
 * rejects paths that resolve outside that folder. It then registers a TransforFile keyed by server
 * id and transfer id. copyData2File writes incoming chunks to the matching entry and so needs
 * createFile first. When a TransforFile reports completion, the entry is removed, the media
 * scanner is notified, and a success message is sent back; a failed write sends a failure message
 * instead.
 */
package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.exception.WifiSyncException;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;
import com.obtazo.android.kwiksync.utils.MimeTypeUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class FileServer implements OnFileTransforFinish {

    private static final String NERO_FILE_STORAGE_PATH = "/WiFi+Transfer File Storage";
    private static final String TAG_LOG = FileServer.class.getSimpleName();

    public FileServer() {
    }

    /**
     * Open transfers, looked up by the pair of server id and tid.
     */
    private LinkedList<TransforFile> transforFiles = new LinkedList<TransforFile>();

    /**
     * create Nero MediaHome Wifi file directory
     */
    public static boolean createNeroMediaHomeWifiFileDirector() {
        // Returns true only when the directory was missing and mkdirs succeeded. It returns false
        // if the directory already exists.
        File file = new File(NERO_FILE_STORAGE_PATH);
        if (!file.exists()) {
            boolean creat = file.mkdirs();
            if (creat) {
                return true;
            }
        }
        return false;
    }

    public boolean isNeroMediaHomeWifiFileDirectorExist() {
        File file = new File(NERO_FILE_STORAGE_PATH);
        return file.exists();
    }

    /**
     * create file in the public media directory matching its type
     */
    public void createFile(Context context, int serverId, int tid,
                           String mimeType, String fileInfo, long fileLen)
            throws WifiSyncException {
        // The type used to choose the target folder comes from the parsed JSON description.
        TransferFileInfo fileInfoData = parseMimeType(fileInfo);
        StringBuffer buffer = new StringBuffer();
        String bigType = MimeTypeUtil.getBigType(fileInfoData.mimeType);
        if (bigType == null) {
            throw new WifiSyncException(
                    WifiSyncServerResultCode.ERROR_FILE_TYPE_INVALID);
        }

        if (bigType.equals("image")) {
            buffer.append(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).toString());
        } else if (bigType.equals("video")) {
            buffer.append(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES).toString());
        } else if (bigType.equals("audio")) {
            buffer.append(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC).toString());
        } else {
            throw new WifiSyncException(
                    WifiSyncServerResultCode.ERROR_FILE_TYPE_INVALID);
        }
        String baseDir = buffer.toString();

        // With a non-empty client path the file goes into that subfolder. Otherwise it goes into
        // the storage-folder name under the media directory. For example, image/jpeg with path
        // "Trip" and name "a.jpg" gives "<Pictures>/Trip/a.jpg".
        if (fileInfoData.path != null && !fileInfoData.path.equals("")) {
            buffer.append("/");
            buffer.append(fileInfoData.path);

        } else {
            buffer.append(NERO_FILE_STORAGE_PATH);
        }

        buffer.append("/");
        String path = buffer.append(fileInfoData.name).toString();
        // Names or paths containing ".." can resolve outside the media directory; such targets are
        // refused before any file is created.
        if (!isInsideDirectory(new File(baseDir + "/"), new File(path))) {
            throw new WifiSyncException(
                    WifiSyncServerResultCode.ERROR_FILE_NOT_EXIST,
                    "invalid target path");
        }
        TransforFile transforFile = new TransforFile(serverId, tid, path,
                fileLen);
        transforFile.createFile();
        // The finish listener is set after createFile, so completion is reported to
        // onFileTransforFinish below.
        transforFile.setOnFileTransforFinish(this);
        transforFiles.add(transforFile);
    }

    /**
     * Compares canonical paths. A separator is appended to the base so that "/x/Pictures2" does
     * not count as inside "/x/Pictures". If resolution fails with an IOException, the target is
     * treated as outside.
     */
    static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private TransferFileInfo parseMimeType(String fileInfo)
            throws WifiSyncException {
        TransferFileInfo info = new TransferFileInfo();
        try {
            JSONObject jsonObj = new JSONObject(fileInfo);
            // Missing keys become empty strings. An empty mime_type then yields no top-level type
            // and createFile rejects it.
            info.path = jsonObj.optString("path", "");
            info.name = jsonObj.optString("name", "");
            info.mimeType = jsonObj.optString("mime_type", "");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new WifiSyncException(
                    WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE);
        }
        return info;
    }

    /**
     * Copy data to file
     */
    public void copyData2File(Context context, int serverId, int tid,
                              long offset, int length, byte[] data) throws WifiSyncException {
        // Chunks for an unknown or already finished transfer are rejected with
        // ERROR_FILE_NOT_EXIST.
        TransforFile transforFile = getTransforFileById(serverId, tid);
        if (transforFile == null) {
            throw new WifiSyncException(
                    WifiSyncServerResultCode.ERROR_FILE_NOT_EXIST,
                    "TransforFile is not exit");
        }
        try {
            transforFile.copyData2File(offset, length, data);
        } catch (WifiSyncException e) {
            // A failed write is reported to the client as a failure with the target path, then
            // rethrown to the caller.
            sendFileStoreResultMessage(false, tid,
                    transforFile.mFile.toString(), e.toString());
            throw e;
        }
    }

    private void sendFileStoreResultMessage(boolean success, int tid,
                                            String targetPath, String msg) {
        JSONObject recJson = new JSONObject();
        try {
            recJson.put("ret", "transfer_data");
            recJson.put("tid", tid);
            recJson.put("result", success ? "success" : "fail");
            recJson.put("target_path", targetPath);
            recJson.put("error", msg);
        } catch (JSONException e) {
            // can not run here
            e.printStackTrace();
            return;
        }

        // Nothing is sent when there is no server. A send failure is only logged.
        if (WifiSyncApplication.getInstance().server != null) {
            try {
                WifiSyncApplication.getInstance().getClient()
                        .SendText(
                                WifiSyncApplication.getInstance().server
                                        .getABServerInfo().getId(),
                                recJson.toString());
            } catch (ABClientException e) {
                Log.d(TAG_LOG, "send message failed!");
                e.printStackTrace();
            }
        }
    }

    class TransferFileInfo {
        String path;
        String name;
        String mimeType;
    }

    /**
     * Get TransforFile
     */
    private TransforFile getTransforFileById(int serverId, int tid) {
        // Linear scan that returns the first entry matching both ids, or null.
        for (TransforFile file : transforFiles) {
            if (file.getServerId() == serverId && file.getTid() == tid) {
                return file;
            }
        }
        return null;
    }

    @Override
    public void onFileTransforFinish(int serverId, int tid, String targetPath) {
        // Removing through the iterator deletes the entry during the scan. Only the first match is
        // removed.
        Iterator<TransforFile> tranforFilesIterator = transforFiles.iterator();
        while (tranforFilesIterator.hasNext()) {
            TransforFile tranforFile = tranforFilesIterator.next();
            if (tranforFile.getServerId() == serverId
                    && tranforFile.getTid() == tid) {
                tranforFilesIterator.remove();
                break;
            }
        }
        sendNotification2System(targetPath);
        sendFileStoreResultMessage(true, tid, targetPath, "");
    }

    /**
     * Send broadcast to system,notice the the system update file storage.
     *
     * @param filePath
     */
    private void sendNotification2System(String filePath) {
        Context context = WifiSyncApplication.getInstance().getApplicationContext();
        // The scan broadcast asks the system media scanner to index the new file so it appears in
        // media apps.
        Intent scanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
                + filePath));
        context.sendBroadcast(scanIntent);
    }
}
