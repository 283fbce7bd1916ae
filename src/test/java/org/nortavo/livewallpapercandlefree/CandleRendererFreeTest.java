package org.nortavo.livewallpapercandlefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.objLoader.TDModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The candle renderer's rules, driven through its GL callbacks as the wallpaper drives it, on the
 * app's own assets.
 */
@RunWith(RobolectricTestRunner.class)
public class CandleRendererFreeTest {

	/**
	 * The renderer on a clock the test moves by 50 ms a frame; it records the y scale of the last
	 * model placed in a frame, the candle (the flame after it is a sprite).
	 */
	static class Clocked extends CandleRendererFree {
		long now;
		float candleHeight;

		Clocked(IWallpaper wallpaper) {
			super(wallpaper.getContext(), wallpaper);
		}

		@Override
		protected long getSystemTime() {
			return now;
		}

		@Override
		public void calculateMVPMatrix(float x, float y, float z, float ax, float ay, float az, float sx, float sy, float sz) {
			candleHeight = sy;
			super.calculateMVPMatrix(x, y, z, ax, ay, az, sx, sy, sz);
		}

		void frames(int count) {
			for (int i = 0; i < count; i++) {
				now += 50;
				onDrawFrame(null);
			}
		}

		/** Yaw the next frame adds. */
		float step() {
			float before = angleYaw;
			frames(1);
			return angleYaw - before;
		}

		float focalY() {
			return mProjMatrix[5];
		}
	}

	private Clocked renderer;

	@Before
	public void setUp() {
		final Context context = RuntimeEnvironment.getApplication();
		renderer = new Clocked(new IWallpaper() {
			public Context getContext() { return context; }
			public int getSurfaceWidth() { return 0; }
			public int getSurfaceHeight() { return 0; }
			public TDModel getModelTest() { return null; }
		});
		renderer.setWoodTexture("wood2.pkm");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);
	}

	@Test
	public void drawsInPortraitAndLandscapeWithModelsFromAssets() {
		renderer.frames(3);
		float portrait = renderer.focalY();
		renderer.onSurfaceChanged(null, 1920, 1080);
		renderer.frames(3);
		// The wider field of view of portrait gives a smaller focal length.
		assertTrue(portrait < renderer.focalY());

		// The models as models/*.bin hold them, in little-endian floats: 30 table vertices of 7 floats
		// (two UV sets), 54 candle and 6 flame vertices of 5; at the second vertex the table's z is
		// 1.5, the candle's x 0.125 and the flame's x 0.25.
		String[] names = { "fmTable", "fmCandle", "fmFlame" };
		int[] vertices = { 30, 54, 6 };
		int[] at = { 9, 5, 5 };
		float[] values = { 1.5f, 0.125f, 0.25f };
		for (int i = 0; i < names.length; i++) {
			FullModel fm = ReflectionHelpers.getField(renderer, names[i]);
			assertEquals(names[i], vertices[i], fm.numIndeces);
			assertEquals(names[i], values[i], fm.model.getBuffer().get(at[i]), 0);
		}
		// The shadow runs through shadow1, 2, 3 and back to 1 in the 1.5 s flicker: after 300 ms it is
		// 0.6 of the way from shadow1's first x, -0.6, to shadow2's, -0.68.
		FullModel candle = ReflectionHelpers.getField(renderer, "fmCandle");
		assertEquals(-0.648f, candle.shadow.getBuffer().get(0), 1e-5f);
	}

	@Test
	public void batteryLevelSetsCandleHeightWithFlameOnTop() {
		float full = 0, previous = Float.MAX_VALUE;
		for (float level : new float[] { 1f, 0.5f, 0.1f }) {
			renderer.setBatteryLevel(level);
			renderer.frames(1);
			float height = renderer.candleHeight;
			// The flame is placed last, so the model matrix holds its position: just above the wax.
			float flameBase = renderer.getModelMatrix()[13];
			assertTrue(level + ": " + height, height < previous);
			assertTrue(level + ": " + flameBase, flameBase > height && flameBase < height + 0.2f);
			if (level == 1f) full = height;
			previous = height;
		}
		assertEquals(full * 0.1f, previous, 1e-5f);

		renderer.setBatteryLevel(1.7f);
		renderer.frames(1);
		assertEquals(full, renderer.candleHeight, 0f);
		renderer.setBatteryLevel(-0.2f);
		renderer.frames(1);
		assertEquals(0f, renderer.candleHeight, 0f);
	}

	@Test
	public void autoRotateTurnsFasterAtHigherSpeed() {
		renderer.setSpeed(2);
		renderer.frames(1);
		float slow = renderer.step();
		renderer.setSpeed(8);
		renderer.frames(1);
		float fast = renderer.step();
		assertTrue(slow > 0);
		assertEquals(4 * slow, fast, 1e-4f);
	}

	@Test
	public void swipesPushOppositeWaysAndDecayToTheAutoRate() {
		renderer.frames(1);
		float steady = renderer.step();

		renderer.changeSpeed(120);
		float first = renderer.step();
		float second = renderer.step();
		assertTrue(first > second && second > steady);
		renderer.frames(100);
		assertEquals(steady, renderer.step(), 1e-4f);

		renderer.changeSpeed(-120);
		assertTrue(renderer.step() < 0);
	}

	@Test
	public void autoRotateOffHoldsStillButForSwipes() {
		renderer.setAutoRotate(false);
		renderer.frames(1);
		assertEquals(0f, renderer.step(), 0f);

		renderer.changeSpeed(-120);
		assertTrue(renderer.step() < 0);
		renderer.frames(100);
		assertEquals(0f, renderer.step(), 0f);
	}
}
