package com.obtazo.android.backup.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

/**
 * Provides an interface for retrieving media specific data (including retrieving system's default notifications/ringtones/alarms and external folders)
 * The results of this class should be considered as "hint" only. For operations like saving media file it should be always possible
 * to fallback to the other location/folders or at least provide other option for media selection to the user (browse sd card)
 */
public class MediaHelper {
    private static String LOG_TAG = MediaHelper.class.getSimpleName();
    
    //media types
    public static final int MEDIATYPE_RINGTONE = 1;
    public static final int MEDIATYPE_ALARM = 2;
    public static final int MEDIATYPE_NOTIFICATION = 3;
    //constant path for alarms and notifications folders (needs to be merged with the path for external storage directory)
    public static final String MEDIAPATH_ALARM = "/alarms";
    public static final String MEDIAPATH_NOTIFICATIONS = "/notifications";
    public static final String MEDIAPATH_RINGTONE = "/ringtones";

    /**
     * Helper method that tries to retrieve a value for the specified URI and the media store data column.
     * @param context The context.
     * @param uriString The Uri to retrieve the column data from, in string form.
     * @param columnName The column to select.
     * @return The column value for the specified Uri.
     */
    public static String getMediaStoreValue(Context context, String uriString, String columnName) {
        if (uriString == null) {
            return null;
        }
        // Only Uris under the audio media store tables are queried; anything else, such as a file
        // or settings Uri, returns null before the resolver is used.
        if (!isMediaContentUri(uriString)) {
            return null;
        }
        Uri uri = Uri.parse(uriString);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, new String[]{columnName}, null, null, null);

