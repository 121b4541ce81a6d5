/*
 * Maps the three MediaHelper type codes onto the platform's public media directories and default
 * settings Uris. MediaHelper reaches this class only after checking SDK_INT against FROYO and
 * inside a catch of Throwable.
 */
package com.obtazo.android.backup.util;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class MediaHelperAPK8 {

    /**
     * Returns the shared public folder for the type. For example, MEDIATYPE_ALARM gives the
     * DIRECTORY_ALARMS folder under external storage. An unknown type gives null, after which
     * MediaHelper tries its hardcoded path.
     */
    public static File getExternalFilesDir(int MediaType) {
        String resourceType = null;
        switch (MediaType) {
        case MediaHelper.MEDIATYPE_NOTIFICATION:
            resourceType = Environment.DIRECTORY_NOTIFICATIONS;
            break;
        case MediaHelper.MEDIATYPE_ALARM:
            resourceType = Environment.DIRECTORY_ALARMS;
            break;
        case MediaHelper.MEDIATYPE_RINGTONE:
            resourceType = Environment.DIRECTORY_RINGTONES;
            break;
        default:
            return null;
        }

        return Environment.getExternalStoragePublicDirectory(resourceType);
    }
    
    /**
     * Unlike getExternalFilesDir, an unknown type falls back to the default ringtone Uri, so every
     * branch yields a settings constant.
     */
    public static Uri getDefaultMediaUri(int mediaType){
        Uri result = null;
        switch (mediaType) {
        case MediaHelper.MEDIATYPE_NOTIFICATION:
            result = android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
            break;
        case MediaHelper.MEDIATYPE_ALARM:
            result = android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI;
            break;
        case MediaHelper.MEDIATYPE_RINGTONE:
            result = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
            break;
        default:
            result = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
            break;
        }

        return result;
    }
}
