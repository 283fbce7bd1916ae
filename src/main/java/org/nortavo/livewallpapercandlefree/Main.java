/*
 * Tells the shared main screen which wallpaper service and which TV settings screen to open.
 */
package org.nortavo.livewallpapercandlefree;

import org.nortavo.livewallpapertulips.common.MainActivity;

public class Main extends MainActivity {
	@Override
	protected Class<?> getWallpaperClass() {
		return Wallpaper.class;
	}

	@Override
	protected Class<?> getTvPreferencesClass() {
		return Prefs.class;
	}
}
