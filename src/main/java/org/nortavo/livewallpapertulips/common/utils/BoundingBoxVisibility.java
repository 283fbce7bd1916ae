package org.nortavo.livewallpapertulips.common.utils;

import android.opengl.Matrix;

import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;

/**
 * Tells whether a model's bounding box, placed with the transform of its draw, lies wholly
 * outside the view. The box's 8 corners go to clip space; the model is culled when all of them
 * are beyond the same clip plane.
 */
public class BoundingBoxVisibility {
	
	private RendererWithExposedMethods renderer;
	private float[] mvpMatrix = new float[16];
	private float[] corner = new float[4];
	private float[] clip = new float[4];
	
	public BoundingBoxVisibility(RendererWithExposedMethods renderer) {
		this.renderer = renderer;
	}
	
	/**
	 * Takes the draw's transform, in the order and units of calculateMVPMatrix, with the
	 * renderer's current view and projection.
	 */
	public void transform(float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {
		renderer.calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);
		System.arraycopy(renderer.getMVPMatrix(), 0, mvpMatrix, 0, 16);
	}
	
	/**
	 * A model without a bounding box is never culled.
	 */
	public boolean isModelCulled(FullModel model) {
		Point3D min = model.getPointBoundingMin();
		Point3D max = model.getPointBoundingMax();
		if (min == null || max == null)
			return false;
		
		// One bit per clip plane (-x, +x, -y, +y, -z, +z); a plane stays set only if every corner
		// is beyond it.
		int outside = 0x3F;
		for (int i = 0; i < 8; i++) {
			corner[0] = (i & 1) == 0 ? min.x : max.x;
			corner[1] = (i & 2) == 0 ? min.y : max.y;
			corner[2] = (i & 4) == 0 ? min.z : max.z;
			corner[3] = 1.0f;
			Matrix.multiplyMV(clip, 0, mvpMatrix, 0, corner, 0);
			
			float w = clip[3];
			int planes = 0;
			if (clip[0] < -w) planes |= 1;
			if (clip[0] > w) planes |= 2;
			if (clip[1] < -w) planes |= 4;
			if (clip[1] > w) planes |= 8;
			if (clip[2] < -w) planes |= 16;
			if (clip[2] > w) planes |= 32;
			outside &= planes;
			if (outside == 0)
				return false;
		}
		return true;
	}
}
