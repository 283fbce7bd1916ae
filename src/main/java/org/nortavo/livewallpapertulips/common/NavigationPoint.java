/*
 * A node in a graph of points in 3D space that holds its position and a list of neighbour nodes.
 * Links are one-way: addConnection changes only this node, so a two-way link needs a call on each
 * side.
 */
package org.nortavo.livewallpapertulips.common;

import java.util.ArrayList;
import java.util.List;

public class NavigationPoint {
	
	private Point3D position;
	private List<NavigationPoint> connections;
	
	public NavigationPoint(Point3D pointPosition)
	{
		position = pointPosition;
		connections = new ArrayList<NavigationPoint>();
	}
	
	
	public NavigationPoint(float x, float y, float z)
	{
		position = new Point3D(x, y, z);
		connections = new ArrayList<NavigationPoint>();
	}
	
	
	public void addConnection(NavigationPoint navPoint)
	{
		// Duplicates are skipped with equals, which this class does not override, so the check is
		// by identity.
		if (!connections.contains(navPoint))
			connections.add(navPoint);
	}
	
	public Point3D getPosition() {
		return position;
	}
	
	public void setPosition(Point3D position) {
		this.position = position;
	}
	
	public List<NavigationPoint> getConnections() {
		return connections;
	}
	
	public void setConnections(List<NavigationPoint> connections) {
		this.connections = connections;
	}
	
}
