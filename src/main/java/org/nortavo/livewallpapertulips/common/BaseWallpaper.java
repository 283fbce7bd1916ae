package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.example.objLoader.TDModel;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Live wallpaper service that draws a BaseRenderer with a GLSurfaceView on each engine's surface.
 * The service itself is the renderers' IWallpaper.
 */
public abstract class BaseWallpaper extends WallpaperService implements IWallpaper {

	private int surfaceWidth;
	private int surfaceHeight;

	@Override
	public Context getContext() {
		return this;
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
	public TDModel getModelTest() {
		return null;
	}

	/**
	 * Engine that gets its renderer from the subclass and listens to the given preferences.
	 */
	public abstract class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		protected SharedPreferences mPreferences;
		protected BaseRenderer renderer;
		private EngineGLSurfaceView glSurfaceView;

		public WallpaperEngine(SharedPreferences preferences) {
			mPreferences = preferences;
			mPreferences.registerOnSharedPreferenceChangeListener(this);
		}

		protected abstract BaseRenderer getRenderer();

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Subclasses read swipes in onTouchEvent.
			setTouchEventsEnabled(true);

			renderer = getRenderer();
			glSurfaceView = new EngineGLSurfaceView(BaseWallpaper.this);
			glSurfaceView.setEGLContextFactory(new ContextFactory());
			glSurfaceView.setEGLConfigChooser(new ConfigChooser(8, 8, 8, 0, 16, 0, true));
			glSurfaceView.setRenderer(renderer);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			surfaceWidth = width;
			surfaceHeight = height;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			// The renderer is paused before the GL thread, as BaseWallpaperGLSurfaceView does.
			if (visible) {
				renderer.resume();
				glSurfaceView.onResume();
			} else {
				renderer.pause();
				glSurfaceView.onPause();
			}
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			renderer.setXOffset(xOffset);
		}

		@Override
		public void onDestroy() {
			mPreferences.unregisterOnSharedPreferenceChangeListener(this);
			glSurfaceView.onDestroy();
			super.onDestroy();
		}

		/** Runs r on the GL thread. */
		protected void queueEvent(Runnable r) {
			glSurfaceView.queueEvent(r);
		}

		/**
		 * GLSurfaceView on the engine's surface. Its constructor adds itself as a callback of
		 * getHolder(), so the engine's surface events reach it through the engine's holder.
		 */
		private class EngineGLSurfaceView extends GLSurfaceView {
			EngineGLSurfaceView(Context context) {
				super(context);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/** Stops the GL thread; the view is never attached to a window. */
			void onDestroy() {
				super.onDetachedFromWindow();
			}
		}
	}

	/**
	 * Asks for an OpenGL ES 3 context and falls back to ES 2 where the device has none.
	 */
	public static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

		@Override
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			int[] attribES3 = { EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE };
			EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribES3);
			if (context == null || context == EGL10.EGL_NO_CONTEXT) {
				int[] attribES2 = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
				context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribES2);
			}
			return context;
		}

		@Override
		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Picks an ES 2 renderable config with at least the given depth and stencil sizes, preferring
	 * one with exactly the given colour sizes. With multisampling it first tries 4 samples.
	 */
	public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private static final int EGL_OPENGL_ES2_BIT = 4;
		private static final int MSAA_SAMPLES = 4;

		protected int mRedSize;
		protected int mGreenSize;
		protected int mBlueSize;
		protected int mAlphaSize;
		protected int mDepthSize;
		protected int mStencilSize;
		protected boolean bMultisample;

		public ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, boolean multisample) {
			mRedSize = red;
			mGreenSize = green;
			mBlueSize = blue;
			mAlphaSize = alpha;
			mDepthSize = depth;
			mStencilSize = stencil;
			bMultisample = multisample;
		}

		@Override
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			EGLConfig config = null;
			if (bMultisample) {
				config = chooseConfig(egl, display, MSAA_SAMPLES);
			}
			if (config == null) {
				config = chooseConfig(egl, display, 0);
			}
			if (config == null) {
				throw new IllegalArgumentException("No EGL config matches");
			}
			return config;
		}

		private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int samples) {
			int[] attribs = {
					EGL10.EGL_RED_SIZE, mRedSize,
					EGL10.EGL_GREEN_SIZE, mGreenSize,
					EGL10.EGL_BLUE_SIZE, mBlueSize,
					EGL10.EGL_ALPHA_SIZE, mAlphaSize,
					EGL10.EGL_DEPTH_SIZE, mDepthSize,
					EGL10.EGL_STENCIL_SIZE, mStencilSize,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_SAMPLE_BUFFERS, samples > 0 ? 1 : 0,
					EGL10.EGL_SAMPLES, samples,
					EGL10.EGL_NONE };
			int[] numConfigs = new int[1];
			if (!egl.eglChooseConfig(display, attribs, null, 0, numConfigs) || numConfigs[0] <= 0) {
				return null;
			}
			EGLConfig[] configs = new EGLConfig[numConfigs[0]];
			egl.eglChooseConfig(display, attribs, configs, configs.length, numConfigs);

			// eglChooseConfig matches colour sizes as minimums and lists deeper ones first.
			for (EGLConfig config : configs) {
				if (getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
						&& getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
						&& getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
						&& getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize) {
					return config;
				}
			}
			return configs[0];
		}

		private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			int[] value = new int[1];
			return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
		}
	}
}
