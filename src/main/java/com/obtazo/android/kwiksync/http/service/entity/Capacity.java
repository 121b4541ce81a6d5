package com.obtazo.android.kwiksync.http.service.entity;

/**
 * Storage figures of the device in bytes: total and free space, and the bytes taken by photos,
 * videos and audio.
 */
public class Capacity {
    private long total;
    private long free;
    private long photo;
    private long video;
    private long audio;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getFree() {
        return free;
    }

    public void setFree(long free) {
        this.free = free;
    }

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
