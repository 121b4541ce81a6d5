/*
 * Maps the virtual "/audio" folder of the WebDAV tree onto the device's public Music directory,
 * and lists audio files from the media file manager.
 */
package com.obtazo.android.kwiksync.webdav;

import android.os.Environment;

import com.obtazo.mediabrowser.StorageFileManager;

import java.io.File;

public class VirtualAudioFile extends VirtualMediaFile {

    public VirtualAudioFile(VirtualRootFile rootfile, String name, String pathinfo) {
        super(rootfile, name, pathinfo);
    }

    public VirtualAudioFile(VirtualMediaFile file, String name, String pathInfo) {
        super(file, name, pathInfo);
    }

    public VirtualAudioFile(VirtualMediaFile file, String name) {
        super(file, name);
    }

    @Override
    public String getRootPath() {
        return "/audio";
    }

    @Override
    public String getRealRootPath() {
        // Makes the Music folder when it is missing, then returns its absolute path whether or not
        // mkdir succeeded.
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).mkdir();
        }
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    @Override
    public File[] listFiles() {
        // The listing comes from the media manager's audio collection rather than from reading the
        // Music directory itself.
        return StorageFileManager.getInstance().getAudioFilesSync().toArray(new File[]{});
    }
}
