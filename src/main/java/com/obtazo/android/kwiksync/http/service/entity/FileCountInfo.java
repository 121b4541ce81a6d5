/*
 * Holds the photo, video and audio counts that DeviceInfo carries as its fileCount; each count
 * starts at 0 until set, so an unset kind reads as none.
 */
package com.obtazo.android.kwiksync.http.service.entity;

/**
 * How many photos, videos and audio files the device holds.
 */
public class FileCountInfo {
    private long photo;
    private long video;
    private long audio;

    public long getPhoto() {
        return photo;
    }

    public void setPhoto(long photo) {
        this.photo = photo;
    }

    public long getVideo() {
        return video;
    }

    public void setVideo(long video) {
        this.video = video;
    }

    public long getAudio() {
        return audio;
    }

    public void setAudio(long audio) {
        this.audio = audio;
    }
}
