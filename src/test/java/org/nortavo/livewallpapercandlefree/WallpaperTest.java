/*
 * Binds the Wallpaper service through its IWallpaperService binder, attaches one engine at 1080 by
 * 1920, and pulls out the engine and its renderer by reflection. Each test checks how saved
 * settings, the battery level, launcher offsets, swipes and later preference changes reach the
 * renderer; After detaches the engine.
 */
package org.nortavo.livewallpapercandlefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.IBinder;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.util.ArrayMap;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The live wallpaper service attached as the wallpaper manager attaches it, with a saved
 * auto-rotate off and speed 8. The engine gets no surface (see ShadowEngineWithoutSurface).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEngineWithoutSurface.class)
public class WallpaperTest {

	private Application app;
	private IWallpaperService binder;
	private IBinder windowToken = new Binder();
	private Wallpaper.CandleEngine engine;
	private CandleRendererFree renderer;

	@Before
	public void attachEngine() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The settings and a sticky battery broadcast of 45 out of 100 are in place before attach,
		// so the engine reads them when it is built and its battery receiver gets the level at
		// once.
		app.getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(Prefs.OPT_AUTOROTATE, false).putString(Prefs.OPT_SPEED, "8").commit();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));

		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		binder = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		binder.attach(new IWallpaperConnection.Default(), windowToken, WindowManager.LayoutParams.TYPE_WALLPAPER,
				false, 1080, 1920, new Rect(), Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		// Attach is handled through the main looper, so idling it runs that work and the engine
		// exists before the fields below are read.
		ShadowLooper.idleMainLooper();
		// The service's only active engine sits in the mEngine field of a wrapper, and the
		// renderer is held in the engine's renderer field.
		Object wrapper = ((ArrayMap<?, ?>) ReflectionHelpers.getField(service, "mActiveEngines")).valueAt(0);
		engine = ReflectionHelpers.getField(wrapper, "mEngine");
		renderer = ReflectionHelpers.getField(engine, "renderer");
	}

	@After
	public void detachEngine() throws Exception {
		binder.detach(windowToken);
		ShadowLooper.idleMainLooper();
	}

	private <T> T rendererField(String name) {
		return ReflectionHelpers.getField(renderer, name);
	}

	@Test
	public void engineBuildsTheCandleWithSavedSettingsAndBattery() throws Exception {
		assertFalse(this.<Boolean>rendererField("bAutoRotate"));
		// The saved speed of 8 divided by 4 gives an auto-rotation speed of 2.
		assertEquals(8 / 4f, this.<Float>rendererField("autoRotationSpeed"), 0);
		float fullHeight = ReflectionHelpers.getStaticField(CandleRendererFree.class, "CANDLE_HEIGHT");
		// A level of 45 on a scale of 100 sets the candle to 0.45 of its full height.
		assertEquals(0.45f * fullHeight, this.<Float>rendererField("candleHeight"), 1e-6f);

		// The launcher's y offset tilts the view: 0.75, a quarter above the middle, adds half of the
		// 10 degree range to the 25 degree rest pitch.
		engine.onOffsetsChanged(0.25f, 0.75f, 0.25f, 0.25f, 0, 0);
		assertEquals(30f, this.<Float>rendererField("anglePitch"), 1e-5f);

		// The engine's battery receiver goes with it.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		assertTrue(shadowOf(app).hasReceiverForIntent(battery));
		detachEngine();
		assertFalse(shadowOf(app).hasReceiverForIntent(battery));
	}

	/**
	 * Both events carry an event time of 0, so only the real pause between them makes a swipe
	 * slow; dx and dy move the lift point away from (100, 100).
	 */
	private void swipe(float dx, float dy, long millis) {
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
	}

	@Test
	public void onlyFastHorizontalSwipesChangeTheSpeed() {
		// A swipe taking 701 ms and a mostly vertical one (20 across, 200 down) both leave the
		// impulse at 0.
		swipe(40, 60, 701);
		swipe(20, 200, 0);
		assertEquals(0f, this.<Float>rendererField("rotationImpulse"), 0);

		// An immediate swipe 40 to the left gives a negative impulse.
		swipe(-40, 60, 0);
		assertTrue(this.<Float>rendererField("rotationImpulse") < 0);
	}

	/** Runs on the engine's GL thread and holds it until released. */
	private CountDownLatch holdGlThread(CountDownLatch release) {
		// queueEvent runs the task on the engine's GL thread; the task signals ran when it starts
		// and then blocks that thread until release opens or 5 s pass, so later events wait behind
		// it.
		CountDownLatch ran = new CountDownLatch(1);
		ReflectionHelpers.callInstanceMethod(engine, "queueEvent", ClassParameter.from(Runnable.class, (Runnable) () -> {
			ran.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}));
		return ran;
	}

	@Test
	public void changedPreferencesReachTheRendererOnTheGlThread() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// Waits until the GL thread is held, so the preference change below is queued behind the
		// block and cannot reach the renderer yet.
		assertTrue(holdGlThread(release).await(5, TimeUnit.SECONDS));
		app.getSharedPreferences(Prefs.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putBoolean(Prefs.OPT_AUTOROTATE, true).putString(Prefs.OPT_SPEED, "2").commit();
		assertFalse(this.<Boolean>rendererField("bAutoRotate"));

		release.countDown();
		// A second task with an open latch runs after any event queued before it, so once it has
		// run the settings update has been applied: auto-rotate on and speed 2 / 4 = 0.5.
		assertTrue(holdGlThread(new CountDownLatch(0)).await(5, TimeUnit.SECONDS));
		assertTrue(this.<Boolean>rendererField("bAutoRotate"));
		assertEquals(2 / 4f, this.<Float>rendererField("autoRotationSpeed"), 0);
	}
}
