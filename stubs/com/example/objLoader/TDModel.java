package com.example.objLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, written from its callers (ModelContainer, IWallpaper.getModelTest): the original OBJ
 * loader's model holder is served by no package registry. Only the members the project reads.
 * A model read from an OBJ file: the flat coordinate lists of its vertices (x, y, z), texture
 * coordinates (u, v, w; three per entry) and normals (x, y, z, indexed like the vertices), and
 * its parts.
 */
public class TDModel {
	public List<Float> v = new ArrayList<Float>();
	public List<Float> vt = new ArrayList<Float>();
	public List<Float> vn = new ArrayList<Float>();
	public List<TDModelPart> parts = new ArrayList<TDModelPart>();
}
