/*
 * Serves the video side of the PC's commands on top of MediaServer: the video table, a frame
 * grabbed by the platform as the thumbnail, and VideoDetailInfo records built from one media store
 * row per requested path.
 */
package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.android.kwiksync.entity.VideoDetailInfo;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's videos; their details add size in pixels, duration and resolution.
 */
public class VideoServer extends MediaServer {

    @Override
    Uri getContentUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    Bitmap createThumbnail(Context ctx, String path) {
        // MINI_KIND asks the platform for its mid-sized frame; this may be null, and
        // getThumbnailByFilePath then returns null.
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
    }

    public List<VideoDetailInfo> getVideoDetailInfoByPath(Context ctx, JSONArray paths) {
        List<VideoDetailInfo> list = new ArrayList<VideoDetailInfo>();
        String[] columns = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.RESOLUTION};
        for (int i = 0; i < paths.length(); i++) {
            Cursor c = queryByPath(ctx, columns, paths.optString(i, ""));
            if (c == null) {
                continue;
            }
            try {
                // Only the first matching row is used; a path with no row is skipped, so the
                // result can be shorter than the request.
                if (c.moveToFirst()) {
                    // Arguments follow the column array: 6 and 7 are width and height, 8 the
                    // duration, 9 the resolution.
                    list.add(new VideoDetailInfo(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                            c.getString(4), c.getString(5), c.getInt(6), c.getInt(7), c.getLong(8), c.getString(9)));
                }
            } finally {
                c.close();
            }
        }
        return list;
    }
}
