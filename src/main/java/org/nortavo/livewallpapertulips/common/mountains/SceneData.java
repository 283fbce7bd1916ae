package org.nortavo.livewallpapertulips.common.mountains;

import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.camera.CameraPosition;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionPair;

/**
 * Camera paths and cloud positions of the mountains, in scene units: the terrain's centre tile
 * spans about -2710..2710 in X and Y with its peaks near Z 1000. Cameras 1, 6 and 7 are the high
 * views (MountainsRenderer gives them a farther near plane); rotations are radians, with
 * (0, 0, 0) looking along +Y and Z up.
 */
public class SceneData {

	public static CameraPositionPair[] cameras = {
			camera(-2500, -3000, 500, 0.05f, 0.3f, -1000, -3200, 550, 0.08f, 0),
			camera(-3000, -3500, 2200, 0.45f, 0.6f, 3000, -3500, 2000, 0.4f, -0.6f),
			camera(2500, -1500, 600, 0.05f, -1.0f, 2000, 500, 500, 0.05f, -1.4f),
			camera(-2000, 1500, 450, 0, 2.6f, -500, 2500, 500, 0.05f, 3.0f),
			camera(1000, -2000, 400, 0.02f, -0.3f, 1000, -500, 450, 0.05f, -0.2f),
			camera(-2500, 0, 700, 0.1f, 1.2f, -2500, -1500, 650, 0.1f, 0.9f),
			camera(0, -4500, 3000, 0.5f, 0, 0, -2500, 2600, 0.6f, 0),
			camera(3500, 3500, 2500, 0.45f, -2.36f, 3500, -1000, 2200, 0.4f, -1.29f) };

	/** Far clouds; each drifts 30000 along +Y per cycle. */
	public static Point3D[] cloudCoordinates = {
			new Point3D(-11000, -13000, 3600),
			new Point3D(-8000, -15000, 3500),
			new Point3D(-3000, -12000, 4000),
			new Point3D(2000, -17000, 3000),
			new Point3D(6000, -14000, 3800),
			new Point3D(9000, -16000, 3200) };

	/** Clouds between the peaks; each drifts 3000 along +Y per cycle. */
	public static Point3D[] closeCloudCoordinates = {
			new Point3D(-1500, -1500, 1400),
			new Point3D(800, -1200, 1600),
			new Point3D(-300, 600, 1300),
			new Point3D(1700, 300, 1500) };

	/**
	 * A path from the start position and pitch (x) / turn about Z (y) to the end ones.
	 */
	private static CameraPositionPair camera(float x1, float y1, float z1, float pitch1, float turn1,
			float x2, float y2, float z2, float pitch2, float turn2) {
		CameraPositionPair pair = new CameraPositionPair();
		pair.start = new CameraPosition(x1, y1, z1, pitch1, turn1);
		pair.end = new CameraPosition(x2, y2, z2, pitch2, turn2);
		return pair;
	}
}
