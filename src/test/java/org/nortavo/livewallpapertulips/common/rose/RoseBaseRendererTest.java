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

		// Auto-rotation turns it speed degrees per 350 ms, from the next frame on.
		rose.setSpeed(3);
		frame(rose, 350);
		float yaw = yaw(rose);
		frame(rose, 350);
		assertEquals(yaw + 3, yaw(rose), 0.2f);

		// A swipe pushes it the other way, capped at 30, and the push dies down to the auto speed
		// in the swipe's direction.
		rose.changeSpeed(-10);
		long[] ms = { 35, 350, 350, 350, 350 };
		float[] turns = { -3, -12.5f, -5.21f, -3, -3 };
		for (int i = 0; i < ms.length; i++) {
			yaw = yaw(rose);
			frame(rose, ms[i]);
			assertEquals(turns[i], yaw(rose) - yaw, 0.5f);
		}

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
