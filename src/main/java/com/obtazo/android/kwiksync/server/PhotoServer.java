/*
 * Serves the photo side of the PC's commands on top of MediaServer: the images table, thumbnails
 * decoded from the file itself, and PhotoDetailInfo records that join the media store row with
 * tags read from the file's EXIF data.
 */
package com.obtazo.android.kwiksync.server;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.android.kwiksync.entity.PhotoDetailInfo;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's photos; their details add size in pixels, place and camera settings (EXIF).
 */
public class PhotoServer extends MediaServer {

    @Override
    Uri getContentUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    Bitmap createThumbnail(Context ctx, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the picture's size, without allocating pixels, so the sample
        // factor can be picked before the real decode.
        BitmapFactory.decodeFile(path, options);
        // Example: 4000 by 3000 gives 4000 / 256 = 15, so the picture decodes far smaller; a
        // picture under 512 on its long side, or a file that cannot be read (size -1), gives
        // factor 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMBNAIL_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The decoded picture is cropped from its centre and scaled to a 256 by 256 square.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    public List<PhotoDetailInfo> getPhotoDetailInfoByPath(Context ctx, JSONArray paths) {
        List<PhotoDetailInfo> list = new ArrayList<PhotoDetailInfo>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT};
        for (int i = 0; i < paths.length(); i++) {
            String path = paths.optString(i, "");
            Cursor c = queryByPath(ctx, columns, path);
            if (c == null) {
                continue;
            }
            try {
                // The continue still runs the finally block, so the cursor is closed for paths not
                // in the media store; such paths add nothing to the list.
                if (!c.moveToFirst()) {
                    continue;
                }
                PhotoDetailInfo info = new PhotoDetailInfo(c.getLong(0), c.getString(1), c.getLong(2), c.getString(3),
                        c.getString(4), c.getString(5));
                info.setWidth(c.getInt(6));
                info.setHeight(c.getInt(7));
                // A file whose EXIF cannot be read still goes in the list, with its place and
                // camera fields left unset.
                try {
                    ExifInterface exif = new ExifInterface(path);
                    info.setLatitude(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                    info.setLongitude(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
                    info.setCameraInfo(exif.getAttribute(ExifInterface.TAG_MODEL));
                    info.setExposureTime(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                    info.setFStop(exif.getAttribute(ExifInterface.TAG_F_NUMBER));
                    info.setIOSSensitivity(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
                } catch (IOException e) {
                    // no EXIF: the fields stay empty
                }
                list.add(info);
            } finally {
                c.close();
            }
        }
        return list;
    }
}
