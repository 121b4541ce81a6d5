/*
 * Resolves a media item given as a file path, file URI or content URI into both its MediaStore
 * content URI and its on-disk file URI, and works out its MIME type. Each of these is found lazily
 * on first request and cached in the instance fields, and the MIME lookup itself relies on the two
 * URI lookups. getWebDavProperties combines the MIME type with a query on the content URI to turn
 * MediaStore metadata into a map of WebDAV property values. Static helpers classify MIME strings,
 * match a server path to a DirectoryServer root and ask the system media scanner to index a path.
 */
package com.obtazo.android.webdavbrowser;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obtazo.android.webdavbrowser.provider.TransferContract;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.impl.cookie.DateUtils;

public class MediaFileHelper {

    /**
     * Substrings searched for inside "application/..." types by isTypeOfDocument; for example
     * "application/vnd.ms-excel" matches "ms-excel", while "application/zip" matches none.
     */
    public static final String[] MIME_STRINGS_DOC = {
            "document",
            "pdf",
            "ms-word",
            "ms-excel",
            "ms-powerpoint"
    };

    public static final String
            MIME_TYPE_IMAGE = "image",
            MIME_TYPE_AUDIO = "audio",
            MIME_TYPE_VIDEO = "video",
            MIME_TYPE_APP = "application";

    public static final String
            PROP_NC_NS = "NC=http://www.vendor.example/connect",
            PROP_NC_HOST = "dav.mystage2.vendor.example",

            PROP_NC_CREATIONDATE = "creationdate",
            PROP_NC_TITLE = "title",
            PROP_NC_ARTIST = "artist",
            PROP_NC_ALBUM = "album",
            PROP_NC_TRACK = "track",
            PROP_NC_YEAR = "year",
            PROP_NC_GENRE = "genre",
            PROP_NC_RATING = "rating",
            PROP_NC_THUMBNAIL = "thumbnail",
            PROP_NC_TRANSCODE = "transcode";

    /**
     * Each row pairs a WebDAV property name (index 0) with the MediaStore column read for it
     * (index 1); getWebDavProperties picks one table by MIME type.
     */
    private static final String[][]
            MAP_META_DAV_AUDIO = {
            { PROP_NC_TITLE, MediaStore.Audio.Media.TITLE },
            { PROP_NC_ARTIST, MediaStore.Audio.Media.ARTIST },
            { PROP_NC_ALBUM, MediaStore.Audio.Media.ALBUM },
            { PROP_NC_TRACK, MediaStore.Audio.Media.TRACK },
            { PROP_NC_YEAR, MediaStore.Audio.Media.YEAR }
    },
            MAP_META_DAV_IMAGE = {
                    { PROP_NC_TITLE, MediaStore.Images.Media.TITLE },
                    { PROP_NC_CREATIONDATE, MediaStore.Images.Media.DATE_TAKEN }
            },
            MAP_META_DAV_VIDEO = {
                    { PROP_NC_TITLE, MediaStore.Video.Media.TITLE },
                    { PROP_NC_ARTIST, MediaStore.Video.Media.ARTIST },
                    { PROP_NC_ALBUM, MediaStore.Video.Media.ALBUM },
                    { PROP_NC_CREATIONDATE, MediaStore.Video.Media.DATE_TAKEN }
            };

    public enum DirectoryServer {
        None,
        RecentlyAdded,
        Music,
        Pictures,
        Video,
        Documents,
        MySyncUPFiles
    }

    private static final String LOG_TAG = MediaFileHelper.class.getSimpleName();

    /**
     * Lazy caches: each of the three derived values below stays null until its getter runs, and a
     * null URI result is looked up again on the next call.
     */
    private Context context = null;
    private Uri uriMedia = null;
    private Uri uriContent = null;
    private Uri uriFile = null;
    private String strMimeType = null;

    public MediaFileHelper(Context context, Uri uriMedia) {
        this.context = context;
        this.uriMedia = uriMedia;
    }

    /**
     * Content URIs are kept as given; file paths are searched for in MediaStore, so this can be
     * null for files that were never indexed.
     */
    public Uri getUriContent() {
        if (uriContent == null)
            uriContent = discoverUriContent(uriMedia);

        return uriContent;
    }

    public Uri getUriFile() {
        if (uriFile == null)
            uriFile = discoverUriFile(uriMedia);

        return uriFile;
    }

    /**
     * discoverMimeTypeForUri never returns null (it yields "" when nothing is known), so after the
     * first call the cached value is reused.
     */
    public String getMimeType() {
        if (strMimeType == null) {
            strMimeType = discoverMimeTypeForUri();
            Log.d(LOG_TAG, "Found MIME type " + strMimeType + " for file " + getUriFile());
        }

        return strMimeType;
    }

