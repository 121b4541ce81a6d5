/*
 * Static native bridge between the model classes and JSON strings. Each create* method turns a
 * model object, a list or a plain string into JSON. The parse* methods go the other way and
 * usually return the same model type that the matching create* method takes, such as
 * createTaskJson and parseTaskJson for CTask. All of the conversion happens in native code.
 */
package com.obtazo.android.kwiksync.nativeLayer;

import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;
import com.obtazo.android.kwiksync.nativeLayer.model.CResult;
import com.obtazo.android.kwiksync.nativeLayer.model.CStatus;
import com.obtazo.android.kwiksync.nativeLayer.model.CTask;

import java.util.ArrayList;

public class CJsonHelper {

    /**
     * Takes a list of CFileItem and is the counterpart of parseDisksJson, which returns an
     * ArrayList of the same type.
     */
    public native static String createDisksJson(ArrayList<CFileItem> disks);

    public native static String createStatusJson(CStatus status);

    public native static String createResultJson(CResult result);

    public native static String createInfoJson(CFileItem item);

    public native static String createFileJson(CFileItem item);

    public native static String createAuthJson(String accessCode);

    public native static String createTaskJson(CTask task);

    /**
     * Unlike the other parse methods, this returns a String rather than a model object.
     */
    public native static String parseAuthJson(String json);

    public native static String createTaskIdJson(String taskID);

    public native static CStatus parseStatusJson(String json);

    public native static CResult parseResultJson(String json);

    public native static CFileItem parseInfoJson(String json);

    public native static ArrayList<CFileItem> parseDisksJson(String json);

    public native static CFileItem parseFileJson(String json);

    public native static CTask parseTaskJson(String json);
}
