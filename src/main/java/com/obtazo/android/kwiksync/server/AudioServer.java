/*
 * Serves the music side of the PC's commands: MediaServer supplies listing, counting, deleting and
 * thumbnail compression, and this class points it at the audio table, uses the embedded cover art
 * as the thumbnail and builds AudioDetailInfo records. Details come from two places: most fields
 * from the media store row, and the genre from the file's own tags, read with a
 * MediaMetadataRetriever that the private open and close helpers wrap.
 */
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
        byte[] cover = null;
        MediaMetadataRetriever retriever = open(path);
        if (retriever != null) {
            cover = retriever.getEmbeddedPicture();
            close(retriever);
        }
        // No embedded picture, or an unreadable file, gives null, and getThumbnailByFilePath then
        // returns null.
        return cover == null ? null : BitmapFactory.decodeByteArray(cover, 0, cover.length);
    }

    public List<AudioDetailInfo> getAudioDetailInfoByPath(Context ctx, JSONArray paths) {
        List<AudioDetailInfo> list = new ArrayList<AudioDetailInfo>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR};
        // Paths not found in the media store are skipped, so the list can be shorter than the
        // input and its positions need not match the input's.
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.optString(i, "");
            Cursor c = queryByPath(ctx, columns, path);
            if (c == null) {
                continue;
            }
            try {
                if (c.moveToFirst()) {
                    String genre = null;
                    MediaMetadataRetriever retriever = open(path);
                    if (retriever != null) {
                        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                        close(retriever);
                    }
                    // Cursor indexes follow the column array, 0 to 10; genre is slotted in between
                    // album (9) and year (10) because it is not one of the queried columns.
                    list.add(new AudioDetailInfo(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                            c.getString(4), c.getString(5), c.getLong(6), c.getString(7), c.getString(8),
                            c.getString(9), genre, c.getString(10)));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }

    /**
     * A reader of the file's tags, or null if the file cannot be read.
     */
    private static MediaMetadataRetriever open(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever;
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException for a path it cannot open; the retriever is
            // released before null is returned so it is not left allocated.
            close(retriever);
            return null;
        }
    }

    private static void close(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
