/*
 * Owns one native task handler. The constructor stores the type, the device id and the listener,
 * and init passes them to native create and keeps the returned handle. uninit destroys the native
 * object only when a handle was obtained. isRunning and handleTask call native code directly,
 * without checking the handle; handleTask sends an HTTP method, a URL and a data string and
 * returns an HttpResult.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import com.obtazo.android.kwiksync.nativeLayer.Interface.ITaskExecutorCallbackListener;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.HttpResult;

public class CTaskHandler {

    /**
     * -1 until init gets a valid handle from create.
     */
    private long nativeHandle = -1;
    private CEnumObject.COTType type;
    private String devID;

    private ITaskExecutorCallbackListener callbackListener;

    public CTaskHandler(CEnumObject.COTType type, String devID, ITaskExecutorCallbackListener callback) {
        this.type = type;
        this.devID = devID;
        this.callbackListener = callback;
    }

    private native long create(CEnumObject.COTType type, String devID, ITaskExecutorCallbackListener callback);

    public boolean init() {
        nativeHandle = create(type, devID, callbackListener);
        return -1 != nativeHandle;
    }

    private native void destory();

    public void uninit() {
        if (-1 != nativeHandle) {
            destory();
        }
    }

    public native boolean isRunning();


    public native HttpResult handleTask(CEnumObject.HttpMethod method, String url, String data);
}
