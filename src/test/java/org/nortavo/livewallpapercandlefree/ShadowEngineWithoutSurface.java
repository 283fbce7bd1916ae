package org.nortavo.livewallpapercandlefree;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the window manager's part of attaching a wallpaper engine: the engine gets no
 * window and no surface. Under Robolectric a surface would reach the engine's GLSurfaceView, whose
 * GL thread would then call EGL, which does not exist here and stays broken for the whole JVM.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowEngineWithoutSurface {

	@Implementation
	protected void updateSurface(boolean forceRelayout, boolean forceReport, boolean redrawNeeded) {
	}
}
