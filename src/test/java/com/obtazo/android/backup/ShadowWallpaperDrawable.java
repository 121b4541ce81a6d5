package com.obtazo.android.backup;

import android.app.WallpaperManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Test fixture: Robolectric's wallpaper service keeps the bitmap set, but getDrawable() doesn't
 * hand it back as a device does.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperDrawable extends ShadowWallpaperManager {
    @Implementation
    protected Drawable getDrawable() {
        return new BitmapDrawable(getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
