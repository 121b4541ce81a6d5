/*
 * Finishes an upload task or one of its files. It first clears temp files and then parses a JSON
 * body that has a task id and an optional file id. If the task is in the progress map, the record
 * is removed and completion and the sender's end are reported. Otherwise the manager's
 * receiver-side end handler decides, and a 1007 result becomes an error. Every response, success
 * or error, allows the device to receive again.
 */
package com.obtazo.fileserver.service.file;

import android.text.TextUtils;

import com.obtazo.common.utils.JsonConvert;
import com.obtazo.fileserver.http.HttpResponse;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.http.NanoHTTPD;

public class UploadEnd implements HttpServer.RequestHandler {
    private AlbumFileManager manager;
    private String deviceId;

    public UploadEnd() {
        manager = AlbumFileManager.getInstance();
    }

    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        deviceId = session.getHeaders().get("Authorization".toLowerCase());
        // Runs before the body is checked, so even a malformed request clears temp files.
        manager.deleteTempFiles();
        String body = HttpServer.getJsonBody(session);
        if (body != null) {
            AlbumFileManager.TransferStatusInfo info = JsonConvert.fromJson(body, AlbumFileManager.TransferStatusInfo.class);
            if (info != null && !TextUtils.isEmpty(info.task_id)) {
                if (manager.getUploadProgressInfoMap().containsKey(info.task_id)) {
                    manager.getUploadProgressInfoMap().remove(info.task_id);
                    manager.reportReceiveCompleted(0);
                    // An empty file_id marks the end as applying to the whole task.
                    manager.reportSenderUploadEnd(TextUtils.isEmpty(info.file_id), info.task_id, info.file_id);
                    return createResponse(0, null);
                } else {
                    // A task unknown to this side is passed to the receiver-side handler, and only
                    // its 1007 result is treated as an error.
                    if (manager.reportReceiverUploadEnd(TextUtils.isEmpty(info.file_id), info.task_id, info.file_id) == 1007) {
                        return createResponse(1007, "check task id or file id not exist");
                    } else {
                        return createResponse(0, null);
                    }

                }
            } else {
                return createResponse(1003, "check task id is empty");
            }
        } else {
            return createResponse(1003, "Body is not json");
        }
    }

    private NanoHTTPD.Response createResponse(int status, String errInfo) {
        // Unlike the other handlers, this lifts the receiving block on every status, including
        // success.
        manager.setAllowReceiving(deviceId, true);
        return HttpResponse.createResponse(status, errInfo);
    }
}
