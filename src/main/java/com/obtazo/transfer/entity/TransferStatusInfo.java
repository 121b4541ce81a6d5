/*
 * Carries a transfer task's status change as JSON with task_id, file_id and reason keys; the
 * setters fill it, and Gson reads the fields by those names.
 */
package com.obtazo.transfer.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Body of filedrop/v1/end, pause and resume: which task (and file) and why.
 */
public class TransferStatusInfo {
    /**
     * No field is checked or required here; any of them may stay null.
     */
    @SerializedName("task_id")
    private String taskId;
    @SerializedName("file_id")
    private String fileId;
    @SerializedName("reason")
    private String reason;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
