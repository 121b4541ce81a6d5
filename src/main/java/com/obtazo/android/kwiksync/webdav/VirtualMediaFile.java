/*
 * Base for the virtual media folders "/audio", "/photo" and "/video" and the entries inside them.
 * A folder builds its listing from listFiles, gives each file a name unique within the folder, and
 * stores name-to-absolute-path pairs in virtualFilesMap. A child later built by name looks its
 * real path up in that map, and exists, delete and createNew read or change the parent's map. So
 * listWebDavFiles must run on the parent before its children are built by name, and the map
 * reflects only the latest listing. The Factory picks the subclass from the parent's virtual path.
 */
package com.obtazo.android.kwiksync.webdav;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.obtazo.common.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class VirtualMediaFile extends WebDavFile {
    private VirtualMediaFile parent;

    public HashMap<String, String> getVirtualFilesMap() {
        return virtualFilesMap;
    }

    protected HashMap<String, String> virtualFilesMap = new HashMap<String, String>();

    /**
     * The real path comes from the parent's map, so it is null unless the parent's last listing,
     * or createNew, recorded this name.
     */
    public VirtualMediaFile(VirtualMediaFile parentFile, String name) {
        super(parentFile, name, parentFile.getVirtualFilesMap().get(name));
        parent = parentFile;
    }

    public VirtualMediaFile(VirtualMediaFile parentfile, String name, String pathInfo) {
        super(parentfile, name, pathInfo);
        parent = parentfile;
    }

    public VirtualMediaFile(VirtualRootFile rootFile, String name, String path) {
        super(rootFile, name, path);
    }

    public abstract String getRealRootPath();
    public abstract String getRootPath();

    @Override
    public File getRealFile() {

        // A real path ending with the root path, such as "/audio", stands for the folder itself
        // and is kept as it is.
        if (super.getRealFile()!=null && super.getRealFile().getAbsolutePath().endsWith(getRootPath())) {
            return super.getRealFile();
        }

        // A real path under external storage is kept; anything else is replaced by a file of the
        // same name in the real root directory, e.g. "song.mp3" inside the Music folder for audio.
        if (super.getRealFile()!=null && super.getRealFile().getAbsolutePath().startsWith(
                Environment.getExternalStorageDirectory().getAbsolutePath())) {
            return mRealFile;
        } else {
            mRealFile = new File(getRealRootPath(), getName());
        }
        return mRealFile;
    }

    public File[] listFiles() {
        return super.listFiles();
    }

    public WebDavFile[] listWebDavFiles() {
        List<WebDavFile> files = new ArrayList<WebDavFile>();
        // Cleared first so names freed since the last listing can be reused and stale paths drop
        // out.
        virtualFilesMap.clear();
        // Absolute path e.g., "/sdcard/Music/song.mp3"
        for (File f: listFiles()) {
            // File name e.g., "song.mp3"
            String fileName = getUniqueName(f.getName());
            // Virtual file path e.g., "/audio/song.mp3"
            WebDavFile file = new WebDavFile(this, fileName, f.getAbsolutePath());
            virtualFilesMap.put(fileName, f.getAbsolutePath());
            files.add(file);
        }
        return files.toArray(new WebDavFile[files.size()]);
    }

    /**
     * Inserts "_1" before the extension until the name is free: the third "a.mp3" goes "a.mp3" to
     * "a_1.mp3" to "a_1_1.mp3".
     */
    private String getUniqueName(String name) {
        String uniqueName = name;
        while (virtualFilesMap.containsKey(uniqueName)) {
            Pair<String,String> nameExt = FileUtil.getFileNameAndExtension(uniqueName);
            uniqueName = nameExt.first + "_1." + nameExt.second;
        }
        return uniqueName;
    }

    @Override
    public boolean isDirectory(){
        return  getRealFilePathName()!=null && getRealFilePathName().equalsIgnoreCase(getRootPath());
    }

    @Override
    public boolean isFile() {
        return !TextUtils.isEmpty(getRealFilePathName()) && !getRealFilePathName().startsWith(getRootPath());
    }

    @Override
    public boolean exists(){
         if (!TextUtils.isEmpty(getRealFilePathName()) && getRealFilePathName().equalsIgnoreCase(getRootPath())) {
            return true;
        }
        // Otherwise the entry exists only if the parent's current map holds its name.
        return parent.getVirtualFilesMap().containsKey(getName());
    }

    public void createNew() {
        // e.g., Root Path = "/audio", parent = "/audio"
        parent.virtualFilesMap.put(getName(), getRealFile().getAbsolutePath());
    }

    @Override
    public boolean moveTo(WebDavFile file) {
        return false;
    }

    @Override
    public boolean renameTo(WebDavFile file) {
        return false;
    }

    @Override
    public boolean delete() {
        // File /sdcard/..../{Root Dir}/xxx.mp4
        String realFilePath = parent.getVirtualFilesMap().get(getName());
        // The map entry is removed only after the real file is deleted, so a failed delete leaves
        // the listing unchanged.
        if (new File(realFilePath).delete()) {
            parent.getVirtualFilesMap().remove(getName());
            return true;
        }
        return false;
    }

    public static class Factory {
        public VirtualMediaFile create(WebDavFile parent, String name, String path) {
            // Matching uses the parent's real path name, ignoring case; any other parent yields
            // null.
            if (parent.getRealFilePathName().equalsIgnoreCase("/photo")) {
                return new VirtualPhotoFile((VirtualMediaFile) parent, name, path);
            } else if (parent.getRealFilePathName().equalsIgnoreCase("/video")) {
                return new VirtualVideoFile((VirtualMediaFile) parent, name, path);
            } else if (parent.getRealFilePathName().equalsIgnoreCase("/audio")) {
                return new VirtualAudioFile((VirtualMediaFile) parent, name, path);
            }
            return null;
        }
    }

}
