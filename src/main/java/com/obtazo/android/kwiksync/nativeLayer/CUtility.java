/*
 * Static helpers in which each public method forwards its arguments unchanged to a private native
 * counterpart and returns that result as it is. No Java-side logic, checks or caching take place.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;

import java.util.List;

public class CUtility {

    private native static String native_createId(int length);

    /**
     * length is passed to native code as it is; Java does not check its range.
     */
    public static String createId(int length) {
        return native_createId(length);
    }

    private native static String native_urlEncode(String cseed);

    public static String urlEncode(String cseed) {
        return native_urlEncode(cseed);
    }

    private native static String native_urlDecode(String data, boolean plus);

    /**
     * plus is forwarded with data.
     */
    public static String urlDecode(String data, boolean plus) {
        return native_urlDecode(data, plus);
    }

    private native static List<String> native_getMediaExts(CEnumObject.MediaType meadiType);

    /**
     * Takes a CEnumObject.MediaType and returns the list that native code builds for it.
     */
    public static List<String> getMediaExts(CEnumObject.MediaType meadiType) {
        return native_getMediaExts(meadiType);
    }

    private native static String native_getOneDriveRoot();

    /**
     * CFileItem.createOneDriveDiskFileItem calls this to fill Path, so every such item reaches
     * native code once.
     */
    public static String getOneDriveRoot() {
        return native_getOneDriveRoot();
    }

    private native static String native_getTargetPathName();

    public static String getTargetPathName() {
        return native_getTargetPathName();
    }

    private native static int native_getAPIVersion();

    /**
     * CFileItem also has an instance-level getAPIVersion that is backed by a separate native
     * method.
     */
    public static int getAPIVersion() {
        return native_getAPIVersion();
    }

    private native static String native_getOverviewTemp();

    public static String getOverviewTemp() {
        return native_getOverviewTemp();
    }

    private native static String native_getOverviewPage();

    public static String getOverviewPage() {
        return native_getOverviewPage();
    }
}
