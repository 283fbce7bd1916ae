package org.nortavo.livewallpapertulips.common;

import android.opengl.Matrix;

/**
 * Tests a screen tap against a model's triangles, which are projected with the supplied matrices.
 */
public class IntersectionsUtil {
	private Ray tap_ray;
	private float[] tap_resultVector = new float[4];
	private float[] tap_inputVector = new float[4];
	private Triangle tap_tri;
	private float[] tap_intersect_coords;
	private int screenWidth;
	private int screenHeight;
	private float[] mMMatrix;
	private float[] mProjMatrix;
	private float[] mMVPMatrix;
	
	public IntersectionsUtil() {
		tap_intersect_coords = new float[4];
		tap_tri = new Triangle();
	}
	
	// setup screen dimensions //
	public void setScreenWidth(int w) { screenWidth = w; }
	public void setScreenHeight(int h) { screenHeight = h; }
	
	// setup arb model matrix //
	public void setmMMatrix(float[] m) { mMMatrix = m; }
	
	// setup projection matrix //
	public void setmProjMatrix(float[] m) { mProjMatrix = m; }
	
	// setup model-view-projection matrix //
	public void setmMVPMatrix(float[] m) { mMVPMatrix = m; }
	
	public float[] getIntersectionCoords() {
		return tap_intersect_coords;
	}
	
	// R a y   i n t e r s e c t i o n //
	public Boolean checkIntersection(FullModel model, float x, float y) {
		/**
		 * setup ray
		 */				
		if (tap_ray == null) {
			tap_ray 			= new Ray(screenWidth, screenHeight, x, y, mMMatrix, mProjMatrix);
		}
		tap_ray.init(screenWidth, screenHeight, x, y, mMMatrix, mProjMatrix);
		
		/**
		 * loop through faces
		 */
		for (int f = 0; f < model.getNumIndeces(); f++) {
			// 9 floats per face, which is 3 vertices of x,y,z each. The model buffer must hold
			// unindexed positions only, with one face per triangle counted by getNumIndeces.
			int faceOffset = f*9;
			
			/**
			 * get all vertices and transform them by MVP projection matrix
			 */
			for (int v = 0; v < 3; v++) {
				int vertexOffset = faceOffset + v*3;
				
				tap_inputVector[0] = model.getModel().getBuffer().get(vertexOffset + 0);
				tap_inputVector[1] = model.getModel().getBuffer().get(vertexOffset + 1);
				tap_inputVector[2] = model.getModel().getBuffer().get(vertexOffset + 2);
				tap_inputVector[3] = 1;
				Matrix.multiplyMV(tap_resultVector, 0, mMVPMatrix, 0, tap_inputVector, 0);
				// Perspective divide into normalized device coordinates. A w of 0 gives
				// infinities.
				float nX = tap_resultVector[0] / tap_resultVector[3];
				float nY = tap_resultVector[1] / tap_resultVector[3];
				float nZ = tap_resultVector[2] / tap_resultVector[3];
				
				/**
				 * push transformed vertices into triangle
				 */
				if (v == 0) {
					tap_tri.V0[0] = nX;
					tap_tri.V0[1] = nY;
					tap_tri.V0[2] = nZ;
				}
		        if (v == 1) {
		        	tap_tri.V1[0] = nX;
					tap_tri.V1[1] = nY;
					tap_tri.V1[2] = nZ;
		        }
		        if (v == 2) {
		        	tap_tri.V2[0] = nX;
					tap_tri.V2[1] = nY;
					tap_tri.V2[2] = nZ;
		        }
		    }
			
			/**
			 * check the triangle for collision
			 */
			if (tap_tri.intersectRayAndTriangleMemorySaving(tap_ray, tap_tri, tap_intersect_coords) == 1) {
		        return true;
		    }
		}
		
		return false;
	}
}
