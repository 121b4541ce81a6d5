package com.obtazo.android.kwiksync.utils;

import java.io.File;

/**
 * Path helpers for the PC-sync servers.
 */
public class PathUtil {
    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * The last path element.
     */
    public static String getName(String path) {
        return com.obtazo.common.utils.FileUtil.getName(path);
    }

    /**
     * The folder holding the path, or "" when it has none.
     */
    public static String getParent(String path) {
        String parent = path == null ? null : new File(path).getParent();
        return parent == null ? "" : parent;
    }

    /**
     * Extension without the dot; "" when there is none.
     */
    public static String getFileExtensionFromPath(String path) {
        return com.obtazo.common.utils.FileUtil.getFileExtension(path);
    }
}
