package org.nortavo.livewallpapertulips.common;

public class MathUtils {
	public static float clamp(float a, float min, float max) {
		return Math.max(Math.min(a, max), min);
	}

	/**
	 * edge0 and edge1 must differ. For example, smoothstep(0, 10, 5) = 0.5, and inputs outside the
	 * edges give 0 or 1.
	 */
	public static  float smoothstep(float edge0, float edge1, float x) {
		// Scale, bias and saturate x to 0..1 range
		x = clamp((x - edge0)/(edge1 - edge0), 0.0f, 1.0f); 
		// Evaluate polynomial
		return x*x*(3 - 2*x);
	}

	public static float smootherstep(float edge0, float edge1, float x) {
		// Scale, and clamp x to 0..1 range
		x = clamp((x - edge0)/(edge1 - edge0), 0.0f, 1.0f);
		// Evaluate polynomial
		return x*x*x*(x*(x*6 - 15) + 10);
	}
}
