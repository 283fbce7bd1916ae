/*
 * Loads a mesh stored as two asset files into OpenGL array and element buffers, and tracks the GL
 * IDs of those buffers and of up to six textures. The vertex file is '<name>-strides.bin' or
 * '-strides-halves.bin', and the index file is '<name>-indices.bin'. The constructors pick either
 * the plain loader or the caching loader; the caching loader keeps the file bytes in direct
 * ByteBuffers, so a later call with the same file re-uploads them without reading the assets
 * again. Texture IDs use -1 for an empty slot, which unloadTextures and freeGLResources check
 * before deleting. Bounding-box data is read lazily from a '-bb.bin' file whose path is built from
 * fileName, so a model must be loaded first.
 */
package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FullModel {
	
	protected static final String TAG = "Model Loader";

	// model
	private int bufferCoordsID;
	private int bufferIndecesID;	
	private int numIndeces;
	/**
	 * File bytes kept by the caching loader; while non-null, the next cached load of the same file
	 * uploads them instead of reading the asset, and loading a different file clears them.
	 */
	private ByteBuffer bufferIndices = null;
	private ByteBuffer bufferCoords = null;
	private ModelContainer model;
	/**
	 * Stored by init only; the caching loader chooses the vertex file from its own halfFloats
	 * argument, not from this field.
	 */
	private boolean halfFloats = false;
	
	// script name
	private String fileName;
	
	// shadow
	private AnimationContainer shadow;
	
	// all the textures
	private int diffuseID;
	private int alphaID;
	private int lightMapID;
	private int normalMapID;
	private int specularMapID;
	private int shadowID;
	
	// bounding box data
	private Point3D pointBoundingMin;
	private Point3D pointBoundingMax;
	private Point3D pointCenter;
	private int strideSize;
	
	public FullModel(Context context, String file) {
		init(context, file, false, false);
	}
	
	/**
	 * When useCache is true, halfFloats set to true makes the loader read "-strides-halves.bin";
	 * the flag is kept either way.
	 */
	public FullModel(Context context, String file, Boolean useCache, boolean halfFloats) {
		init(context, file, useCache, halfFloats);
	}
	
	public void setModel(ModelContainer m) {
		model = m;
	}
	
	public ModelContainer getModel() {
		return model;
	}
	
	public void setShadow(AnimationContainer s) {
		shadow = s;
	}
	
	public AnimationContainer getShadow() {
		return shadow;
	}
	
	public void setDiffuseID(int i) {
		diffuseID = i;
	}
	
	public int getDiffuseID() {
		return diffuseID;
	}
	
	public void setAlphaID(int i) {
		alphaID = i;
	}
	
	public int getAlphaID() {
		return alphaID;
	}
	
	public void setLightMapID(int i) {
		lightMapID = i;
	}
	
	public int getLightMapID() {
		return lightMapID;
	}
	
	public void setShadowID(int i) {
		shadowID = i;
	}
	
	public int getShadowID() {
		return shadowID;
	}
	
	public void setBufferCoordsID(int id) {
		bufferCoordsID = id;
	}
	
	public int getBufferCoordsID() {
		return bufferCoordsID;
	}
	
	public void setBufferIndecesID(int id) {
		bufferIndecesID = id;
	}
	
	public int getBufferIndecesID() {
		return bufferIndecesID;
	}
	
	public void setNumIndeces(int i) {
		numIndeces = i;
	}
	
	public int getNumIndeces() {
		return numIndeces;
	}
	
	/**
	 * With no model, builds one through the caching constructor. With an existing model, it
	 * re-uploads the file that model already holds (its getFileName, not the fileName argument),
	 * reusing the cached bytes and generating new GL buffer IDs; the texture IDs are left as they
	 * were.
	 */
	static public FullModel loadModel(FullModel m, Context context, String fileName, boolean halfFloats) {
		if (m == null) {
			return new FullModel(context, fileName, true, halfFloats);
		} else {
			m.loadModelToVBOOptimizedCached(m.getFileName(), 0, context, halfFloats);
			return m;
		}
	}
	
	static public FullModel loadModel(FullModel m, Context context, String fileName) {
		return FullModel.loadModel(m, context, fileName, false);
	}
	
	private void init(Context context, String file, boolean useCache, boolean halfFloats) {
		if (useCache) {
			loadModelToVBOOptimizedCached(file, 0, context, halfFloats);
		} else {
			loadModelToVBOOptimized(file, 0, context);
		}
		
		// Runs after loading: -1 marks each texture slot as empty, and unloadTextures skips -1
		// slots.
		diffuseID = -1;
		alphaID = -1;
		lightMapID = -1;
		shadowID = -1;
		normalMapID = -1;
		specularMapID = -1;
		
		strideSize = 0;
		
		this.halfFloats = halfFloats;
	}
	
	/**
	 * Ignores strideSize. A missing asset is logged and leaves that buffer ID at 0 (for the index
	 * file, numIndeces also becomes 0). fileName keeps the name with '.bin' removed.
	 */
	public void loadModelToVBOOptimized(String file, int strideSize, Context context) {
		file = file.replace(".bin" , "");
		int stat[] = new int[2];
		
		loadResourceToBuffer(context, GLES20.GL_ARRAY_BUFFER, file + "-strides.bin", stat);
		bufferCoordsID = stat[0];

		loadResourceToBuffer(context, GLES20.GL_ELEMENT_ARRAY_BUFFER, file + "-indices.bin", stat);
		bufferIndecesID = stat[0];
		
		// Index file size in bytes, divided by 2 and then by 3: for example, a 600-byte file gives
		// 100.
		numIndeces = stat[1] / 2 / 3;
		fileName = file;
	}
	
	
	public void loadModelToVBOOptimizedCached(String file, int strideSize, Context context, boolean halfFloats) {
		String path = file.replace(".bin" , "");
		
		// cached buffers belong to another file
		if (fileName != null) {
			// Compared against the unstripped name, because that is what this method stores at its
			// end; the plain loaders store the stripped name, so after one of them the cached
			// buffers are always dropped.
			if (!fileName.equals(file)) {
				bufferCoords = null;
				bufferIndices = null;
			}
		}
		
		int stat[] = new int[2];
		
		if (halfFloats) {
			bufferCoords = loadResourceToBuffer(context, GLES20.GL_ARRAY_BUFFER, path + "-strides-halves.bin", stat, bufferCoords);
		} else {
			bufferCoords = loadResourceToBuffer(context, GLES20.GL_ARRAY_BUFFER, path + "-strides.bin", stat, bufferCoords);
		}
		// stat is shared by both uploads; each call overwrites both slots, so the vertex ID must
		// be read before the index upload.
		bufferCoordsID = stat[0];

		bufferIndices = loadResourceToBuffer(context, GLES20.GL_ELEMENT_ARRAY_BUFFER, path + "-indices.bin", stat, bufferIndices);
		bufferIndecesID = stat[0];
		
		numIndeces = stat[1] / 2 / 3;
		
		fileName = file;
	}
	
	private String insertSubstring(String orig, String add, int point) {
		return orig.substring(0, point) + add + orig.substring(point);
	}
	
	/* Loads the bounding box data */
	public void loadDataBoundingBox(Context context) {
		if (pointBoundingMin == null) {
			// Path example: 'models/tulip.bin' becomes 'models/tulip', a '/data' is inserted
			// before the last slash to give 'models/data/tulip', and the suffix makes
			// 'models/data/tulip-bb.bin'.
			String fileB = fileName.replace(".bin", "");
			
			int pos = fileB.lastIndexOf("/");
			
			// fileName must contain a slash; with none, pos is -1 and substring throws
			// StringIndexOutOfBoundsException.
			fileB = insertSubstring(fileB, "/data", pos);
			fileB += "-bb.bin";
			
			// The file must hold at most 24 bytes, or put throws BufferOverflowException; the
			// floats are read in native byte order.
			ByteBuffer bufferSingle = ByteBuffer.allocateDirect(24).order(ByteOrder.nativeOrder()); // 6 values, 4 bytes per float
			FloatBuffer bufferOneValue = bufferSingle.asFloatBuffer();
			
			try {
				InputStream is = context.getAssets().open(fileB);
				byte[] content = readFile(is);
				
				((Buffer) bufferSingle.put(content)).position(0);
				((Buffer) bufferOneValue).position(0);
				
				pointBoundingMax = new Point3D();
				pointBoundingMin = new Point3D();
				
				// The file stores the maximum corner first, then the minimum corner.
				pointBoundingMax.x = bufferOneValue.get();
				pointBoundingMax.y = bufferOneValue.get();
				pointBoundingMax.z = bufferOneValue.get();
				
				pointBoundingMin.x = bufferOneValue.get();
				pointBoundingMin.y = bufferOneValue.get();
				pointBoundingMin.z = bufferOneValue.get();
				
			} catch (IOException e) { 
				Log.d(TAG, e.getMessage());
				e.printStackTrace(); 
				// Returning here leaves pointBoundingMin null, so the next call tries again;
				// pointCenter stays unset.
				return;
			}
			
			pointCenter = new Point3D();
			// Midpoint of the box: for example, a max x of 2 and a min x of -4 give a center x of
			// -1.
			pointCenter.x = (pointBoundingMax.x + pointBoundingMin.x) / 2.0f;
			pointCenter.y = (pointBoundingMax.y + pointBoundingMin.y) / 2.0f;
			pointCenter.z = (pointBoundingMax.z + pointBoundingMin.z) / 2.0f;
		}
	}

	/**
	 * Same steps as the Context overload, but it reads through the GLLoader's cached stream and
	 * has no IOException handling of its own.
	 */
	public void loadModelToVBOOptimized(String file, int strideSize, GLLoader context) {
		file = file.replace(".bin" , "");
		int stat[] = new int[2];

		loadResourceToBuffer(context, GLES20.GL_ARRAY_BUFFER, file + "-strides.bin", stat);
		bufferCoordsID = stat[0];

		loadResourceToBuffer(context, GLES20.GL_ELEMENT_ARRAY_BUFFER, file + "-indices.bin", stat);
		bufferIndecesID = stat[0];

		numIndeces = stat[1] / 2 / 3;
		fileName = file;
	}

	public void reloadGLBuffers() {
	}

	public void freeGLResources() {
		// Both IDs are reset to -1 so that a second call deletes nothing. Textures are unloaded
		// whether or not the buffers were.
		if (bufferCoordsID != -1 && bufferIndecesID != -1) {
			GLES20.glDeleteBuffers(2, new int[] { bufferCoordsID, bufferIndecesID }, 0);
			bufferCoordsID = -1;
			bufferIndecesID = -1;
		}
		unloadTextures();
	}

	public void bindBuffers() {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, getBufferCoordsID());
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, getBufferIndecesID());
	}

	public void unloadTextures() {
		if (diffuseID != -1) {
			unloadTexture(diffuseID);
			diffuseID = -1;
		}
		if (alphaID != -1) {
			unloadTexture(alphaID);
			alphaID = -1;
		}
		if (lightMapID != -1) {
			unloadTexture(lightMapID);
			lightMapID = -1;
		}
		if (shadowID != -1) {
			unloadTexture(shadowID);
			shadowID = -1;
		}
		if (normalMapID != -1) {
			unloadTexture(normalMapID);
			normalMapID = -1;
		}
		if (specularMapID != -1) {
			unloadTexture(specularMapID);
			specularMapID = -1;
		}
	}
	
	protected void unloadTexture(int id) {
		GLES20.glDeleteTextures(1, new int[] {id}, 0);
	}
	
	// ---- base methods ----
	protected void loadResourceToBuffer(GLLoader context, int whichBuffer, String file, int idAndSize[]) {
		// A null stream yields an empty array, which still gets a GL buffer of size 0.
		byte[] content = readFile(context.getCachedStreamForFile(file));

		ByteBuffer bb = ByteBuffer.allocateDirect(content.length).order(ByteOrder.LITTLE_ENDIAN);
		((Buffer) bb.put(content)).position(0);
		// Slot 1 receives the byte count; callers derive numIndeces from it.
		idAndSize[1] = content.length;
		
		int[] tmpVar = new int[] {0};
		GLES20.glGenBuffers( 1, tmpVar, 0);
		checkGlError("loadResourceToBuffer " + file + " -- glGenBuffers");
		idAndSize[0] = tmpVar[0];
		GLES20.glBindBuffer(whichBuffer, tmpVar[0]);   
		checkGlError("loadResourceToBuffer " + file + " -- glBindBuffer");
		GLES20.glBufferData(whichBuffer, idAndSize[1], bb, GLES20.GL_STATIC_DRAW);
		checkGlError("loadResourceToBuffer " + file + " -- glBufferData");
	}

	protected void loadResourceToBuffer(Context context, int whichBuffer, String file, int idAndSize[]) {
		byte[] content = null;
	    try {
	        InputStream is = context.getAssets().open(file);
	        content = readFile(is);
	        
	        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(content.length).order(ByteOrder.LITTLE_ENDIAN);
			((Buffer) byteBuffer.put( content )).position(0);
			idAndSize[1] = content.length;
			
			int[] tmpVar = new int[] {0};
			GLES20.glGenBuffers(1, tmpVar, 0);
			checkGlError("loadResourceToBuffer " + file + " -- glGenBuffers");
			idAndSize[0] = tmpVar[0];
			GLES20.glBindBuffer(whichBuffer, tmpVar[0]);
			checkGlError("loadResourceToBuffer " + file + " -- glBindBuffer");
			GLES20.glBufferData(whichBuffer, idAndSize[1], byteBuffer, GLES20.GL_STATIC_DRAW);
			checkGlError("loadResourceToBuffer " + file + " -- glBufferData");
	    } catch (IOException e) {
	    	// Only opening the asset can throw here, because readFile catches its own errors.
	    	// Zeroing both slots gives the caller ID 0 and size 0.
	    	Log.e(TAG, ""+e);
	    	idAndSize[0] = 0;
	    	idAndSize[1] = 0;
	    }
	}
	
	protected ByteBuffer loadResourceToBuffer(Context context, int whichBuffer, String file, int idAndSize[], ByteBuffer inputBuffer) {
		byte[] content = null;
		
	    try {
	    	// A non-null inputBuffer skips the asset read entirely, and its bytes are uploaded as
	    	// they are.
	    	if (inputBuffer == null) {
	    		InputStream is = context.getAssets().open(file);
	    		content = readFile(is);
	        
	    		inputBuffer = ByteBuffer.allocateDirect(content.length).order(ByteOrder.LITTLE_ENDIAN);
	    		((Buffer) inputBuffer.put( content )).position(0);
	    		is.close();
	    	}
	    	
			// The size is the buffer's capacity, which equals the file length for a buffer built
			// here.
			idAndSize[1] = inputBuffer.capacity();
			
			int[] tmpVar = new int[] {0};
			GLES20.glGenBuffers(1, tmpVar, 0);
			checkGlError("loadResourceToBuffer " + file + " -- glGenBuffers");
			idAndSize[0] = tmpVar[0];
			GLES20.glBindBuffer(whichBuffer, tmpVar[0]);
			checkGlError("loadResourceToBuffer " + file + " -- glBindBuffer");
			GLES20.glBufferData(whichBuffer, idAndSize[1], inputBuffer, GLES20.GL_STATIC_DRAW);
			checkGlError("loadResourceToBuffer " + file + " -- glBufferData");
			
			return inputBuffer;
			
	    } catch (IOException e) {
	    	Log.e(TAG, ""+e);
	    	idAndSize[0] = 0;
	    	idAndSize[1] = 0;
	    }
	    
	    // A null return makes the caller's cached field null, so the next load reads the asset
	    // again.
	    return null;
	}
	
	// r e a d   f i l e
	private byte[] readFile(InputStream is) {
		// A stream that could not be opened (null) gives no bytes, as ModelContainer reads it.
		if (is == null)
			return new byte[0];
		int nRead;
		byte[] data = new byte[1024];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// Copies in 1024-byte chunks; a read error stops the copy, and the bytes gathered so
			// far are returned.
			while ((nRead = is.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.close();
			is.close();
			} catch (IOException e) {
			}
			return buffer.toByteArray();
    }
	
	private void checkGlError(String op) {
		int error;
		// glGetError returns errors queued since the last check, so errors from earlier calls are
		// reported under this op's label as well.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error);
			
			// GL_INVALID_FRAMEBUFFER_OPERATION is logged and skipped; any other error throws at
			// the first one found.
			if (error == GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) {
				continue;
			}

			throw new RuntimeException(op + ": glError " + error);
		}
	}

	public int getStrideSize() {
		return strideSize;
	}

	public void setStrideSize(int strideSize) {
		this.strideSize = strideSize;
	}

	public int getNormalMapID() {
		return normalMapID;
	}

	public void setNormalMapID(int normalMapID) {
		this.normalMapID = normalMapID;
	}

	public int getSpecularMapID() {
		return specularMapID;
	}

	public void setSpecularMapID(int specularMapID) {
		this.specularMapID = specularMapID;
	}

	public Point3D getPointBoundingMin() {
		return pointBoundingMin;
	}

	public void setPointBoundingMin(Point3D pointBoundingMin) {
		this.pointBoundingMin = pointBoundingMin;
	}

	public Point3D getPointBoundingMax() {
		return pointBoundingMax;
	}

	public void setPointBoundingMax(Point3D pointBoundingMax) {
		this.pointBoundingMax = pointBoundingMax;
	}

	public Point3D getPointCenter() {
		return pointCenter;
	}

	public void setPointCenter(Point3D pointCenter) {
		this.pointCenter = pointCenter;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean hasHalfFloats() {
		return halfFloats;
	}

	public void setHalfFloats(boolean halfFloats) {
		this.halfFloats = halfFloats;
	}

}
