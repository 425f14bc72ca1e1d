package android.app.wallpaper;

/**
 * Host fix, not app code: Robolectric 4.18.1's ShadowWallpaperManager refers to this class, which
 * android-all for SDK 35 lacks, so any use of WallpaperManager under the host fails without it.
 */
public final class WallpaperDescription {
}
