package com.obtazo.android.kwiksync.common;

import com.obtazo.android.kwiksync.entity.Disk;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;

import fi.iki.elonen.NanoHTTPD;

/**
 * Turns native-layer values into the types of the app and of the HTTP server.
 */
public class DataConvertHelper {

    /** A disk of the given device from a disk item; the free size is read from the file system. */
    public static Disk convertToDisk(String deviceId, CFileItem item) {
        Disk disk = new Disk(deviceId);
        disk.name = item.Name;
        disk.path = item.Path;
        disk.type = CEnumObject.DiskType.from(item.Type);
        disk.totalSize = item.Size;
        disk.freeSize = item.getFreeSize();
        disk.fileItem = item;
        return disk;
    }

    /** The NanoHTTPD status for an HTTP status code, also for codes NanoHTTPD has no constant of. */
    public static NanoHTTPD.Response.IStatus convertHttpState(final int code) {
        for (NanoHTTPD.Response.Status status : NanoHTTPD.Response.Status.values()) {
            if (status.getRequestStatus() == code) {
                return status;
            }
        }
        return new NanoHTTPD.Response.IStatus() {
            @Override
            public String getDescription() {
                return code + " ";
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        };
    }
}
