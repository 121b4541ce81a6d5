/*
 * Describes one file of a transfer. The setters fill it, and Gson writes only the non-transient
 * fields, under the peer's key names.
 */
package com.obtazo.transfer.upload;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * One file of an upload. Only id, name, size, mime_type and last_modified go to the peer; the
 * local file, task, access time and hash stay on this side.
 */
public class UploadFileInfo {
    /**
     * transient keeps these fields out of Gson's JSON, so the local path never appears in the body
     * sent.
     */
    private transient File file;
    private transient String taskId;
    /**
     * Sent under the key id, not file_id.
     */
    @SerializedName("id")
    private String fileId;
    @SerializedName("mime_type")
    private String mimeType;
    @SerializedName("name")
    private String name;
    /**
     * Copied as given; nothing here checks it against the file's length.
     */
    @SerializedName("size")
    private long size;
    /**
     * Sent as last_modified; its unit is whatever the caller stores, because the setter copies the
     * number as is.
     */
    @SerializedName("last_modified")
    private long lastModify;
    /**
     * Like file and taskId, Gson skips this field, so a JSON reply parsed into this class leaves
     * these fields at 0 and null.
     */
    private transient long lastAccess;
    private transient String hash;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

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

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModify() {
        return lastModify;
    }

    public void setLastModify(long lastModify) {
        this.lastModify = lastModify;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
