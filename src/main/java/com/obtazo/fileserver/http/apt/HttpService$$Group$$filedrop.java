/*
 * Adds the five upload endpoints under the filedrop v1 prefix to a path-to-handler-class map.
 * Classes are stored, not instances, so creating handlers is left to whoever reads the map.
 */
package com.obtazo.fileserver.http.apt;

import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.service.file.ChunkUpload;
import com.obtazo.fileserver.service.file.CreateUpload;
import com.obtazo.fileserver.service.file.UploadEnd;
import com.obtazo.fileserver.service.file.UploadPause;
import com.obtazo.fileserver.service.file.UploadResume;

import java.util.Map;

public class HttpService$$Group$$filedrop implements IServiceGroup {

    @Override
    public void loadInto(Map<String, Class<? extends HttpServer.RequestHandler>> routes) {
        // A path already in the map is overwritten by the class put here.
        routes.put("/filedrop/v1/upload", ChunkUpload.class);
        routes.put("/filedrop/v1/create", CreateUpload.class);
        routes.put("/filedrop/v1/end", UploadEnd.class);
        routes.put("/filedrop/v1/pause", UploadPause.class);
        routes.put("/filedrop/v1/resume", UploadResume.class);
    }
}
