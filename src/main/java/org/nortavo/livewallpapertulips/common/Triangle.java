package org.nortavo.livewallpapertulips.common;

/**
 * A triangle given by three vertices, tested against the segment of a pick Ray. The temporaries
 * are allocated once and reused by every test.
 */
public class Triangle {
	
	private static final float SMALL_NUM = 0.00000001f;
	
	public float[] V0 = new float[3];
	public float[] V1 = new float[3];
	public float[] V2 = new float[3];
	
	private float[] u = new float[3];
	private float[] v = new float[3];
	private float[] n = new float[3];
	private float[] dir = new float[3];
	private float[] w0 = new float[3];
	private float[] w = new float[3];
	
	/**
	 * Intersects the segment R.P0 to R.P1 with triangle T and writes the hit point to I[0..2].
	 * Returns -1 for a degenerate triangle, 0 for no hit, 1 for a hit and 2 when the segment lies
	 * in the triangle's plane.
	 */
	public int intersectRayAndTriangleMemorySaving(Ray R, Triangle T, float[] I) {
		sub(T.V1, T.V0, u);
		sub(T.V2, T.V0, v);
		cross(u, v, n);
		if (n[0] == 0 && n[1] == 0 && n[2] == 0)
			return -1;
		
		sub(R.P1, R.P0, dir);
		sub(R.P0, T.V0, w0);
		float a = -dot(n, w0);
		float b = dot(n, dir);
		if (Math.abs(b) < SMALL_NUM) {
			return a == 0 ? 2 : 0;
		}
		
		// The plane is crossed at P0 + r * dir; outside 0..1 it lies beyond the segment's ends.
		float r = a / b;
		if (r < 0.0f || r > 1.0f)
			return 0;
		
		I[0] = R.P0[0] + r * dir[0];
		I[1] = R.P0[1] + r * dir[1];
		I[2] = R.P0[2] + r * dir[2];
		
		// Barycentric test of the hit point.
		float uu = dot(u, u);
		float uv = dot(u, v);
		float vv = dot(v, v);
		sub(I, T.V0, w);
		float wu = dot(w, u);
		float wv = dot(w, v);
		float D = uv * uv - uu * vv;
		
		float s = (uv * wv - vv * wu) / D;
		if (s < 0.0f || s > 1.0f)
			return 0;
		float t = (uv * wu - uu * wv) / D;
		if (t < 0.0f || (s + t) > 1.0f)
			return 0;
		
		return 1;
	}
	
	private static void sub(float[] a, float[] b, float[] out) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
		out[2] = a[2] - b[2];
	}
	
	private static void cross(float[] a, float[] b, float[] out) {
		out[0] = a[1] * b[2] - a[2] * b[1];
		out[1] = a[2] * b[0] - a[0] * b[2];
		out[2] = a[0] * b[1] - a[1] * b[0];
	}
	
	private static float dot(float[] a, float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}
}
