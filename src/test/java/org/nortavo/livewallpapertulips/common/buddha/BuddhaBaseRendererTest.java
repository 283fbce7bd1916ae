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
import org.robolectric.util.ReflectionHelpers;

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

		// It turns on its own, speed degrees per 350 ms, from the next frame on. Frames run on the
		// wall clock, so a stall of the machine only lengthens them: the bounds allow 175 ms.
		buddha.setSpeed(2);
		frame(buddha, 350);
		float yaw = yaw(buddha);
		frame(buddha, 3500);
		float turn = yaw(buddha) - yaw;
		assertTrue("turn " + turn, turn > 19.99f && turn < 21);

		// A swipe gives ten times the speed in its direction, which keeps 1 - ms/600 of itself each
		// frame and dies down to the auto speed.
		buddha.changeSpeed(5);
		assertEquals(20f, ReflectionHelpers.<Float>getField(buddha, "rotationImpulse"), 0);
		frame(buddha, 350);
		float impulse = ReflectionHelpers.getField(buddha, "rotationImpulse");
		assertTrue("impulse " + impulse, impulse <= 20 * (1 - 350 / 600f) && impulse > 20 * (1 - 525 / 600f));
		frame(buddha, 350);
		frame(buddha, 350);
		yaw = yaw(buddha);
		frame(buddha, 3500);
		turn = yaw(buddha) - yaw;
		assertTrue("turn " + turn, turn > 19.99f && turn < 21);

		// A colour mode is built into the shaders on the next surface.
		buddha.setColorMode(ColorMode.Crosshatch);
		buddha.onSurfaceCreated(null, null);
		assertTrue(fragmentCode(buddha.shaderDiffuse).contains("crosshatch(luminance(gl_FragColor)"));
	}
}
