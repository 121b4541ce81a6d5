package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.android.kwiksync.entity.AudioDetailInfo;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's music; the details add duration, title, artist, album, genre and year, and the
 * thumbnail is the cover embedded in the file.
 */
public class AudioServer extends MediaServer {

    @Override
    Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    Bitmap createThumbnail(Context ctx, String path) {
        byte[] cover = metadata(path, -1);
        return cover == null ? null : BitmapFactory.decodeByteArray(cover, 0, cover.length);
    }

    public List<AudioDetailInfo> getAudioDetailInfoByPath(Context ctx, JSONArray paths) {
        List<AudioDetailInfo> list = new ArrayList<AudioDetailInfo>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR};
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.optString(i, "");
            Cursor c = queryByPath(ctx, columns, path);
            if (c == null) {
                continue;
            }
            try {
                if (c.moveToFirst()) {
                    byte[] genre = metadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    list.add(new AudioDetailInfo(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                            c.getString(4), c.getString(5), c.getLong(6), c.getString(7), c.getString(8),
                            c.getString(9), genre == null ? null : new String(genre), c.getString(10)));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * A text field of the file's tags (as bytes), or its embedded picture for key -1; null if none.
     */
    private static byte[] metadata(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            if (key == -1) {
                return retriever.getEmbeddedPicture();
            }
            String value = retriever.extractMetadata(key);
            return value == null ? null : value.getBytes();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
