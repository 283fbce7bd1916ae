/*
 * Runs the mountains scene end to end on placeholder assets. The tests follow the camera flights
 * between preset paths, the near plane chosen per camera, the day/night switch of preset and sky
 * texture, and colour modes built into the shaders. Private state is read and private methods are
 * called through ReflectionHelpers. The helpers below measure how far the camera is from a path
 * and recover the near plane from the projection matrix.
 */
package org.nortavo.livewallpapertulips.common.mountains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.fragmentCode;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.frame;
import static org.nortavo.livewallpapertulips.common.PlaceholderAssets.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.PlaceholderAssets;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionPair;
import org.nortavo.livewallpapertulips.common.dynamictime.TimeOfDay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MountainsRendererTest {

	@Test
	public void theCameraFliesBetweenViewsAndTheTimeOfDaySwitches() throws Exception {
		// The box spans ±2710 in x and y and 0..1000 in z. Day and night textures are both packed
		// so that the later switch to night has files to load.
		IWallpaper wallpaper = new PlaceholderAssets()
				.models("models/sky", "models/cloud", "models/sun_flare", "animations/bird-anim-uv", "models/iceland")
				.floats("models/data/iceland-bb.bin", 2710, 2710, 1000, -2710, -2710, 0)
				.textures("textures/bird2.webp", "textures/sun_flare.pkm", "textures/smoke.pkm", "textures/diffuse.pkm",
						"textures/gradient-day.png", "textures/sky-day.pkm", "textures/lm-day.pkm",
						"textures/gradient-night.png", "textures/sky-night.pkm", "textures/lm-night.pkm")
				.wallpaper();
		MountainsRenderer mountains = new MountainsRenderer(wallpaper.getContext(), wallpaper);
		// Set before start, so the first surface already uses the day preset, presets[1].
		mountains.setTimeOfDay(TimeOfDay.Day);
		start(mountains);
		assertSame(Presets.presets[1], ReflectionHelpers.callInstanceMethod(mountains, "getPreset"));

		// The camera is on its path, with the far near plane for the high views 1, 6 and 7.
		int camera = ReflectionHelpers.getField(mountains, "currentRandomCamera");
		// The same reference is checked again after the next path starts, which holds only while
		// the renderer moves this Point3D in place.
		Point3D at = ReflectionHelpers.getField(mountains, "cameraPosition");
		// Sitting on the path means the detour through at is less than one unit.
		assertTrue(distanceToPath(SceneData.cameras[camera], at) < 1);
		assertNearPlane(mountains, camera);

		// A new speed ends the path within a hundredth of it; the camera then starts another one.
		mountains.setSpeed(2);
		// The sleep lets the rest of the shortened path pass on the wall clock, so the frame after
		// it starts a new path.
		Thread.sleep(600);
		frame(mountains, 30);
		int next = ReflectionHelpers.getField(mountains, "currentRandomCamera");
		assertNotEquals(camera, next);
		CameraPositionPair path = SceneData.cameras[next];
		// The new path starts at one of its two ends, so the camera only has to be near either
		// end.
		assertTrue(distance(path.start.position, at) < 1 || distance(path.end.position, at) < 1);
		assertNearPlane(mountains, next);

		// Night brings its own preset and textures.
		FullModel sky = ReflectionHelpers.getField(mountains, "fmSky");
		// The sky's texture id under day; night must bind a different one to the same model.
		int daySky = sky.getDiffuseID();
		mountains.setTimeOfDay(TimeOfDay.Night);
		// One frame is enough for the new time of day to take effect.
		frame(mountains, 30);
		assertSame(Presets.presets[0], ReflectionHelpers.callInstanceMethod(mountains, "getPreset"));
		assertNotEquals(daySky, sky.getDiffuseID());

		// A colour mode is built into the shaders on the next surface, in both lightmap variants.
		mountains.setColorMode(ColorMode.LowContrast);
		mountains.onSurfaceCreated(null, null);
		assertTrue(fragmentCode(mountains.shaderTerrainOpposite).contains("brightnessContrast(gl_FragColor, 0.0, 0.8)"));
		assertTrue(fragmentCode(mountains.shaderTerrain).contains("brightnessContrast(gl_FragColor, 0.0, 0.8)"));
	}

	/**
	 * For a perspective matrix in column-major order, m[10] = (f + n) / (n - f) and m[14] = 2fn /
	 * (n - f). This makes m[10] - 1 = 2f / (n - f) and m[14] / (m[10] - 1) = n, so a near plane of
	 * 25 reads as 25.
	 */
	private static void assertNearPlane(MountainsRenderer mountains, int camera) {
		float[] projection = ReflectionHelpers.getField(mountains, "mProjMatrix");
		boolean high = camera == 1 || camera == 6 || camera == 7;
		assertEquals(high ? 250 : 25, projection[14] / (projection[10] - 1), 0.1f);
	}

	/**
	 * This is the triangle-inequality slack, which is zero when at lies on the segment. For ends
	 * 10 apart and a point 1 off the middle, it is 2√26 - 10 ≈ 0.2.
	 */
	private static float distanceToPath(CameraPositionPair path, Point3D at) {
		return distance(path.start.position, at) + distance(at, path.end.position)
				- distance(path.start.position, path.end.position);
	}

	private static float distance(Point3D a, Point3D b) {
		return (float) Math.sqrt((a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y) + (a.z - b.z) * (a.z - b.z));
	}
}
