package org.nortavo.livewallpapertulips.common.museum;

import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.camera.CameraPosition;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionPair;

/**
 * Rooms of the museum scene. A room names its models (models/&lt;roomName&gt;/1 to /10) and its
 * texture (textures/&lt;roomName&gt;), and lists its camera paths, candle flames and dust patches.
 * Positions are scene units (the room models are drawn at x200, so one model unit is 200);
 * camera rotations are radians, with (0, 0, 0) looking along +Y and Z up.
 */
public class Presets {

	/** One camera path: MuseumRenderer moves the camera from start to end over its camera period. */
	public static class CameraPositionsPair extends CameraPositionPair {
	}

	public static class Preset {
		public String roomName;
		public CameraPositionsPair[] cameras;
		public Point3D[] flames;
		public Point3D[] dust;
	}

	public static Preset[] presets = { room() };

	private static Preset room() {
		Preset preset = new Preset();
		preset.roomName = "room";
		preset.cameras = new CameraPositionsPair[] {
				// along the near wall, looking into the room
				camera(-400, -800, 300, 0.1f, 0, 400, -800, 300, 0.1f, 0),
				// towards the candles, turning from left to right
				camera(-200, -300, 320, 0.15f, -0.5f, 200, 0, 300, 0.2f, 0.5f),
				// across the room from the right corner, turning back
				camera(700, -600, 350, 0.2f, -0.7f, 500, 200, 280, 0.1f, -1.0f) };
		preset.flames = new Point3D[] { new Point3D(-300, 500, 200), new Point3D(300, 500, 200) };
		preset.dust = new Point3D[] { new Point3D(0, 0, 300) };
		return preset;
	}

	/**
	 * A path from the start position and pitch (x) / turn about Z (y) to the end ones.
	 */
	private static CameraPositionsPair camera(float x1, float y1, float z1, float pitch1, float turn1,
			float x2, float y2, float z2, float pitch2, float turn2) {
		CameraPositionsPair pair = new CameraPositionsPair();
		pair.start = new CameraPosition(x1, y1, z1, pitch1, turn1);
		pair.end = new CameraPosition(x2, y2, z2, pitch2, turn2);
		return pair;
	}
}
