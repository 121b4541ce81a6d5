/*
 * Answers an HTTP request with a snapshot of the device: its name, storage figures, per-media byte
 * sizes and file counts, a WebDAV address and a device id. onRequest fills a DeviceInfo with
 * nested Capacity and FileCountInfo objects from static helpers and passes it to
 * HttpResponse.createResponse; the session is never read, so every request gets the same kind of
 * reply.
 */
package com.obtazo.android.kwiksync.http.service;

import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.http.HttpResponse;
import com.obtazo.android.kwiksync.http.RequestHandler;
import com.obtazo.android.kwiksync.http.service.entity.Capacity;
import com.obtazo.android.kwiksync.http.service.entity.DeviceInfo;
import com.obtazo.android.kwiksync.http.service.entity.FileCountInfo;
import com.obtazo.common.utils.AppUtil;
import com.obtazo.common.utils.DeviceStorageUtil;
import com.obtazo.mediabrowser.StorageFileManager;

import fi.iki.elonen.NanoHTTPD;

public class DeviceInfoService implements RequestHandler {

    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(AppUtil.getLocalDeviceName());
        // Capacity mixes whole-volume figures (total and free) with the summed sizes of the photo,
        // video and audio files reported by StorageFileManager.
        Capacity capacity = new Capacity();
        capacity.setTotal(DeviceStorageUtil.getDeviceSpaceSize().total);
        capacity.setFree(DeviceStorageUtil.getDeviceSpaceSize().free);
        capacity.setPhoto(StorageFileManager.getAllImageSize());
        capacity.setVideo(StorageFileManager.getAllVideoSize());
        capacity.setAudio(StorageFileManager.getAllMusicSize());
        deviceInfo.setCapacity(capacity);
        FileCountInfo fileCountInfo = new FileCountInfo();
        fileCountInfo.setAudio(StorageFileManager.getAllMusicCount());
        fileCountInfo.setPhoto(StorageFileManager.getAllImageCount());
        fileCountInfo.setVideo(StorageFileManager.getAllVideoCount());
        deviceInfo.setFileCount(fileCountInfo);
        deviceInfo.setWebDavUrl("http://"+SSDPSerever.getHostIP()+":8989");
        deviceInfo.setDeviceId(SSDPSerever.getInstance().getLocalDeviceId());
        return HttpResponse.createResponse(deviceInfo);
    }

}