        // A failed query and an empty result both give null, so callers cannot tell them apart.
        // Only the first row is ever read.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        else {
            try {
                cursor.moveToFirst();
                // The index is looked up by name, though the projection holds just this one column.
                int nameColumnIndex = cursor.getColumnIndex(columnName);
                return cursor.getString(nameColumnIndex);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Detects the file used by the media Uri and returns its name.
     * @param context The context.
     * @param uriString The media Uri.
     * @return The name of the file used by the media Uri.
     */
    public static String getMediaFileName(Context context, String uriString) {
        // DATA holds a file system path and only its last segment is returned, e.g.
        // "/system/media/audio/ringtones/Tone.ogg" gives "Tone.ogg".
        String path = getMediaStoreValue(context, uriString, Media.DATA);
        if (path == null) {
            return null;
        }
        File file = new File(path);

        return file.getName();
    }

    /**
     * Helper method that gets the display name, as stored under the meda store for this Uri (if possible)
     * @param context The context.
     * @param uriString The media Uri, in string form.
     * @return The display name of the media file as set in the media store, or null.
     */
    public static String getMediaDisplayName(Context context, String uriString) {
        return getMediaStoreValue(context, uriString, Media.DISPLAY_NAME);
    }

    /**
     * Helper method that tries to find a content Uri for a media file (ringtone/notification/alarm) using the media store.
     * @param context The context.
     * @param fileName The file name to search for.
     * @param mediaType The type of media the file should belong to.
     * @param useExternal If true search under the external store for the file, otherwise under the internal.
     * @return The media Uri for the file or null if not found.
     */
    public static Uri getMediaUri(Context context, String fileName, int mediaType, boolean useExternal) {
        if (fileName == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();

        // Standard fields for the Uris.
        String[] searchBy = {Media._ID};
        // Make sure the media file is exposed to the media store
        String mediaField = "";
        // Restricts the query to rows flagged for the requested role. An unknown media type
        // returns null before any query runs.
        switch (mediaType) {
        case MEDIATYPE_RINGTONE:
            mediaField = Media.IS_RINGTONE + " <> 0";
            break;
        case MEDIATYPE_ALARM:
            mediaField = Media.IS_ALARM + " <> 0";
            break;
        case MEDIATYPE_NOTIFICATION:
            mediaField = Media.IS_NOTIFICATION + " <> 0";
            break;
        default:
            return null;
        }

        Uri mediaUri = null;
        Uri baseUri = null;
        if (useExternal) {
            baseUri = Media.EXTERNAL_CONTENT_URI;
        }
        else {
            baseUri = Media.INTERNAL_CONTENT_URI;
        }

        // The name is bound as a selection argument, so quotes in it cannot change the SQL. It
        // must match DISPLAY_NAME exactly, not the file path.
        Cursor cursor = resolver.query(baseUri, searchBy, Media.DISPLAY_NAME + " = ? AND " + mediaField, new String[]{fileName}, null);

        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
        else {
            // When several rows share the display name, the first row the provider returns wins.
            String id;
            try {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(Media._ID);
                id = cursor.getString(index);
            } finally {
                cursor.close();
            }

            mediaUri = Uri.withAppendedPath(baseUri, id);

            return mediaUri;
        }
    }

    /**
     * Helper method that tries to find a media Uri for a media file (ringtone/notification/alarm) using the media store.
     * The method first searches in the internal storage and if not found then on external.
     * @param context The context.
     * @param fileName The file name to search for.
     * @param mediaType The type of media the file should belong to.
     * @return The media Uri for the file or default media Uri as returned by the system.
     */
    public static Uri getMediaUri(Context context, String fileName, int mediaType) {
        // The default is fetched first so it serves both the null-name case and the no-match case.
        // It may itself be null.
        Uri defaultUri = getDefaultMediaUri(mediaType);

        if (fileName == null) {
            return defaultUri;
        }
        Uri result;
        // Internal is searched before external, so a system sound shadows an external file with
        // the same display name.
        result = getMediaUri(context, fileName, mediaType, false);
        if (result != null) {
            return result;
        }
        result = getMediaUri(context, fileName, mediaType, true);
        if (result != null) {
            return result;
        }

        Log.d(LOG_TAG, "Can't get media Uri for \"" + fileName + "\" using default: " + defaultUri.toString());

        return defaultUri;
    }

    /**
     * Helper method for retrieving a mapping between media file name and the path of files available in
     * the media store for the specified media type.
     * @param context The context.
     * @param mediaType The type of media to search for.
     * @return A mapping between media file display name and the file system path or null.
     */
    public static HashMap<String, String> getMediaFiles(Context context, int mediaType) {
        ContentResolver resolver = context.getContentResolver();

        String[] searchBy = {Media.DATA, Media.DISPLAY_NAME};

        // Make sure the media file is exposed to the media store
        String mediaField = "";
        // An unknown type gives null, while a known type with no matches gives an empty map.
        switch (mediaType) {
        case MEDIATYPE_RINGTONE:
            mediaField = Media.IS_RINGTONE + " <> 0";
            break;
        case MEDIATYPE_ALARM:
            mediaField = Media.IS_ALARM + " <> 0";
            break;
        case MEDIATYPE_NOTIFICATION:
            mediaField = Media.IS_NOTIFICATION + " <> 0";
            break;
        default:
            return null;
        }

        Uri baseUri = null;
        Cursor cursor;
        HashMap<String, String> result = new HashMap<String, String>();

        // External is queried after internal, so on a duplicate display name the external path
        // overwrites the internal one.
        baseUri = Media.INTERNAL_CONTENT_URI;

        cursor = resolver.query(baseUri, searchBy, mediaField, null, null);
        result = getMediaFiles(cursor, result);
        if (cursor != null) {
            cursor.close();
        }

        baseUri = Media.EXTERNAL_CONTENT_URI;
        cursor = resolver.query(baseUri, searchBy, mediaField, null, null);
        result = getMediaFiles(cursor, result);
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Helper method for mapping the 'cursor' result set into the 'result' map.
     * @param cursor The media store query result, may be null.
     * @param result The map receiving display name to file path entries.
     * @return The filled map, or null if no map was given.
     */
    private static HashMap<String, String> getMediaFiles(Cursor cursor, HashMap<String, String> result) {
        // A null map is passed through as null without reading the cursor.
        if (result == null) {
            return null;
        }

        // A null or empty cursor leaves the map unchanged.
        if ((cursor != null) && (cursor.getCount() != 0)) {
            int displayNameIndex = cursor.getColumnIndex(Media.DISPLAY_NAME);
            int dataIndex = cursor.getColumnIndex(Media.DATA);

            cursor.moveToFirst();

            do {
                // Map the file display name to its path
                String name = cursor.getString(displayNameIndex);

                String path = cursor.getString(dataIndex);
                // A later row with the same display name replaces the earlier entry.
                result.put(name, path);
            }while (cursor.moveToNext());
        }

        return result;
    }

    /**
     * Returns the API level system default Uri. If the API is lower than 8, the usual Settings Uris are returned.
     * It is assumed that then the used SDCard media paths are compatible with the "external/" one as returned by the standard
     * Uris or otherwise provided by the application itself.
     * @param mediaType The type of the media(ringtone/alarm/notification).
     * @return The default media Uri, either ringtone/alarm/notification, depending on the system provided value.
     */
    public static Uri getDefaultMediaUri(int mediaType) {
        // On API level 8 and above the lookup goes through MediaHelperAPK8, so its newer constants
        // are resolved only on devices that have them. Any Throwable, including linkage errors,
        // gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            try {
                return MediaHelperAPK8.getDefaultMediaUri(mediaType);
            }catch(Throwable ex){
                Log.d(LOG_TAG, "Can't get default media Uri. [" + mediaType + "]", ex);
                
                return null;
            }
        }else {                
            Uri result;
            switch (mediaType) {
            case MEDIATYPE_RINGTONE:
                result = Settings.System.DEFAULT_RINGTONE_URI;
                break;
            case MEDIATYPE_ALARM:
                // Built from a literal here, while the API level 8 branch uses
                // DEFAULT_ALARM_ALERT_URI.
                result = Uri.parse("content://settings/system/alarm_alert");
                break;
            case MEDIATYPE_NOTIFICATION:
                result = Settings.System.DEFAULT_NOTIFICATION_URI;
                break;
            default:
                // Unknown types fall back to the ringtone default, the same as in the API level 8
                // branch.
                result = Settings.System.DEFAULT_RINGTONE_URI;
                break;
            }

            return result;
        }
    }

    /**
     * Returns the hardcoded external media path for the specified media type or "null".
     * @param mediaType The type of the media(ringtone/alarm/notification).
     * @return The path  of the media(ringtone/alarm/notification) on the external storage 
     */
    private static String getExternalMediaPath(int mediaType) {
        String result = null;
        // Resolved on every call, so the result follows the current external storage root.
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        switch (mediaType) {
        case MEDIATYPE_RINGTONE:
            result = externalRoot + MEDIAPATH_RINGTONE;
            break;
        case MEDIATYPE_ALARM:
            result = externalRoot + MEDIAPATH_ALARM;
            break;
        case MEDIATYPE_NOTIFICATION:
            result = externalRoot + MEDIAPATH_NOTIFICATIONS;
            break;
        default:
            result = null;
            break;
        }

        return result;
    }

    /**
     * Returns the legacy or dedicated folder where the external media(notifications/ringtones/alarms) are stored.
     * On API level 8 and above the platform's public directory is used, otherwise a default path
     * attached to a media dependent legacy folder.
     * @param mediaType The type of the media(ringtone/alarm/notification).
     * @return A File pointing to a folder on th system or null.
     */
    public static File getExternalMediaDir(int mediaType) {
        // A null folder from the platform falls through to the hardcoded path. A Throwable instead
        // returns null with no fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Try to use platform specific APIs to access the system specific directories
            try {
                File dir = MediaHelperAPK8.getExternalFilesDir(mediaType);
                if (dir != null) {
                    return dir;
                }
                else {
                    Log.d(LOG_TAG, "Can't get dedicated folder from environment.");
                }
            } catch (Throwable e) {
                Log.d(LOG_TAG, "Can't get dedicated folder from environment.", e);
                return null;
            }
        }

        // Fallback to the hardcoded paths or respectively if we could not retrieve
        // the path from the Environment
        String path = getExternalMediaPath(mediaType);
        if (path != null) {
            return new File(path);
        }

        return null;
    }

    /**
     * Checks if the uri is under the CONTENT:// scheme.
     * @param uri The Uri, in string form.
     * @return True if the Uris is a content Uri.
     */
    public static boolean isContentUri(String uri) {
        if (uri == null) {
            return false;
        }

        return uri.startsWith("content://");
    }

    /**
     * Checks if the Uri points inside any of the media store Uris.
     * @param uri The Uri.
     * @return True if the Uri is points to a media store record.
     */
    /*
     * To check if the Uri is an Uri from the media store, we check if the begging of the path is what 
     * the MediaStore Uri represents. For example: if MediaStore.Audio.Media.INTERNAL_CONTENT_URI is "content://media/internal/audio"
     * then we check that the uri parameter starts with the above path. 
     */
    public static boolean isMediaContentUri(String uri) {
        if (uri == null) {
            return false;
        }

        // This is a plain string prefix test, so any row Uri under the audio tables matches. Image
        // or video media Uris do not.
        if (uri.toString().startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString())) {
            return true;
        }

        if (uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
            return true;
        }
        return false;
    }
}
