package com.obtazo.android.backup.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupInternalError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class that resolves class loading errors for the setWallpaper method.
 * If the class loading fails due to API differences, an error will be thrown. Thus
 * we isolate all the methods in an isolated class.
 */
public class WallpaperManagerSupport {

    public static void writeWallpaperToStream(Context context, OutputStream output) throws BackupException {
        try {
            WallpaperManager manager = WallpaperManager.getInstance(context);
            // Assumes the drawable is a BitmapDrawable. Any other type throws ClassCastException,
            // which is reported as BackupInternalError.
            BitmapDrawable originalWallpaper = (BitmapDrawable)manager.getDrawable();
            Bitmap originalBitmap = originalWallpaper.getBitmap();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
        }catch(IOException ioEx){
            throw new BackupIOException(ioEx);
        } catch (Exception ex) {
            throw new BackupInternalError(ex);
        }        
    }

    public static void readWallpaperFromStream(Context context, InputStream stream) throws BackupException {
        
        WallpaperManager manager = WallpaperManager.getInstance(context);
        
        try {
            manager.setStream(stream);
        } catch (IOException e) {
            throw new BackupIOException(e);
        }
    }
}
