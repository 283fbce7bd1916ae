package org.nortavo.livewallpapertulips.common;

/**
 * A 1D Catmull-Rom spline through evenly spaced values: t = 0 gives the first value, t = 1 the
 * last, and the curve passes through every value in between. t is clamped to 0..1.
 * A dynamic spline reads the caller's array at each evaluation, so later edits of the values move
 * the curve; otherwise the values are copied at construction.
 */
public class Spline {
	
	private double[] values;
	
	public Spline(double[] values) {
		this(values, false);
	}
	
	public Spline(double[] values, boolean dynamic) {
		this.values = dynamic ? values : values.clone();
	}
	
	public double getCurrentPoint(double t) {
		int n = values.length;
		if (t < 0)
			t = 0;
		if (t > 1)
			t = 1;
		
		// Segment i runs from values[i] to values[i + 1]; the end values are repeated as the outer
		// control points.
		double u = t * (n - 1);
		int i = Math.min((int) u, n - 2);
		double f = u - i;
		
		double p0 = values[Math.max(i - 1, 0)];
		double p1 = values[i];
		double p2 = values[i + 1];
		double p3 = values[Math.min(i + 2, n - 1)];
		
		return 0.5 * ((2 * p1)
				+ (-p0 + p2) * f
				+ (2 * p0 - 5 * p1 + 4 * p2 - p3) * f * f
				+ (-p0 + 3 * p1 - 3 * p2 + p3) * f * f * f);
	}
}
