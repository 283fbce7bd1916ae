package com.example.objLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, written from its caller (ModelContainer): the original OBJ loader's model part is
 * served by no package registry. Only the members the project reads.
 * One part of a TDModel: for each face corner, the index of its vertex (faces) and of its texture
 * coordinate (vtPointer).
 */
public class TDModelPart {
	public List<Integer> faces = new ArrayList<Integer>();
	public List<Integer> vtPointer = new ArrayList<Integer>();
	
	/**
	 * The number of face corners, i.e. of entries in faces.
	 */
	public int getFacesCount() {
		return faces.size();
	}
}
