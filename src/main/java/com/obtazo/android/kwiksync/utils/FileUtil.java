package com.obtazo.android.kwiksync.utils;

/**
 * The PC-sync servers' name for the common file helpers (getName, setLastModifiedTime, ...).
 */
public class FileUtil extends com.obtazo.common.utils.FileUtil {
}