    /**
     * Reads only the first row of the content URI; the result is empty, never null, when there is
     * no content URI, no row or the query rejects the columns.
     */
    public ContentValues getContent(String[]arrColumns) {
        ContentValues cv = new ContentValues(arrColumns.length);

        Uri uri = getUriContent();

        if (uri != null) {
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(uri, arrColumns, null, null, null);

                if (cursor != null)
                    if (cursor.moveToFirst())
                        DatabaseUtils.cursorRowToContentValues(cursor, cv);
            } catch (IllegalArgumentException ex) {
                Log.w(LOG_TAG, "Failed to retrieve content for URI: " + uri.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return cv;
    }

    /**
     * Returns null unless the MIME type is audio, image or video. Otherwise the map holds only
     * those properties whose column has a usable value, keyed by property name, with values
     * HTML-encoded.
     */
    public HashMap<String, String> getWebDavProperties() {
        HashMap<String, String> mapProps = null;
        String[][] arrMetaDav = null;
        String strMimeType = getMimeType();

        if (strMimeType != null) {
            if (isTypeOfAudio(strMimeType))
                arrMetaDav = MAP_META_DAV_AUDIO;
            else if (isTypeOfImage(strMimeType))
                arrMetaDav = MAP_META_DAV_IMAGE;
            else if (isTypeOfVideo(strMimeType))
                arrMetaDav = MAP_META_DAV_VIDEO;
        }

        if (arrMetaDav != null) {
            int nCountProps = arrMetaDav.length;
            mapProps = new HashMap<>(nCountProps);
            String[] arrColumns = new String[nCountProps];

            // The MediaStore column list is taken from the second entry of each row, so
            // arrColumns[i] lines up with arrMetaDav[i][0] in the loop below.
            for (int i = 0; i < nCountProps; i ++)
                arrColumns[i] = arrMetaDav[i][1];

            ContentValues cv = getContent(arrColumns);

            if (cv != null) {
                for (int i = 0; i < nCountProps; i++) {
                    String strColName = arrColumns[i];
                    String strValue = null;

                    // The video table's date column takes this branch as well, because its
                    // constant names the same column as the image one.
                    if (MediaStore.Images.Media.DATE_TAKEN.equals(strColName)) {
                        // A date of 0 is treated as no date, so no creation date property is
                        // produced for it.
                        long nTimeTaken = TransferContract.TransferHelper.getLongValue(cv.getAsLong(strColName));

                        if (nTimeTaken != 0)
                            strValue = DateUtils.formatDate(new Date(nTimeTaken), "EEE, dd MMM yyyy HH:mm:ss zzz");
                    } else
                        strValue = cv.getAsString(strColName);

                    // Empty values and the literal "0" are dropped, which keeps unset numeric
                    // columns such as track or year out of the map.
                    if ((!TextUtils.isEmpty(strValue)) && (!strValue.equals("0")))
                        mapProps.put(arrMetaDav[i][0], TextUtils.htmlEncode(strValue));
                }
            }
        }

        return mapProps;
    }

    /**
     * Content URIs are returned unchanged; file or scheme-less URIs are looked up in MediaStore by
     * their canonical path, and any other scheme yields null.
     */
    private Uri discoverUriContent(Uri uri) {
        if (uri == null)
            return null;

        Uri uriContent = null;
        String strPath = null;

        if (TextUtils.equals(uri.getScheme(), "content"))
            uriContent = uri;
        else if ((TextUtils.isEmpty(uri.getScheme())) || (TextUtils.equals(uri.getScheme(), "file"))) {
            // getCanonicalPath returns null for a missing file, which skips the lookup entirely;
            // the canonical form is used because the query below needs an exact string match on
            // the DATA column.
            strPath = getCanonicalPath(uri.getPath());
        }

        if (strPath != null) {
            List<Uri> listBaseUris = new ArrayList<Uri>();

            // The storage volume is chosen from the path prefix: anything under the external
            // storage directory is searched in the external image, audio and video tables,
            // everything else in the internal ones.
            if (strPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                listBaseUris.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                listBaseUris.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                listBaseUris.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            } else {
                listBaseUris.add(MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                listBaseUris.add(MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
                listBaseUris.add(MediaStore.Video.Media.INTERNAL_CONTENT_URI);
            }

            long nContentID = 0;
            String[] arrColumns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA };
            String[] arrFileParams = { strPath };

            // Tables are tried in order images, audio, video, and the loop stops at the first one
            // whose row has this path.
            for (Iterator<Uri> itbase = listBaseUris.iterator(); (itbase.hasNext() && (uriContent == null));) {
                Uri uriBase = itbase.next();
                Cursor cursor = null;

                try {
                    cursor = context.getContentResolver().query(uriBase, arrColumns, MediaStore.MediaColumns.DATA + "=?", arrFileParams, null);

                    if (cursor != null) {
                        int nColumnID = cursor.getColumnIndexOrThrow(arrColumns[0]);

                        if (cursor.moveToFirst())
                            nContentID = cursor.getLong(nColumnID);
                    }
                } catch (IllegalArgumentException ex) {
                    Log.w(LOG_TAG, "Failed to ID for path: " + strPath);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

                // Only a positive row ID counts as found; it is appended to the table URI, for
                // example ID 42 in the external audio table gives that table's URI followed by
                // "/42".
                if (nContentID > 0)
                    uriContent = ContentUris.withAppendedId(uriBase, nContentID);
            }
        }

        return uriContent;
    }

    /**
     * File and scheme-less URIs are returned as they are; content URIs are mapped to their DATA
     * path, and the result is null when that file does not exist or cannot be checked.
     */
    private Uri discoverUriFile(Uri uri) {
        if (uri == null)
            return null;

        Uri uriFile = null;

        if ((TextUtils.isEmpty(uri.getScheme())) || (TextUtils.equals(uri.getScheme(), "file")))
            uriFile = uri;
        else if (TextUtils.equals(uri.getScheme(), "content")) {
            Cursor cursor = null;
            String strPath = null;

            try {
                String[] column = {MediaStore.MediaColumns.DATA};
                cursor = context.getContentResolver().query(uri, column, null, null, null);

                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndexOrThrow(column[0]);

                    if (cursor.moveToFirst())
                        strPath = cursor.getString(columnIndex);
                }
            } catch (IllegalArgumentException ex) {
                Log.w(LOG_TAG, "Failed to retrieve file path from URI: " + uri.toString());
            } catch (SecurityException ex) {
                Log.w(LOG_TAG, "Don't have permission to read URI: " + uri.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // When the provider gives no path, the URI text itself is used, so the file check
            // below still runs on something.
            if (TextUtils.isEmpty(strPath))
                strPath = uri.toString();

            strPath = Uri.parse(strPath).getPath();

            File file = new File(strPath);

            try {
                if (file.exists())
                    uriFile = Uri.fromFile(file);
            } catch (SecurityException ex) {
                Log.w(LOG_TAG, "Don't have permission to read path: " + strPath);
            }
        }

        return uriFile;
    }

    /**
     * Builds the type as two parts: the major part can come from the MediaStore table the content
     * URI belongs to, and the subtype from the resolver or from the file extension.
     */
    private String discoverMimeTypeForUri() {
        String[] arrMimeType = {"*", "*"};
        Uri uri = getUriContent();

        if (uri == null)
            uri = getUriFile();

        // For a URI in the audio, image or video table the major type is fixed here, and the later
        // step keeps it even if the resolver reports another major type; for example a resolver
        // "video/mp4" on an audio-table URI gives "audio/mp4".
        if (TextUtils.equals(uri.getAuthority(), MediaStore.AUTHORITY)) {
            String strPath = uri.getPath();

            if ((strPath.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.getPath())) ||
                    (strPath.startsWith(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.getPath())))
                arrMimeType[0] = MIME_TYPE_AUDIO;
            else if ((strPath.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath())) ||
                    (strPath.startsWith(MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath())))
                arrMimeType[0] = MIME_TYPE_IMAGE;
            else if ((strPath.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.getPath())) ||
                    (strPath.startsWith(MediaStore.Video.Media.INTERNAL_CONTENT_URI.getPath())))
                arrMimeType[0] = MIME_TYPE_VIDEO;
        }

        String strMimeType = context.getContentResolver().getType(uri);

        // Fallback by extension: "/sdcard/DCIM/a.jpg" yields "jpg", which the platform map turns
        // into "image/jpeg"; a path with no dot leaves the type empty.
        if (TextUtils.isEmpty(strMimeType)) {
            String strExtension = null;
            String strFileName = uri.getPath();

            if (!TextUtils.isEmpty(strFileName)) {
                int nDotIndex = strFileName.lastIndexOf('.');

                if (nDotIndex >= 0)
                    strExtension = strFileName.substring(nDotIndex + 1);
            }

            if (!TextUtils.isEmpty(strExtension)) {
                MimeTypeMap mapper = MimeTypeMap.getSingleton();
                strMimeType = mapper.getMimeTypeFromExtension(strExtension);

                Log.d(LOG_TAG, "WebKit reports MIME type " + strMimeType + " for file extension " + strExtension);
            }
        }

        if (!TextUtils.isEmpty(strMimeType)) {
            String[] arrMimeType2 = TextUtils.split(strMimeType, "/");

            // Strings that do not split into exactly two parts are ignored, leaving the "*"
            // placeholders in place.
            if (arrMimeType2.length == 2) {
                if (arrMimeType[0].equals("*"))
                    arrMimeType[0] = arrMimeType2[0];

                arrMimeType[1] = arrMimeType2[1];
            }
        }

        String strFinal = TextUtils.join("/", arrMimeType);

        if ("*/*".equals(strFinal))
            strFinal = "";

        return strFinal;
    }

    /**
     * These checks compare only the prefix, so "image/png" counts as an image and a null or empty
     * string as none of the types.
     */
    public static boolean isTypeOfImage(String strMimeType) {
        return ((!TextUtils.isEmpty(strMimeType)) && (strMimeType.startsWith(MIME_TYPE_IMAGE)));
    }

    public static boolean isTypeOfAudio(String strMimeType) {
        return ((!TextUtils.isEmpty(strMimeType)) && (strMimeType.startsWith(MIME_TYPE_AUDIO)));
    }

    public static boolean isTypeOfVideo(String strMimeType) {
        return ((!TextUtils.isEmpty(strMimeType)) && (strMimeType.startsWith(MIME_TYPE_VIDEO)));
    }

    /**
     * True only for "application/..." types that contain one of MIME_STRINGS_DOC, for example
     * "application/pdf".
     */
    public static boolean isTypeOfDocument(String strMimeType) {
        boolean bRes = false;

        if ((!TextUtils.isEmpty(strMimeType)) && (strMimeType.startsWith(MIME_TYPE_APP))) {
            for (String strMime : MIME_STRINGS_DOC) {
                if (strMimeType.contains(strMime)) {
                    bRes = true;
                    break;
                }
            }
        }

        return bRes;
    }

    private static boolean isTypeOf(String strType, String strMimeType) {
        return ((!TextUtils.isEmpty(strMimeType)) && (strMimeType.startsWith(strType)));
    }

    /**
     * Returns null when the file does not exist; otherwise the canonical path, falling back to the
     * absolute path and then to the input string when resolution fails.
     */
    private static String getCanonicalPath(String strFile) {
        if (strFile == null)
            return null;

        String strPath = null;
        File file = new File(strFile);

        if (!file.exists())
            return null;

        try {
            strPath = file.getCanonicalPath();
        } catch (IOException ex) {
            Log.w(LOG_TAG, "Could not read path: " + strFile);
        } catch (SecurityException ex) {
            Log.w(LOG_TAG, "Don't have permission to read path: " + strFile);
        } catch (NullPointerException ex) {
            Log.w(LOG_TAG, "Could get absolute path for: " + strFile);
        }

        if (strPath == null) {
            try {
                strPath = file.getAbsolutePath();
            } catch (NullPointerException ex) {
                Log.w(LOG_TAG, "Could get absolute path for: " + strFile);
            }

            if (strPath == null)
                strPath = strFile;
        }

        return strPath;
    }

    /**
     * One leading and one trailing slash are removed before the remainder is compared by exact,
     * case-sensitive match with the enum constant names; "/Music/" gives Music, while
     * "/Music/a.mp3" or "/music" give None.
     */
    public static DirectoryServer isMediaRoot(String strPath) {
        DirectoryServer mediaServer = DirectoryServer.None;
        String strRootPath = Uri.parse(strPath).getPath();

        if (!TextUtils.isEmpty(strRootPath)) {
            if (strRootPath.startsWith("/"))
                strRootPath = strRootPath.substring(1);

            if (strRootPath.endsWith("/"))
                strRootPath = strRootPath.substring(0, strRootPath.length() - 1);

            for (DirectoryServer dsTest : DirectoryServer.values()) {
                if (strRootPath.equals(dsTest.name())) {
                    mediaServer = dsTest;
                    break;
                }
            }
        }

        return mediaServer;
    }

    /**
     * Scanning is asynchronous: connect() returns at once, the proxy starts the scan once the
     * connection is up, and it disconnects after the scan finishes.
     */
    public static void triggerMediaScannerFor(Context context, String strPath) {
        MediaScannerClientProxy client = new MediaScannerClientProxy(strPath);
        MediaScannerConnection connection = new MediaScannerConnection(context, client);

        // Must be set before connect(), because onMediaScannerConnected uses this connection to
        // call scanFile.
        client.setConnection(connection);
        connection.connect();
    }

    /**
     * Drives a single-file scan through its connection: scan on connect, then disconnect on
     * completion.
     */
    private static class MediaScannerClientProxy implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection connection = null;
        private String strPath = null;

        public MediaScannerClientProxy(String strPath) {
            this.strPath = strPath;
        }

        public void setConnection(MediaScannerConnection connection) {
            this.connection = connection;
        }

        @Override
        public void onMediaScannerConnected() {
            // A null MIME type lets the scanner work out the type itself.
            connection.scanFile(strPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }
}
