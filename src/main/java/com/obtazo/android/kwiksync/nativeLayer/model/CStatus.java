/*
 * Status of a task, with progress, a task state, an error code, a target and nested sub-statuses.
 * The int constructor converts the numeric codes through the enum lookups in CEnumObject.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

import java.util.ArrayList;
import java.util.List;

public class CStatus {
    public float Progress;
    public CEnumObject.TaskStatus TaskStatus_2;
    private CEnumObject.ErrorCode errorCode = CEnumObject.ErrorCode.success;
    public CTarget Target;


    public CStatus() {
    }

    public List<CStatus> SubStatus = new ArrayList<CStatus>();

    public CStatus(CTarget target, float progress, int taskStatus, ArrayList<CStatus> subStatus, int errorCode) {
        this.Target = target;
        this.Progress = progress;
        // from returns null for unknown codes, so an errorCode of 7 sets errorCode to null and
        // replaces the success default; TaskStatus_2 behaves the same way.
        this.TaskStatus_2 = CEnumObject.TaskStatus.from(taskStatus);
        this.errorCode = CEnumObject.ErrorCode.from(errorCode);
        // A null subStatus keeps the empty list, so SubStatus is non-null after either
        // constructor.
        if (null != subStatus) {
            this.SubStatus = subStatus;
        }
    }

    public CEnumObject.ErrorCode getErrorCode() {
        return this.errorCode;
    }
}
