/*
 * Holds update details that Gson fills from a JSON object with the keys version, release_notes,
 * download_url, size, hash and mandatory, exposing them only through getters.
 */
package com.obtazo.common.http;

import com.google.gson.annotations.SerializedName;

public class NewVersionInfo {

    @SerializedName("version")
    private String mVersion;

    @SerializedName("release_notes")
    private String mReleaseNotes;

    @SerializedName("download_url")
    private String mDownloadUrl;

    @SerializedName("size")
    private int mSize;

    @SerializedName("hash")
    private String mHash;

    /**
     * Stays false when the JSON has no mandatory key, just as size stays 0 and the strings stay
     * null when their keys are missing.
     */
    @SerializedName("mandatory")
    private boolean mMandatory = false;

    public String getVersion() {
        return mVersion;
    }

    public String getReleaseNotes() {
        return mReleaseNotes;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public int getSize() {
        return mSize;
    }

    public String getHash() {
        return mHash;
    }

    public boolean isMandatory() {
        return mMandatory;
    }

}
