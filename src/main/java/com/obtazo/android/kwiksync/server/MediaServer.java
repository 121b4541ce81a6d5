package com.obtazo.android.kwiksync.server;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.obtazo.android.kwiksync.entity.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media of one kind (photos, videos or music) as the media store lists it: the file
 * lists, counts and sizes, single files by path, thumbnails and deletion, for the PC's commands.
 */
public abstract class MediaServer {

    static final int THUMBNAIL_SIZE = 256;

    private static final String[] FILE_COLUMNS = {
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE};

    /**
     * @return the media store table of this kind
     */
    abstract Uri getContentUri();

    /**
     * @return the thumbnail picture of a file of this kind, or null
     */
    abstract Bitmap createThumbnail(Context ctx, String path);

    public List<FileInfo> getDeviceMediaFileInfo(Context ctx, Uri uri) {
        return query(ctx, uri, null, null);
    }

    public FileInfo getFileInfoByPath(Context ctx, String path) {
        List<FileInfo> list = query(ctx, getContentUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the number of files and their total size in bytes
     */
    public Pair<Long, Long> getNumberAndSize(Context ctx, Uri uri) {
        long number = 0;
        long size = 0;
        Cursor c = ctx.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    number++;
                    size += c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return new Pair<>(number, size);
    }

    /**
     * A JPEG thumbnail of the file, or null when none can be made.
     */
    public byte[] getThumbnailByFilePath(Context ctx, String path) {
        Bitmap bitmap = createThumbnail(ctx, path);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /**
     * Deletes the file and its media store entry.
     *
     * @return true when the file is gone
     */
    public boolean delete(Context ctx, String path) {
        ContentResolver resolver = ctx.getContentResolver();
        resolver.delete(getContentUri(), MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * The media store row of the file at this path, with the given columns.
     */
    Cursor queryByPath(Context ctx, String[] columns, String path) {
        return ctx.getContentResolver().query(getContentUri(), columns, MediaStore.MediaColumns.DATA + "=?",
                new String[]{path}, null);
    }

    private List<FileInfo> query(Context ctx, Uri uri, String selection, String[] args) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        Cursor c = ctx.getContentResolver().query(uri, FILE_COLUMNS, selection, args, null);
        if (c == null) {
            return list;
        }
        try {
            while (c.moveToNext()) {
                FileInfo info = new FileInfo();
                info.setId(c.getLong(0));
                info.setFileName(c.getString(1));
                info.setFilePath(c.getString(2));
                info.setSize(c.getLong(3));
                info.setMimeType(c.getString(4));
                list.add(info);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
