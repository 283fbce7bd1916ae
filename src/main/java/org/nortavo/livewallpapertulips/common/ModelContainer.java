/*
 * Builds one interleaved float vertex buffer for drawing, plus a count derived from its size. The
 * buffer comes either from a parsed TDModel, copied face by face into a native-order direct
 * buffer, or from a raw asset whose bytes are read as little-endian floats already laid out per
 * vertex. The count is the buffer capacity divided by the floats per vertex that the flags select:
 * 5 for position and UV, 8 with normals, 7 with the light-map flag. getBuffer and getNumPolys
 * return both values.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.util.Log;

import com.example.objLoader.TDModel;
import com.example.objLoader.TDModelPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ModelContainer {
	
	private FloatBuffer triangleVerticesModel;
	/**
	 * Buffer capacity divided by the floats per vertex, e.g. 300 floats / 5 = 60; integer division
	 * drops any remainder.
	 */
	private int numPolysModel;
	
	private final static int FLOAT_SIZE_BYTES = 4;
	
	public ModelContainer(TDModel model)
	{	
		triangleVerticesModel = loadModel(model);
		numPolysModel = triangleVerticesModel.capacity() / 5;
	}
	
	
	public ModelContainer(Context context, String asset, boolean normalsAvailable)
	{
		InputStream inputStream = null;
		
		try {
			// If the asset cannot be opened the stream stays null, readFile returns no bytes, and
			// the model gets an empty buffer and a count of 0.
			inputStream = context.getAssets().open(asset);
		}
		catch (IOException e) {}
		
		try
		{
			byte[] data = readFile(inputStream);	
	        ByteBuffer bb = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
	        // The rewind to 0 is needed because asFloatBuffer views only the bytes from the
	        // current position on; its capacity is that byte count / 4, so trailing bytes that do
	        // not fill a float are left out.
	        bb.put(data).position(0);
	        
	        if (inputStream != null)			
		        try {inputStream.close();} catch (IOException e) {}
	        	        
	        triangleVerticesModel =   bb.asFloatBuffer(); 
	        
	        if (normalsAvailable)
		        numPolysModel = triangleVerticesModel.capacity() / 8;
	        else
		        numPolysModel = triangleVerticesModel.capacity() / 5;		        
		}
		catch (Exception e) { 
			// Any exception here is only logged, so the buffer stays null and the count stays 0.
			Log.e("ModelContainer", "Failed to load model: " + asset);
			Log.e("ModelContainer", e.getMessage());
		}
	}

	
	public ModelContainer(Context context, String asset, boolean normalsAvailable, boolean lightMapAvailable)
	{
		InputStream inputStream = null;
		
		try {
			inputStream = context.getAssets().open(asset);
		}
		catch (IOException e) {}
		
		byte[] data = readFile(inputStream);
		
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data).position(0);
        
        if (inputStream != null)			
	        try {inputStream.close();} catch (IOException e) {}
        	        
        triangleVerticesModel =   bb.asFloatBuffer(); 
        
        // The light-map flag is checked first and wins over normalsAvailable, giving 7 floats per
        // vertex.
        if (lightMapAvailable)
        	numPolysModel = triangleVerticesModel.capacity() / 7;
        else if (normalsAvailable)
	        numPolysModel = triangleVerticesModel.capacity() / 8;
        else 
	        numPolysModel = triangleVerticesModel.capacity() / 5;
		
	}
	
	
	public ModelContainer(Context context, String asset)
	{
		InputStream inputStream = null;
		
		try {
			inputStream = context.getAssets().open(asset);
		}
		catch (IOException e) {}
		
		byte[] data = readFile(inputStream);
		
        ByteBuffer bb = ByteBuffer.allocateDirect(data.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(data).position(0);
        
        if (inputStream != null)			
	        try {inputStream.close();} catch (IOException e) {}
        	        
        triangleVerticesModel =   bb.asFloatBuffer(); 
        
        numPolysModel = triangleVerticesModel.capacity() / 5;
	}
	
	
	/**
	 * Reads the whole stream in 1 KB chunks and closes it. An IOException midway returns the bytes
	 * read so far; a stream that could not be opened (null) gives no bytes, so the model is empty.
	 */
	private byte[] readFile(InputStream inputStream)
	{
		if (inputStream == null)
			return new byte[0];
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		    
	    int nRead;
	    byte[] data = new byte[1024];
	    
	    try
	    {
		    while ((nRead = inputStream.read(data)) != -1) {
	    	    byteBuffer.write(data, 0, nRead);
		    }
		    
		    byteBuffer.close();
		    inputStream.close();
	    }
	    catch (IOException ex) {}
	    
	    return byteBuffer.toByteArray();		
	}
	
	
	public ModelContainer(TDModel model, Boolean normalsAvailable)
	{
		if (normalsAvailable)
		{
			triangleVerticesModel = loadModelWithNormals(model);
			numPolysModel = triangleVerticesModel.capacity() / 8;
		}
		else 
		{
			triangleVerticesModel = loadModel(model);
			numPolysModel = triangleVerticesModel.capacity() / 5;			
		}
	}
	
	
	protected FloatBuffer loadModel(TDModel model)
	{
		// Only the first part of the model is read, and each entry of its faces list becomes one
		// output vertex.
		final TDModelPart part1 = model.parts.get(0);
		float tempVertices[] = new float[part1.getFacesCount() * 5];
		for (int face = 0; face < part1.getFacesCount(); ++face) {
			int offset = face * 5;
			// Entries are vertex indices with a stride of 3, so index 4 reads v[12], v[13] and
			// v[14].
			tempVertices[offset + 0] = model.v.get(part1.faces.get(face) * 3 + 0);
			tempVertices[offset + 1] = model.v.get(part1.faces.get(face) * 3 + 1);
			tempVertices[offset + 2] = model.v.get(part1.faces.get(face) * 3 + 2);
			// Texture coordinates also use a stride of 3, through vtPointer; the second one is
			// flipped as 1 - v, so 0.25 becomes 0.75.
			tempVertices[offset + 3] = model.vt.get(part1.vtPointer.get(face) * 3 + 0);
			tempVertices[offset + 4] = 1 - model.vt.get(part1.vtPointer.get(face) * 3 + 1);
		}
		// Direct, native-order storage; the position goes back to 0 after put, so readers start at
		// the first vertex.
		FloatBuffer returnBuffer = ByteBuffer.allocateDirect(tempVertices.length * FLOAT_SIZE_BYTES)
						.order(ByteOrder.nativeOrder()).asFloatBuffer();
		returnBuffer.put(tempVertices).position(0);
		return returnBuffer;
	}
	
	
	protected FloatBuffer loadModelWithNormals(TDModel model) {
		final TDModelPart part1 = model.parts.get(0);
		float tempVertices[] = new float[part1.getFacesCount() * 8];
		for (int face = 0; face < part1.getFacesCount(); ++face) {
			int offset = face * 8;
			tempVertices[offset + 0] = model.v.get(part1.faces.get(face) * 3 + 0);
			tempVertices[offset + 1] = model.v.get(part1.faces.get(face) * 3 + 1);
			tempVertices[offset + 2] = model.v.get(part1.faces.get(face) * 3 + 2);
			tempVertices[offset + 3] = model.vt.get(part1.vtPointer.get(face) * 3 + 0);
			tempVertices[offset + 4] = 1 - model.vt.get(part1.vtPointer.get(face) * 3 + 1); //flipping model UV on Y
			// Normals are looked up with the same faces index as the positions, not with a
			// separate pointer, so vn is read in step with v.
			tempVertices[offset + 5] = model.vn.get(part1.faces.get(face) * 3 + 0);
			tempVertices[offset + 6] = model.vn.get(part1.faces.get(face) * 3 + 1);
			tempVertices[offset + 7] = model.vn.get(part1.faces.get(face) * 3 + 2);
		}
		FloatBuffer returnBuffer = ByteBuffer.allocateDirect(
						tempVertices.length * FLOAT_SIZE_BYTES).order(
										ByteOrder.nativeOrder()).asFloatBuffer();
		returnBuffer.put(tempVertices).position(0);
		return returnBuffer;
	}

		
	public int getNumPolys()
	{
		return numPolysModel;	
	}
	
	
	public FloatBuffer getBuffer()
	{
		return triangleVerticesModel;	
	}
}
