/*
 * Starts the daydream service by hand, in the order the system drives it, and then checks the view
 * it shows and its fullscreen and interactive flags against the saved option. It also checks that
 * the dream's battery receiver goes away when its surface does.
 */
package org.nortavo.livewallpapercandlefree;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The daydream, given an activity's window as the system gives it its own.
 */
@RunWith(RobolectricTestRunner.class)
public class DreamTest {

	/**
	 * A plain activity lends its window, and then onWindowCreated, onAttachedToWindow and
	 * onDreamingStarted run in that order, as the dream's lifecycle calls them.
	 */
	private static WallpaperDreamService startDream() {
		WallpaperDreamService dream = Robolectric.setupService(WallpaperDreamService.class);
		Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
		ReflectionHelpers.callInstanceMethod(dream, "onWindowCreated", ClassParameter.from(Window.class, window));
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		return dream;
	}

	/**
	 * The first child of the window's content frame is the view the dream installed; the cast
	 * fails the test if it is anything else.
	 */
	private static WallpaperGLSurfaceView content(WallpaperDreamService dream) {
		return (WallpaperGLSurfaceView) ((ViewGroup) dream.getWindow().findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void dreamShowsTheCandleInteractiveOnlyWhenEnabled() {
		WallpaperDreamService dream = startDream();
		assertTrue(content(dream).getRenderer() instanceof CandleRendererFree);
		assertTrue(dream.isFullscreen());
		assertFalse(dream.isInteractive());
		// Stops the first dream before the preference is changed and a second dream is started.
		dream.onDreamingStopped();

		// commit writes at once, so the dream started next reads interactive as true.
		RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(Prefs.OPT_INTERACTIVE, true).commit();
		assertTrue(startDream().isInteractive());
	}

	@Test
	public void dreamViewUnregistersItsBatteryReceiverWhenItsSurfaceGoes() {
		WallpaperGLSurfaceView view = content(startDream());
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Starting the dream registered a receiver for battery changes.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));

		// Only surfaceDestroyed: the view's GL thread never had a surface, so no EGL call is made.
		view.surfaceDestroyed(view.getHolder());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(battery));
		// The surface may go again, as when it was recreated during the dream.
		view.surfaceDestroyed(view.getHolder());
	}
}
