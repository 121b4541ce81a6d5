/*
 * Gets and sets the wallpaper, first through WallpaperManagerSupport and, if that raises
 * VerifyError, through the Context wallpaper methods. getWallpaper writes the JPEG to a cache file
 * and returns a stream that reads it back.
 */
package com.obtazo.android.neroconnect.services.diverseservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WallpaperSupport{
	
	public static InputStream getWallpaper(Context context)throws IOException{
		InputStream result = null;
		try {
			File f = context.getCacheDir();
			// The same file name is reused, so each call overwrites the previous image. The caller
			// owns the returned stream and must close it.
			f = new File(f, "system_wallpaper.jpg");
			FileOutputStream out = new FileOutputStream(f);
			try {
				writeWallpaperToStream(context, out);
				out.flush();
			} finally {
				out.close();
			}
			if(f.length()>=0) result = new FileInputStream(f);
		} catch (Exception e) {
			// Any failure, including one from writing or opening the file, surfaces as an
			// IOException carrying only the message text.
			throw new IOException("Failed to get Wallpaper: " + e.getLocalizedMessage());
		}
		return result;
	}

	public static void writeWallpaperToStream(Context context, OutputStream out) throws IOException{
		try {
			WallpaperManagerSupport.writeWallpaperToStream(context, out);
			// Only a VerifyError leads to the fallback; an IOException or runtime error from the
			// first path propagates unchanged.
			return;
		}catch(VerifyError e){}
		// WallpaperManager not available: fall back to the Context wallpaper API
		try {
			BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getWallpaper();
			Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.flush();
		} catch (Exception e) {
			throw new IOException("Failed to get Wallpaper: " + e.getLocalizedMessage());
		}
	}

	public static void setWallpaper(Context context, InputStream in){
		try {
			readWallpaperFromStream(context, in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void readWallpaperFromStream(Context context, InputStream in) throws IOException{
		try {
			WallpaperManagerSupport.readWallpaperFromStream(context, in);
			return;
		} catch(VerifyError e){
			context.setWallpaper(in);
		}
	}
}
