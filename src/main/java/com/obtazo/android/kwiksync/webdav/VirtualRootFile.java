/*
 * Stands for the top of the drive: a folder with no real file that always exists and cannot be
 * created, renamed or deleted. Its listing is rebuilt on each call from three media folders with
 * virtual paths and a plain entry for the device's external storage directory. Because getRealFile
 * returns null, the factory cannot place new names here, so the root holds only these four
 * entries.
 */
package com.obtazo.android.kwiksync.webdav;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The drive's root folder: the virtual folders photo, video and audio (the media of the device)
 * and storage (the device's shared storage).
 */
public class VirtualRootFile extends WebDavFile {
    /**
     * Name of the root entry for shared storage.
     */
    public static final String STORAGE = "storage";

    private final Context mContext;

    public VirtualRootFile(String path, Context context) {
        // Empty name and no parent; the path becomes path info, which getUniqueId reports because
        // the root has no real file.
        super(null, "", path);
        mContext = context;
    }

    @Override
    public File getRealFile() {
        // Hides the File the base constructor built from the path, so every base operation that
        // tests getRealFile treats the root as having none.
        return null;
    }

    @Override
    public WebDavFile[] listWebDavFiles() {
        // New objects on each call, so lookups match entries by name; the storage entry is a plain
        // WebDavFile, so everything under it is a plain file.
        return new WebDavFile[]{
                new VirtualPhotoFile(this, "photo", "/photo"),
                new VirtualVideoFile(this, "video", "/video"),
                new VirtualAudioFile(this, "audio", "/audio"),
                new WebDavFile(this, STORAGE, Environment.getExternalStorageDirectory().getAbsolutePath())};
    }

    @Override
    public boolean isDirectory() {
        // Always a folder, so an empty path or "/" resolves to a folder resource.
        return true;
    }

    @Override
    public boolean isFile() {
        return false;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public boolean mkdir() {
        // False makes MKCOL on the root's own path a conflict.
        return false;
    }

    @Override
    public boolean renameTo(WebDavFile file) {
        // moveTo goes through renameTo, so moving the root is refused.
        return false;
    }

    @Override
    public boolean delete() {
        // Deleting the root is refused and never put to the user, since it has no real file.
        return false;
    }
}
