/*
 * Base GL view that any renderer type can subclass. The constructor installs the EGL context
 * factory and config chooser, asks the subclass for a renderer, sets VR mode, runs the subclass
 * settings hook and only then calls setRenderer; this order is required because GLSurfaceView does
 * not allow the EGL setup to change after setRenderer. It records the surface size for the
 * renderer and forwards pause and resume to the renderer.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import com.example.objLoader.TDModel;

public abstract class BaseWallpaperGLSurfaceView<RR extends BaseRenderer> extends GLSurfaceView implements IWallpaper {
	protected Context mContext;
	protected RR renderer;
	protected int surfaceWidth;
	protected int surfaceHeight;
	protected boolean bVRMode = false;
	protected SharedPreferences mPreferences;

	public BaseWallpaperGLSurfaceView(Context context) {
		this(context, false);
	}
	
	public BaseWallpaperGLSurfaceView(Context context, boolean isVR) {
		super(context);
		bVRMode = isVR;

		// getRendererInstance runs from here, during construction, before any subclass field
		// initializers have run.
		initBasicStuff(context);
		
		renderer.setVRMode(isVR);

		initSettings(isVR);

		setRenderer(renderer);

	}

	public SharedPreferences getPreferences() {
		return mPreferences;
	}

	abstract protected void initSettings(boolean isVR);

	protected SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);	
	}

	abstract protected RR getRendererInstance(Context context, IWallpaper wallpaper);

	public BaseRenderer getRenderer() {
		return renderer;
	}

	protected void initBasicStuff(Context context) {
		mContext = context;
		// The factory and config chooser must be set before setRenderer is called in the
		// constructor.
		setEGLContextFactory(new BaseWallpaper.ContextFactory());
		setEGLConfigChooser(new BaseWallpaper.ConfigChooser(8, 8, 8, 0, 16, 0, true));
		renderer = getRendererInstance(context, this);

		mPreferences = getPrefs(context);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);

		surfaceHeight = h;
		surfaceWidth = w;
	}

	@Override
	public int getSurfaceWidth() {
		return surfaceWidth;
	}

	@Override
	public int getSurfaceHeight() {
		return surfaceHeight;
	}

	@Override
	public void onPause() {
		// The renderer pauses before the GL thread does, and on resume it restarts before the GL
		// thread.
		renderer.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		if (bVRMode) {
			// Settings are reloaded on resume only in VR mode.
			initSettings(bVRMode);
		}
		renderer.resume();
		super.onResume();
	}

	@Override
	public TDModel getModelTest() {
		// No test model is provided; callers get null.
		return null;
	}
}
