/*
 * Resumes an upload task or one file of it, as named by the JSON body's task_id and optional
 * file_id. A task in the manager's progress map is reported as a sender resume. Otherwise the
 * receiver-side resume handler decides, and its 1007 result becomes an error. The device's
 * receiving block is not touched.
 */
package com.obtazo.fileserver.service.file;

import android.text.TextUtils;

import com.obtazo.common.utils.JsonConvert;
import com.obtazo.fileserver.http.HttpResponse;
import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.http.NanoHTTPD;

public class UploadResume implements HttpServer.RequestHandler {
    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        String body = HttpServer.getJsonBody(session);
        if (body != null) {
            AlbumFileManager.TransferStatusInfo info = JsonConvert.fromJson(body, AlbumFileManager.TransferStatusInfo.class);
            if (info != null && !TextUtils.isEmpty(info.task_id)) {
                if (AlbumFileManager.getInstance().getUploadProgressInfoMap().containsKey(info.task_id)) {
                    // An empty file_id makes the resume apply to the whole task.
                    AlbumFileManager.getInstance().reportSenderUploadResume(TextUtils.isEmpty(info.file_id), info.task_id, info.file_id);
                    return HttpResponse.createResponse(0, null);
                } else {
                    // Any result other than 1007 from the receiver-side handler is answered as
                    // success.
                    if (AlbumFileManager.getInstance().reportReceiverUploadResume(TextUtils.isEmpty(info.file_id), info.task_id, info.file_id) == 1007) {
                        return HttpResponse.createResponse(1007, "check task id or file id not exist");
                    } else {
                        return HttpResponse.createResponse(0, null);
                    }
                }
            } else {
                // A body that does not parse, or that has an empty task id, is refused with 1003.
                return HttpResponse.createResponse(1003, "check task id is empty");
            }
        } else {
            return HttpResponse.createResponse(1003, "Body is not json");
        }
    }
}
