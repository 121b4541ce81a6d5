package android.app.wallpaper;

/**
 * Test class path only: Robolectric 4.18.1's wallpaper shadow names this API 36 class, which the
 * SDK 35 android-all jar lacks; without it WallpaperManager can't load in tests.
 */
public final class WallpaperDescription {
}
