package com.obtazo.android.kwiksync.webdav;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the WebDAV drive under its name on the drive. pathInfo is the real path it
 * stands for, or the virtual path of a virtual folder ("/photo"). File work goes to the real file.
 */
public class WebDavFile {
    private final WebDavFile mParent;
    private final String mName;
    private final String mPathInfo;
    protected File mRealFile;

    public WebDavFile(WebDavFile parent, String name, String pathInfo) {
        mParent = parent;
        mName = name;
        mPathInfo = pathInfo;
        mRealFile = pathInfo == null ? null : new File(pathInfo);
    }

    public String getName() {
        return mName;
    }

    public WebDavFile getParent() {
        return mParent;
    }

    public String getRealFilePathName() {
        return mPathInfo;
    }

    public File getRealFile() {
        return mRealFile;
    }

    public File[] listFiles() {
        File[] files = getRealFile() == null ? null : getRealFile().listFiles();
        return files == null ? new File[0] : files;
    }

    public WebDavFile[] listWebDavFiles() {
        List<WebDavFile> files = new ArrayList<WebDavFile>();
        for (File f : listFiles()) {
            files.add(new WebDavFile(this, f.getName(), f.getAbsolutePath()));
        }
        return files.toArray(new WebDavFile[files.size()]);
    }

    public boolean isDirectory() {
        return getRealFile() != null && getRealFile().isDirectory();
    }

    public boolean isFile() {
        return getRealFile() != null && getRealFile().isFile();
    }

    public boolean exists() {
        return getRealFile() != null && getRealFile().exists();
    }

    public boolean mkdir() {
        return getRealFile() != null && getRealFile().mkdir();
    }

    public boolean renameTo(WebDavFile file) {
        return getRealFile() != null && file.getRealFile() != null && getRealFile().renameTo(file.getRealFile());
    }

    public boolean moveTo(WebDavFile file) {
        return renameTo(file);
    }

    /** Deletes the file, or the folder with everything in it. */
    public boolean delete() {
        return getRealFile() != null && deleteTree(getRealFile());
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        return file.delete();
    }
}
