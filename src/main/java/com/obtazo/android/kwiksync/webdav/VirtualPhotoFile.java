/*
 * Maps the virtual "/photo" folder onto the public Pictures directory, lists image files from the
 * media file manager, and refuses to create subfolders.
 */
package com.obtazo.android.kwiksync.webdav;

import android.os.Environment;

import com.obtazo.mediabrowser.StorageFileManager;

import java.io.File;

public class VirtualPhotoFile extends VirtualMediaFile {

    public VirtualPhotoFile(VirtualMediaFile parent, String name, String pathInfo) {
        super(parent, name, pathInfo);
    }

    public VirtualPhotoFile(VirtualRootFile rootfile, String name, String pathInfo) {
        super(rootfile, name, pathInfo);
    }

    public VirtualPhotoFile(VirtualMediaFile parentFile, String name) {
        super(parentFile, name);
    }

    @Override
    public File getRealFile() {
        // Defers to the base class's resolution, which builds a file in the real root directory
        // when needed; the Pictures fallback below runs only if that returns null.
        if (super.getRealFile()!=null) {
            return super.getRealFile();
        }
        mRealFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getName());
        return mRealFile;
    }

    @Override
    public String getRootPath() {
        return "/photo";
    }

    @Override
    public String getRealRootPath() {
        // Makes the Pictures folder when it is missing, then returns its absolute path whether or
        // not mkdir succeeded.
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdir();
        }

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    @Override
    public File[] listFiles() {

        // The listing comes from the media manager's image collection rather than from reading the
        // Pictures directory.
        return StorageFileManager.getInstance().getImageFilesSync().toArray(new File[]{});
    }

    /**
     * Returning false refuses folder creation inside the photo folder.
     */
    @Override
    public boolean mkdir() {
        return false;
    }
}
