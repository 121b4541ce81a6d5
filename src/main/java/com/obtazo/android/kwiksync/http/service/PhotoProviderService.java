/*
 * Answers an HTTP request with every image in the external media store, wrapped in a success
 * response with code 0 and message OK. mediaFiles reads each cursor row into locals, builds a
 * PhotoInfo from them, and accumulates a count and byte total that are stored on the result once
 * the cursor is exhausted.
 */
package com.obtazo.android.kwiksync.http.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import com.obtazo.android.kwiksync.entity.DeviceMediaInfo;
import com.obtazo.android.kwiksync.entity.PhotoInfo;
import com.obtazo.android.kwiksync.http.HttpResponse;
import com.obtazo.android.kwiksync.http.RequestHandler;
import com.obtazo.common.BaseApplication;

import fi.iki.elonen.NanoHTTPD;

public class PhotoProviderService implements RequestHandler {
    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        return HttpResponse.createResponse(0, "OK",
                mediaFiles());
    }

    private DeviceMediaInfo<PhotoInfo> mediaFiles() {
        DeviceMediaInfo<PhotoInfo> result = new DeviceMediaInfo<PhotoInfo>();
        ContentResolver cr = BaseApplication.getInstance().getContentResolver();
        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // A null cursor yields an empty result with count and size never set.
        if (cursor == null) {
            return result;
        }
        int count = 0;
        long size = 0;
        try {
            while (cursor.moveToNext()) {
                // All columns are read into locals before the PhotoInfo is built, so a row that
                // fails mid-read adds nothing and the outer catch ends the loop.
                String location = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATA));
                long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
                long modifiedTime = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
                long createdTime = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
                long dateTaken = cursor.getLong(cursor.getColumnIndex(Media.DATE_TAKEN));
                int width = cursor.getInt(cursor.getColumnIndex(Media.WIDTH));
                int height = cursor.getInt(cursor.getColumnIndex(Media.HEIGHT));
                int orientation = cursor.getInt(cursor.getColumnIndex(Media.ORIENTATION));
                PhotoInfo mediaFile = new PhotoInfo();
                mediaFile.setLocation(location);
                mediaFile.setSize(fileSize);
                mediaFile.setModifiedTime(modifiedTime);
                mediaFile.setCreatedTime(createdTime);
                mediaFile.setDateTaken(dateTaken);
                mediaFile.setWidth(width);
                mediaFile.setHeight(height);
                mediaFile.setOrientation(orientation);
                // Count and size advance per added row, e.g. images of 1,000 and 2,500 bytes give
                // count 2 and size 3,500.
                count++;
                result.getContent().add(mediaFile);
                size += fileSize;
            }
            // Set only after the loop finishes; any exception skips both, leaving just the rows
            // added so far.
            result.setCount(count);
            result.setSize(size);
        } catch (Exception e) {
            // partial content is returned without count and size
        } finally {
            // Runs on both normal and exceptional exit, so an opened cursor is always closed.
            cursor.close();
        }
        return result;
    }

}
