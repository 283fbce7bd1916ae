package org.nortavo.livewallpapertulips.common.museum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.fragmentCode;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.frame;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.PlaceholderAssets;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MuseumRendererTest {

	@Test
	public void theCameraFliesItsPathsOneAfterAnother() throws Exception {
		PlaceholderAssets assets = new PlaceholderAssets()
				.models("models/flame-single", "models/particles_20")
				.textures("textures/flame.pkm", "textures/flame-alpha.pkm", "textures/dust.pkm", "textures/room.pkm");
		for (int i = 1; i <= 10; i++) {
			assets.models("models/room/" + i);
		}
		IWallpaper wallpaper = assets.wallpaper();
		MuseumRenderer museum = new MuseumRenderer(wallpaper.getContext(), wallpaper);
		start(museum);

		// Each path takes 10 s: after a quarter more the camera is a quarter further along it. Frames
		// run on the wall clock, so a stall of the machine only lengthens them: the bounds allow 200 ms.
		Presets.CameraPositionsPair path = camera(museum);
		RotatingTimer timer = ReflectionHelpers.getField(museum, "timerRandomCamera");
		float progress = timer.getTimer();
		frame(museum, 2500);
		float advance = timer.getTimer() - progress;
		assertTrue("advance " + advance, advance > 0.2499f && advance < 0.27f);
		assertOnPath(path, timer.getTimer(), ReflectionHelpers.getField(museum, "cameraPosition"));

		// At twice the speed setting a path takes twice as long.
		museum.setSpeed(2);
		progress = timer.getTimer();
		frame(museum, 5000);
		advance = timer.getTimer() - progress;
		assertTrue("advance " + advance, advance > 0.2499f && advance < 0.26f);

		// At the end of the path the camera goes on along another one.
		frame(museum, 12000);
		assertNotSame(path, camera(museum));
		assertOnPath(camera(museum), timer.getTimer(), ReflectionHelpers.getField(museum, "cameraPosition"));

		// A colour mode is built into the shaders on the next surface.
		museum.setColorMode(ColorMode.Sepia);
		museum.onSurfaceCreated(null, null);
		assertTrue(fragmentCode(museum.shaderDiffuseAlpha).contains("vec4(0.74, 0.55, 0.3, 1.0) * grayscale("));
	}

	private static Presets.CameraPositionsPair camera(MuseumRenderer museum) {
		return Presets.presets[0].cameras[ReflectionHelpers.<Integer>getField(museum, "currentRandomCamera")];
	}

	private static void assertOnPath(Presets.CameraPositionsPair path, float t, Point3D at) {
		Point3D start = path.start.position;
		Point3D end = path.end.position;
		assertEquals(start.x + t * (end.x - start.x), at.x, 0.01f);
		assertEquals(start.y + t * (end.y - start.y), at.y, 0.01f);
		assertEquals(start.z + t * (end.z - start.z), at.z, 0.01f);
	}
}
