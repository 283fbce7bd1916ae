/*
 * Daydream service that reads the interactive option from the package-named preferences and shows
 * the candle in a WallpaperGLSurfaceView.
 */
package org.nortavo.livewallpapercandlefree;

import org.nortavo.livewallpapertulips.common.BaseWallpaperDreamService;
import org.nortavo.livewallpapertulips.common.BaseWallpaperGLSurfaceView;

public class WallpaperDreamService extends BaseWallpaperDreamService {

    @Override
    protected boolean getInteractive() {
        // False by default, following Prefs.getInteractive.
        return Prefs.getInteractive(getSharedPreferences(getPackageName(), MODE_PRIVATE));
    }

    @Override
    protected BaseWallpaperGLSurfaceView getView() {
        return new WallpaperGLSurfaceView(this);
    }


}
