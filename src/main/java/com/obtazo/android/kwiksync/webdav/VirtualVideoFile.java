/*
 * Maps the virtual "/video" folder onto the public Movies directory, and lists video files from
 * the media file manager.
 */
package com.obtazo.android.kwiksync.webdav;

import android.os.Environment;

import com.obtazo.mediabrowser.StorageFileManager;

import java.io.File;

public class VirtualVideoFile extends VirtualMediaFile {

    public VirtualVideoFile(VirtualRootFile rootfile, String name, String pathinfo) {
        super(rootfile, name, pathinfo);
    }

    public VirtualVideoFile(VirtualMediaFile file, String name, String pathInfo) {
        super(file, name, pathInfo);
    }

    public VirtualVideoFile(VirtualMediaFile file, String name) {
        super(file, name);
    }

    @Override
    public String getRootPath() {
        return "/video";
    }

    @Override
    public String getRealRootPath() {
        // Makes the Movies folder when it is missing, then returns its absolute path whether or
        // not mkdir succeeded.
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdir();
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
    }

    @Override
    public File[] listFiles() {
        // The listing comes from the media manager's video collection rather than from reading the
        // Movies directory.
        return StorageFileManager.getInstance().getVideoFilesSync().toArray(new File[]{});
    }

    /**
     * Returning false means subfolders cannot be created under "/video".
     */
    @Override
    public boolean mkdir() {
        return false;
    }
}
