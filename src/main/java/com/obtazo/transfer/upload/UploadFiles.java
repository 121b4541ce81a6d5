/*
 * Groups a task id, its file list and a total size into one JSON body under the serialized names
 * shown.
 */
package com.obtazo.transfer.upload;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of filedrop/v1/create: the task, its files and their total size.
 */
public class UploadFiles {
    @SerializedName("task_id")
    private String taskId;
    @SerializedName("files")
    private ArrayList<UploadFileInfo> files;
    /**
     * Set by the caller; nothing here sums the files' sizes, so the total and the list can
     * disagree if only one is changed.
     */
    @SerializedName("size")
    private long size;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public ArrayList<UploadFileInfo> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<UploadFileInfo> files) {
        this.files = files;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
