package org.nortavo.livewallpapertulips.common;

import android.opengl.GLU;
import android.opengl.Matrix;

/**
 * A pick ray through screen point (x, y), spanning the near and far clip planes.
 */
public class Ray {

	private int[] viewport = {0, 0, 0, 0};
	private float[] farCoOrds = new float[3];
	private float[] nearCoOrds = new float[3];
	
	private float[] temp = new float[4];
	private float[] temp2 = new float[4];
	
	public float[] P0;
	public float[] P1;

	public Ray(int vpWidth, int vpHeight, float x, float y, float[] mvMatrix, float[] projMatrix)
	{
		init(vpWidth, vpHeight, x, y, mvMatrix, projMatrix);
	}		
	
	
	public void init(int vpWidth, int vpHeight, float x, float y, float[] mvMatrix,
					float[] projMatrix) {

		viewport[0] = 0;
		viewport[1] = 0;
		viewport[2] = vpWidth;
		viewport[3] = vpHeight;

		// Unproject the two points, one on the near plane and one on the far
		// plane
		int resultValue0 = 0;
		int resultValue1 = 0;

		viewport[2] = vpWidth;
		viewport[3] = vpHeight;

		// y is flipped because window coordinates grow upward from the bottom. winZ 1.0 is the far
		// plane.
		resultValue0 = GLU.gluUnProject(x, viewport[3] - y, 1.0f, mvMatrix, 0, projMatrix, 0, viewport, 0, temp, 0);

		// The unprojected point is multiplied by mvMatrix again and then divided by w below.
		Matrix.multiplyMV(temp2, 0, mvMatrix, 0, temp, 0);

		// If unprojection fails (result 0), the previous coordinates are kept.
		if (resultValue0 == 1) {
			farCoOrds[0] = temp2[0] / temp2[3];
			farCoOrds[1] = temp2[1] / temp2[3];
			farCoOrds[2] = temp2[2] / temp2[3];
		}

		resultValue1 = GLU.gluUnProject(x, viewport[3] - y, 0.0f, mvMatrix, 0, projMatrix, 0, viewport, 0, temp, 0);

		Matrix.multiplyMV(temp2, 0, mvMatrix, 0, temp, 0);

		if (resultValue1 == 1) {
			nearCoOrds[0] = temp2[0] / temp2[3];			
			nearCoOrds[1] = temp2[1] / temp2[3];			
			nearCoOrds[2] = temp2[2] / temp2[3];
		}

		// P0 is the winZ 0 (near) point and P1 the winZ 1 (far) point. Both alias arrays that the
		// next init overwrites.
		P0 = nearCoOrds;
		P1 = farCoOrds;

	}
}
