/*
 * Copies the current system wallpaper out as a PNG and sets a new one from a stream. Both
 * directions try WallpaperManagerSupport first and switch to the older Context wallpaper calls
 * only when that class fails with a VerifyError. getWallpaper stages the image in a cache file and
 * returns a stream over it, and setWallpaper simply forwards to readWallpaperFromStream.
 */
package com.obtazo.android.backup.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.obtazo.android.backup.exception.BackupException;
import com.obtazo.android.backup.exception.BackupIOException;
import com.obtazo.android.backup.exception.BackupInternalError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class that wraps the WallpaperManagerSupport calls and errors.
 */
public class WallpaperSupport {

    /**
     * Writes the wallpaper into system_wallpaper.png in the cache directory, then opens a
     * FileInputStream on that file, which the caller must close. Each call overwrites the same
     * file.
     */
    public static InputStream getWallpaper(Context ctx) throws IOException {
        InputStream is = null;
        
        FileOutputStream fout = null;
        try {
            File tmp = ctx.getCacheDir();
            File tmpPhoto = new File(tmp, "system_wallpaper.png");
            fout = new FileOutputStream(tmpPhoto);

            writeWallpaperToStream(ctx, fout);

            fout.flush();
            fout.close();

            if (tmpPhoto.length() >= 0) {
                is = new FileInputStream(tmpPhoto);
            }
        }catch(Exception ex){
            // Any failure, including a BackupException from the write, is rethrown as an
            // IOException carrying only the message, so the original cause is dropped.
            throw new IOException(ex.getLocalizedMessage());
        } finally {
            // Closes the file again if the write threw before the explicit close; closing an
            // already closed FileOutputStream has no effect.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ignored) {
                }
            }
        }
        return is;
    }

    public static void writeWallpaperToStream(Context context, OutputStream output) throws BackupException {
        
        try {
            // Try to write the wallpaper using the wallpaper manager and if it fails
            // try with the old API
            WallpaperManagerSupport.writeWallpaperToStream(context, output);
        }catch(VerifyError er){
            // Reached only on VerifyError; other BackupExceptions from WallpaperManagerSupport
            // propagate unchanged to the caller.
            try {
                BitmapDrawable originalWallpaper = (BitmapDrawable)context.getWallpaper();
                Bitmap originalBitmap = originalWallpaper.getBitmap();
                originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                output.flush();
            } catch (Exception ex) {
                throw new BackupInternalError(ex);
            }
        }            
    }

    /**
     * Sets the wallpaper from the specified stream.
     * @param context
     * @param stream Stream providing the wallpaper image.
     */
    public static void setWallpaper(Context context, InputStream stream) throws BackupException {
        readWallpaperFromStream(context, stream);
    }
    
    public static void readWallpaperFromStream(Context context, InputStream stream) throws BackupException {

        try {
            WallpaperManagerSupport.readWallpaperFromStream(context, stream);
        }catch(VerifyError er){
            try {
                // Older API used when WallpaperManagerSupport cannot be loaded; its IOException is
                // wrapped the same way as on the main path.
                context.setWallpaper(stream);
            } catch (IOException e) {
                throw new BackupIOException(e);
            }
        }    
        
    }        

}
