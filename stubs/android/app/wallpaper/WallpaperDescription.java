// Stand-in for a class of Android 16 that the host lacks: Robolectric 4.18.1's ShadowWallpaperManager
// names it in its methods, so WallpaperManager can't even load on SDK 35 without it. Nothing uses it.
package android.app.wallpaper;

/**
 * Empty, unlike Android's class, which has members.
 */
public final class WallpaperDescription {
}
