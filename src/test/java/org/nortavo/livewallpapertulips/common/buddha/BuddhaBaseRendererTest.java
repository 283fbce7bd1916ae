package org.nortavo.livewallpapertulips.common.buddha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.fragmentCode;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.frame;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.start;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.yaw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.PlaceholderAssets;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuddhaBaseRendererTest {

	@Test
	public void theCameraCirclesAtItsSpeedAndASwipeSpeedsItUpForAWhile() throws Exception {
		IWallpaper wallpaper = new PlaceholderAssets()
				.models("models/sky", "models/table", "models/shafts", "models/buddha", "models/particles_20",
						"models/vignette-round-vntao", "models/smoke100")
				.textures("textures/table/table_lm_buddha.pkm", "textures/buddha/buddha_lm.pkm", "textures/dust.pkm",
						"textures/spheres/sphere_.png")
				.wallpaper();
		BuddhaBaseRenderer buddha = new BuddhaBaseRenderer(wallpaper.getContext(), wallpaper);
		start(buddha);
		assertEquals(1, buddha.fmBuddha.getNumIndeces());

		// It turns on its own, speed degrees per 350 ms, from the next frame on.
		buddha.setSpeed(2);
		frame(buddha, 350);
		float yaw = yaw(buddha);
		frame(buddha, 350);
		assertEquals(yaw + 2, yaw(buddha), 0.2f);

		// A swipe gives ten times the speed in its direction, which dies down to the auto speed.
		buddha.changeSpeed(5);
		for (float turn : new float[] { 8.33f, 3.47f, 2, 2 }) {
			yaw = yaw(buddha);
			frame(buddha, 350);
			assertEquals(turn, yaw(buddha) - yaw, 0.2f);
		}

		// A colour mode is built into the shaders on the next surface.
		buddha.setColorMode(ColorMode.Crosshatch);
		buddha.onSurfaceCreated(null, null);
		assertTrue(fragmentCode(buddha.shaderDiffuse).contains("crosshatch(luminance(gl_FragColor)"));
	}
}
