package android.app.wallpaper;

/**
 * Placeholder for a class of Android 16 that SDK 35 lacks: Robolectric 4.18.1's wallpaper
 * shadow names it in its signatures, and can't load on SDK 35 without it. Never used.
 */
public final class WallpaperDescription {
}
