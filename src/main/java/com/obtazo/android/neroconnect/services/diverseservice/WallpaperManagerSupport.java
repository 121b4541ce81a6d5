/*
 * Reads and writes the wallpaper through WallpaperManager. The current wallpaper is encoded as
 * JPEG at quality 75 into a stream, and a new one is set from a stream.
 */
package com.obtazo.android.neroconnect.services.diverseservice;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WallpaperManagerSupport{
	
	public static void writeWallpaperToStream(Context context, OutputStream out) throws IOException{
		// The cast throws ClassCastException if the wallpaper drawable is not a BitmapDrawable.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)WallpaperManager.getInstance(context).getDrawable();
		Bitmap bitmap = bitmapDrawable.getBitmap();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
		out.flush();
	}
	
	public static void readWallpaperFromStream(Context context, InputStream in) throws IOException{
		WallpaperManager.getInstance(context).setStream(in);
	}
}
