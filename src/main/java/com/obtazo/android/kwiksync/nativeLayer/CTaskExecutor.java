/*
 * Owns one native task executor that is identified by a handle. The constructor only stores the
 * COTType, the device id and the listener. init(task) passes these and the task to native create,
 * records the task's type and keeps the handle. start, stop, status and result calls reach native
 * code only while the handle is not -1; otherwise they return false, do nothing, or return empty
 * model objects. The static methods take a raw handle instead of using this instance.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import com.obtazo.android.kwiksync.nativeLayer.Interface.ITaskExecutorCallbackListener;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.CResult;
import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.CTask;

import java.util.IdentityHashMap;

public class CTaskExecutor {
    /**
     * -1 means that init has not run or that native create failed; every guarded instance method
     * tests this value.
     */
    private long nativeHandle = -1;
    private String devID = "";

    public long getNativeHandle() {
        return nativeHandle;
    }


    public String getDevID() {
        return devID;
    }

    private String taskID = "";

    public String getTaskID() {
        return taskID;
    }

    /**
     * The constructor always replaces this default.
     */
    private CEnumObject.COTType type = CEnumObject.COTType.Andriod_Transfer;

    public CEnumObject.COTType getType() {
        return type;
    }

    /**
     * Held per instance. init() passes the listener given to this instance's constructor.
     */
    private ITaskExecutorCallbackListener taskExecutorCallbackListener = null;

    public CTaskExecutor(CEnumObject.COTType type, String devID, ITaskExecutorCallbackListener callback) {
        this.type = type;
        this.devID = devID;
        this.taskExecutorCallbackListener = callback;
    }

    private native long create(CEnumObject.COTType type, String devID, CTask task,
                               ITaskExecutorCallbackListener callback);

    private CEnumObject.TaskType taskType;

    public boolean init(CTask task) {
        nativeHandle = create(type, devID, task, taskExecutorCallbackListener);
        // This runs after create whatever create returned, so the task type is recorded even when
        // init returns false. A null task throws NullPointerException here, after the native call
        // has already been made.
        this.taskType = task.Type;
        return  -1 != nativeHandle;
    }

    private native void destory();

    public void uninit() {
        if (-1 != getNativeHandle()) {
            destory();
        }
    }

    private native void start();

    /**
     * Returns false without calling native code when there is no handle; true only means that
     * start was called.
     */
    public boolean startExecutor() {
        if(-1 == getNativeHandle()){
            return false;
        }
        start();
        return true;
    }

    private native void stop();

    public void stopExecutor() {
        if (-1 != getNativeHandle()) {
            stop();
        }
    }

    private native CStatus getStatus();

    public CStatus getExecutorStatus() {
        // This is the fallback when no handle exists: Progress is 0, TaskStatus_2 is null, the
        // error code is success and SubStatus is empty.
        CStatus status = new CStatus();
        return -1 != getNativeHandle() ? getStatus() : status;
    }

    private native CResult getResult(int index, int count);

    public CResult getExecutorResult(int index, int count) {
        // The fallback result has empty Paths and Files lists. index and count are passed to
        // native code unchanged.
        CResult result = new CResult();
        return -1 != getNativeHandle() ? getResult(index, count) : result;
    }

    /**
     * These static methods take the handle as an argument, for example from getNativeHandle(), and
     * do not check it for -1.
     */
    static public native void deleteHandler(long nativeHandle);

    static public native IdentityHashMap<String, String> getSummary(long nativeHandle);

    public CEnumObject.TaskType getTaskType() {
        return this.taskType;
    }

    public static native boolean addFileItem(long nativeHandle, CFileItem fileItem);
}
