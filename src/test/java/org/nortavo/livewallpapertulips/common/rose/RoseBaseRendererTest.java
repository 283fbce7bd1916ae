package org.nortavo.livewallpapertulips.common.rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class RoseBaseRendererTest {

	@Test
	public void theRoseTurnsAtItsSpeedAndASwipePushesItForAWhile() throws Exception {
		IWallpaper wallpaper = new PlaceholderAssets()
				.models("models/sphere", "models/rose", "models/stem", "models/vignette-round-vntao", "models/particles_20")
				.textures("textures/petal-1.pkm", "textures/petal-1-alpha.pkm", "textures/leaves.pkm",
						"textures/leaves-alpha.pkm", "textures/dust.pkm", "textures/sphere-1.webp")
				.wallpaper();
		RoseBaseRenderer rose = new RoseBaseRenderer(wallpaper.getContext(), wallpaper);
		start(rose);
		assertEquals(1, rose.fmRose.getNumIndeces());

		// Auto-rotation turns it speed degrees per 350 ms, from the next frame on. Frames run on the
		// wall clock, so a stall of the machine only lengthens them: the bounds allow 175 ms.
		rose.setSpeed(3);
		frame(rose, 350);
		float yaw = yaw(rose);
		frame(rose, 3500);
		float turn = yaw(rose) - yaw;
		assertTrue("turn " + turn, turn > 29.99f && turn < 31.5f);

		// A swipe pushes it the other way, capped at 30, the push keeps 1 - ms/600 of itself each
		// frame, and dies down to the auto speed in the swipe's direction.
		rose.changeSpeed(-10);
		frame(rose, 35);
		assertEquals(-30f, ReflectionHelpers.<Float>getField(rose, "rotationImpulse"), 0);
		frame(rose, 350);
		float impulse = ReflectionHelpers.getField(rose, "rotationImpulse");
		assertTrue("impulse " + impulse, impulse >= -30 * (1 - 350 / 600f) && impulse < -30 * (1 - 525 / 600f));
		frame(rose, 350);
		frame(rose, 350);
		yaw = yaw(rose);
		frame(rose, 3500);
		turn = yaw(rose) - yaw;
		assertTrue("turn " + turn, turn < -29.99f && turn > -31.5f);

		// Without auto-rotation it comes to rest, and swipes no longer move it.
		rose.setAutoRotate(false);
		frame(rose, 350);
		yaw = yaw(rose);
		rose.changeSpeed(-10);
		frame(rose, 350);
		assertEquals(yaw, yaw(rose), 0);

		// A colour mode is built into the shaders on the next surface: isolated colour greys the
		// sky but keeps the rose in colour.
		rose.setColorMode(ColorMode.IsolatedColor);
		rose.onSurfaceCreated(null, null);
		assertTrue(fragmentCode(rose.shaderDiffuse).contains("gl_FragColor = grayscale("));
		assertFalse(fragmentCode(rose.shaderEAT).contains("gl_FragColor = grayscale("));
	}
}
