package com.obtazo.commonandroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class Utility {
    /** An IPv4 address as WifiManager gives it (first octet in the low byte) in dotted form. */
    public static String intToStringAddress(int ip) {
        return com.obtazo.android.kwiksync.common.Utility.intToStringAddress(ip);
    }

    /** Starts the service the intent names; the component started, or null when none matches. */
    public static ComponentName startService(Context context, Intent intent) {
        return context.startService(intent);
    }

    /**
     * The UTF-8 text of an asset, or "" when it cannot be read.
     */
    public static String readFromAssets(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A multipart file part under the given field name holding the content behind the uri, with
     * its display name and type; null when it cannot be read.
     */
    public static MultipartBody.Part prepareFilePart(Context context, Uri uri, String partName) {
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        String type = context.getContentResolver().getType(uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), out.toByteArray());
            return MultipartBody.Part.createFormData(partName, name != null ? name : "attachment", body);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
