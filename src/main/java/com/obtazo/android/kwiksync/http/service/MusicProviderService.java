/*
 * Answers an HTTP request with every audio entry in the external media store, wrapped in a success
 * response with code 0 and message OK. mediaFiles queries the ContentResolver for all columns and
 * copies each row into a MusicInfo. It keeps a running count and byte total that are stored on the
 * result only if the whole cursor is read.
 */
package com.obtazo.android.kwiksync.http.service;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import com.obtazo.android.kwiksync.entity.DeviceMediaInfo;
import com.obtazo.android.kwiksync.entity.MusicInfo;
import com.obtazo.android.kwiksync.http.HttpResponse;
import com.obtazo.android.kwiksync.http.RequestHandler;
import com.obtazo.common.BaseApplication;

import fi.iki.elonen.NanoHTTPD;

public class MusicProviderService implements RequestHandler {
    @Override
    public NanoHTTPD.Response onRequest(NanoHTTPD.IHTTPSession session) {
        return HttpResponse.createResponse(0,"OK",mediaFiles());
    }

    private DeviceMediaInfo<MusicInfo> mediaFiles(){
        DeviceMediaInfo<MusicInfo> result=new DeviceMediaInfo<MusicInfo>();
        ContentResolver cr = BaseApplication.getInstance().getContentResolver();
        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        // With no cursor the result goes back empty, and count and size are never set.
        if (cursor == null) {
            return result;
        }
        int count=0;
        long size=0;
        try {
            while (cursor.moveToNext()) {
                MusicInfo mediaFile=new MusicInfo();
                // A row is added to the content only after every column is read, so a row that
                // throws leaves no half-filled entry. The return inside this catch still passes
                // through the outer finally, so the cursor is closed.
                try {
                    mediaFile.setLocation(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)));
                    long fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                    mediaFile.setSize(fileSize);
                    mediaFile.setModifiedTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)));
                    mediaFile.setCreatedTime(cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)));
                    mediaFile.setDuration(cursor.getInt(cursor.getColumnIndex(Media.DURATION)));
                    mediaFile.setAlbum(cursor.getString(cursor.getColumnIndex(Media.ALBUM)));
                    mediaFile.setArtist(cursor.getString(cursor.getColumnIndex(Media.ARTIST)));
                    mediaFile.setTitle(cursor.getString(cursor.getColumnIndex(Media.TITLE)));
                    mediaFile.setYear(cursor.getInt(cursor.getColumnIndex(Media.YEAR)));
                    mediaFile.setGenre(cursor.getString(cursor.getColumnIndex(Media.GENRE)));
                    mediaFile.setTrack(cursor.getInt(cursor.getColumnIndex(Media.TRACK)));
                    // Running totals, e.g. three rows of 100, 200 and 300 bytes give count 3 and
                    // size 600.
                    size+=fileSize;
                    count++;
                    result.getContent().add(mediaFile);
                } catch (Exception e) {
                    // partial content is returned without count and size
                    return result;
                }
            }
            // Reached only when every row was read without error.
            result.setCount(count);
            result.setSize(size);
        } catch (Exception e) {
            // partial content is returned without count and size
        } finally {
            cursor.close();
        }
        return result;
    }

}
