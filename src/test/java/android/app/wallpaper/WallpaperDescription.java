package android.app.wallpaper;

/**
 * Test stand-in: Robolectric 4.18.1's WallpaperManager shadow names this class, which the SDK 35
 * android-all jar lacks. Nothing uses it; it only has to be loadable.
 */
public final class WallpaperDescription {
	private WallpaperDescription() {
	}
}
