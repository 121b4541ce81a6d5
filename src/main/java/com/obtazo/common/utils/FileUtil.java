/*
 * Path and file-name helpers, MIME lookup, removable-storage discovery and media-scanner requests.
 * getMimeType, getFileExtension and getFileNameAndExtension all go through getName, so each works
 * on the last path segment and treats a null path as an empty name.
 */
package com.obtazo.common.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;

public class FileUtil {
    private static final String DEFAULT_MIME_TYPE = "*/*";

    /**
     * Never null: an unknown extension gives "*&#47;*".
     */
    public static String getMimeType(String path) {
        // Lower-casing lets "PHOTO.JPG" match "jpg" in MimeTypeMap; URLConnection's table is the
        // second chance, tried with the bare file name.
        String extension = getFileExtension(path).toLowerCase();
        String mimeType = null;
        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (TextUtils.isEmpty(mimeType) && path != null) {
            mimeType = URLConnection.guessContentTypeFromName(getName(path));
        }
        return TextUtils.isEmpty(mimeType) ? DEFAULT_MIME_TYPE : mimeType;
    }

    /**
     * Extension without the dot; "" when the name has none.
     */
    public static String getFileExtension(String path) {
        String name = getName(path);
        // The last dot wins: "backup.tar.gz" gives "gz", ".nomedia" gives "nomedia", "README"
        // gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static String getName(String path) {
        if (path == null) {
            return "";
        }
        // Splits on File.separatorChar, '/' on Android; a path ending in a separator yields "".
        int slash = path.lastIndexOf(File.separatorChar);
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * Name and extension of a file name; the extension is "" when there is none.
     */
    public static Pair<String, String> getFileNameAndExtension(String name) {
        String fileName = getName(name);
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return new Pair<>(fileName, "");
        }
        // "a.b.txt" splits at its last dot into ("a.b", "txt").
        return new Pair<>(fileName.substring(0, dot), fileName.substring(dot + 1));
    }

    public static boolean setLastModifiedTime(String path, long time) {
        return new File(path).setLastModified(time);
    }

    /**
     * The root of a removable storage volume, or null when there is none.
     */
    public static File getSDCardFile(Context context) {
        // Entries for volumes that are not mounted come back null, so the loop skips them.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return null;
        }
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getAbsolutePath();
                int index = path.indexOf("/Android/data");
                // Cuts an app folder such as /storage/ABCD-1234/Android/data/<package>/files back
                // to the volume root /storage/ABCD-1234; index > 0 keeps a path that starts with
                // the marker as it is.
                return index > 0 ? new File(path.substring(0, index)) : dir;
            }
        }
        return null;
    }

    public static void sendScanFileBroadcast(Context context, String path,
                                             MediaScannerConnection.OnScanCompletedListener listener) {
        sendScanFileBroadcast(context, new String[]{path}, listener);
    }

    public static void sendScanFileBroadcast(Context context, String[] paths,
                                             MediaScannerConnection.OnScanCompletedListener listener) {
        // Null MIME types let the scanner infer each type from the extension; the listener is
        // called once per scanned path.
        MediaScannerConnection.scanFile(context, paths, null, listener);
    }
}
