/*
 * Saves and restores the device wallpaper as one length-prefixed byte field in the backup stream.
 * backup buffers the wallpaper in memory through WallpaperSupport and writes it with
 * writeBytesNoTag. restore reads that same field with readBytes and passes it to WallpaperSupport
 * as an input stream, so the two formats must stay paired. Stream IOExceptions become
 * BackupIOException, verify and prepareRestore do nothing, and restore returns null.
 */
package com.obtazo.android.backup.handler;

import android.content.Context;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.obtazo.android.backup.R;
import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.interfaces.BackupHandler;
import com.obtazo.android.backup.interfaces.ProgressHandler;
import com.obtazo.android.backup.util.WallpaperSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WallpaperHandler implements BackupHandler {

    private final Context mContext;

    public WallpaperHandler(Context context) {
        mContext = context;
    }

    @Override
    public String getLocalizedName() {
        return BackupHandler.Helper.getLocalizedName(this, mContext);
    }

    @Override
    public int getNameResId() {
        return R.string.libbackup_handler_wallpaper;
    }

    @Override
    public void backup(CodedOutputStream output, ProgressHandler ph) throws BackupException {
        ByteString wallpaperBytes = null;
        try {
            // The whole image is buffered first, because writeBytesNoTag takes a ByteString whose
            // length it writes before the data.
            ByteArrayOutputStream wallStream = new ByteArrayOutputStream();
            WallpaperSupport.writeWallpaperToStream(mContext, wallStream);
            wallpaperBytes = ByteString.copyFrom(wallStream.toByteArray());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            throw e;
        }

        try {
            // Writes a varint length and then the bytes, with no field tag. This is exactly the
            // layout readBytes in restore consumes.
            output.writeBytesNoTag(wallpaperBytes);
        } catch (IOException e) {
            e.printStackTrace();
            throw new BackupIOException(e);
        }
    }

    @Override
    public RestoreResult restore(CodedInputStream input, ProgressHandler ph) throws BackupException {
        ByteString wallpapperBytes = null;
        try {
            // Reads one length-prefixed field, mirroring backup. A truncated or malformed stream
            // raises IOException, which becomes BackupIOException.
            wallpapperBytes = input.readBytes();
        } catch (IOException e) {
            e.printStackTrace();
            throw new BackupIOException(e);
        }

        byte [] wallpapperData = wallpapperBytes.toByteArray();
        // WallpaperSupport reads the image from a stream, so the in-memory bytes are wrapped as
        // one.
        ByteArrayInputStream wallpapperStream = new ByteArrayInputStream(wallpapperData);

        WallpaperSupport.readWallpaperFromStream(mContext,wallpapperStream);

        return null;
    }

    @Override
    public void verify(CodedInputStream input, ProgressHandler ph) throws BackupException {
        // nothing to do here
    }

    @Override
    public void prepareRestore(ProgressHandler ph) throws BackupException {
        // nothing to do here
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isBackupSupported() throws BackupException {
        return true;
    }

    @Override
    public boolean isRestoreSupported() throws BackupException {
        return true;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    public final static String NAME = "Wallpaper";
}
