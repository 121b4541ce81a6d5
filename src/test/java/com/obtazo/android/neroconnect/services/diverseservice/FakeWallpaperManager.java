/*
 * Robolectric shadow for WallpaperManager that holds the wallpaper as one static bitmap. setStream
 * decodes the given stream into that bitmap, and getDrawable wraps it with the application's
 * resources. reset clears it between tests, so no wallpaper carries over from one test to the
 * next.
 */
package com.obtazo.android.neroconnect.services.diverseservice;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.io.InputStream;

/**
 * Test fixture: the device's wallpaper, kept as one bitmap. It stands in for Robolectric's own
 * wallpaper shadow, which needs a class that SDK 35 lacks.
 */
@Implements(WallpaperManager.class)
public class FakeWallpaperManager {
    /**
     * Static, so every shadowed manager shares it. It is null until setStream runs, and null again
     * after reset.
     */
    static Bitmap wallpaper;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        // Shadow.newInstanceOf builds the manager without running its constructor, so each call
        // gives a new manager backed by this shadow.
        return Shadow.newInstanceOf(WallpaperManager.class);
    }

    @Implementation
    protected void setStream(InputStream data) {
        // Replaces the stored bitmap. BitmapFactory.decodeStream returns null for a stream it
        // cannot decode, and that clears the wallpaper.
        wallpaper = BitmapFactory.decodeStream(data);
    }

    @Implementation
    protected Drawable getDrawable() {
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper);
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
