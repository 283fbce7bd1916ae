package org.nortavo.livewallpapertulips.common;

import android.service.dreams.DreamService;

/**
 * Daydream that shows the subclass's wallpaper view full screen. The view runs only while
 * dreaming.
 */
public abstract class BaseWallpaperDreamService extends DreamService {

	private BaseWallpaperGLSurfaceView mView;

	protected abstract boolean getInteractive();

	protected abstract BaseWallpaperGLSurfaceView getView();

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		setInteractive(getInteractive());
		setFullscreen(true);
		mView = getView();
		setContentView(mView);
	}

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		mView.onResume();
	}

	@Override
	public void onDreamingStopped() {
		mView.onPause();
		super.onDreamingStopped();
	}
}
