/*
 * Callbacks that a caller implements and hands to the native create methods of CTaskExecutor and
 * CTaskHandler, which keep the listener for the native object they create. Several callbacks
 * return an int or an HttpResult to native code.
 */
package com.obtazo.android.kwiksync.nativeLayer.Interface;

import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;
import com.obtazo.android.kwiksync.nativeLayer.model.StatusExtension;

public interface ITaskExecutorCallbackListener {
    void onStatusCallback(CStatus status, StatusExtension extension);

    void onLogCallback(String log);

    int onScanCallback(String path, long offset);

    int onCopyCallback(String srcPath, String tarPath, long fileSize);

    int onLinkCallback(String srcPath, String tarPath, long fileSize);

    /**
     * hashType is a plain int here, not a CEnumObject.HashType; HashType.from can convert it.
     */
    HttpResult onHashCallback(String path, int hashType);

    HttpResult onDownloadCallback(String url, String method, String body, long offset, long size);

    HttpResult onUploadCallback(String url, String method, String body, long offset, long size);

    HttpResult onWriteCallback(String url, String body);

    /**
     * method is a plain int, while CTaskHandler.handleTask takes a CEnumObject.HttpMethod; its
     * getValue gives the matching number.
     */
    HttpResult onHttpCallback(String url, int method, String body, String file);
}
