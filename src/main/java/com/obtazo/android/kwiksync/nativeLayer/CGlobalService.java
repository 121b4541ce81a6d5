/*
 * Loads the native library once, when the class is first initialized, and forwards init and uninit
 * to native code. checkIsInterfaceMatched asks native code for a ValidityInfo and compares its end
 * values with the *_end sentinels of the Java enums in CEnumObject. It throws on the first
 * mismatch, so a caller can find out whether the two enum tables agree before relying on them.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.ValidityInfo;

public class CGlobalService {

    static {
        // This runs before any native method here can be called. If the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("neroCommonNative");
    }

    private static native boolean native_init();

    public static boolean init() {
        return native_init();
    }

    private static native void native_uninit();

    public static void uninit() {
        native_uninit();
    }

    private static native ValidityInfo native_getValidityInfo();

    /**
     * The checks run in a fixed order and stop at the first mismatch, so at most one enum is
     * reported per call. For example, Java's ErrorCode_end is 10001; if native code reports 10000,
     * this throws for ErrorCode, and DeviceType and the later enums are not checked.
     */
    public static void checkIsInterfaceMatched() throws EnumConstantNotPresentException {
        ValidityInfo validityInfo = native_getValidityInfo();

        if (CEnumObject.COTType.COTType_end.getValue() != validityInfo.getCOTTypeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.COTType.class, "COTType_end");
        }

        if (CEnumObject.TaskStatus.TaskStatus_end.getValue() != validityInfo.getTaskStatusEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.TaskStatus.class, "TaskStatus_end");
        }

        if (CEnumObject.ErrorCode.ErrorCode_end.getValue() != validityInfo.getErrorCodeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.ErrorCode.class, "ErrorCode_end");
        }

        if (CEnumObject.DeviceType.DeviceType_end.getValue() != validityInfo.getDeviceTypeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.DeviceType.class, "DeviceType_end");
        }

        if (CEnumObject.HashType.HashType_end.getValue() != validityInfo.getHashTypeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.HashType.class, "HashType_end");
        }

        if (CEnumObject.MediaType.MediaType_end.getValue() != validityInfo.getMediaTypeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.MediaType.class, "MediaType_end");
        }

        if (CEnumObject.DiskType.DiskType_end.getValue() != validityInfo.getDiskTypeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.DiskType.class, "DiskType_end");
        }

        if (CEnumObject.TaskType.TaskType_end.getValue() != validityInfo.getTaskTypeEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.TaskType.class, "TaskType_end");
        }

        if (CEnumObject.HttpMethod.HttpMethod_end.getValue() != validityInfo.getHttpMethodEnd()) {
            throw new EnumConstantNotPresentException(CEnumObject.HttpMethod.class, "HttpMethod_end");
        }
    }
}
