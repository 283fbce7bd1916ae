/*
 * Traces a 3D path by evaluating three one-dimensional Spline objects, one per axis, at the same
 * parameter t. Each getter fills and returns its own reused Point3D, so a later call overwrites
 * what an earlier caller holds. getRotation also refreshes the current point.
 */
package org.nortavo.livewallpapertulips.common;

public class Spline3D {
	
	private Spline splineX;
	private Spline splineY;
	private Spline splineZ;
	
	private Point3D currentPoint;	
	private Point3D currentRotation;	
	
	public Spline3D(double[] posX, double[] posY, double[] posZ)
	{
		splineX = new Spline(posX);
		splineY = new Spline(posY);
		splineZ = new Spline(posZ);
		
		currentPoint = new Point3D();
		currentRotation = new Point3D();
	}
	
	
	public Spline3D(boolean dynamic, double[] posX, double[] posY, double[] posZ)
	{
		splineX = new Spline(posX, dynamic);
		splineY = new Spline(posY, dynamic);
		splineZ = new Spline(posZ, dynamic);
		
		currentPoint = new Point3D();
		currentRotation = new Point3D();
	}

	
	public Point3D getCurrentPoint(double t)
	{
		currentPoint.x = (float) splineX.getCurrentPoint(t);
		currentPoint.y = (float) splineY.getCurrentPoint(t);
		currentPoint.z = (float) splineZ.getCurrentPoint(t);
		
		return currentPoint;
	}

	
	public Point3D getRotation(double t)
	{
		getCurrentPoint(t);
		
		// The direction comes from a second sample taken 0.0001 further along the path.
		double dt = t + 0.0001;
		
		// Past 1 the sample wraps forward: t = 1 gives dt = 1.0001, then 0.0001.
		if (dt > 1f)
			dt = dt - 1f;
		
		double dx = splineX.getCurrentPoint(dt);
		double dy = splineY.getCurrentPoint(dt);
		double dz = splineZ.getCurrentPoint(dt);
		
		// Each angle is in degrees, taken by atan2 of the current point minus the sample ahead,
		// projected on one plane: x uses z against y, y uses z against x and z uses y against x.
		currentRotation.x = (float)(Math.atan2(currentPoint.z - dz, currentPoint.y - dy) * 180d / Math.PI);
		currentRotation.y = (float)(Math.atan2(currentPoint.z - dz, currentPoint.x - dx) * 180d / Math.PI);
		currentRotation.z = (float)(Math.atan2(currentPoint.y - dy, currentPoint.x - dx) * 180d / Math.PI);
		
		return currentRotation;
	}
}
