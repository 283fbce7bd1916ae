/*
 * Blends between keyframes of a vertex array that all have the same size. Each added keyframe is
 * kept both as its buffer and as a copied float array. The first keyframe fixes the size and
 * allocates one output array and one direct FloatBuffer. An animate call picks the two keyframes
 * on either side of the requested time, interpolates them vertex by vertex into that shared
 * output, and getBuffer or getArray then return the result. Each call overwrites the previous
 * output, so readers must take the data before the next animate.
 */
package org.nortavo.livewallpapertulips.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class Animation {
	
	/**
	 * Bytes per float, used to size the direct buffer.
	 */
	private static final int FLOAT_SIZE_BYTES = 4;
	
	/**
	 * Keyframes as supplied, read through absolute get in the UV and normal paths.
	 */
	private ArrayList<FloatBuffer> models = new ArrayList<FloatBuffer>();
	/**
	 * Copies of each keyframe as plain arrays, read in the non-UV path of animate.
	 */
	private ArrayList<float[]> arrays = new ArrayList<float[]>();
	private FloatBuffer buffer;
	private float[] triangleVerticesData;
	
	/**
	 * Adds a frame to the animation.
	 * @param keyframe The FloatBuffer which points to the keyframe
	 */
	public void addKeyFrame(FloatBuffer keyframe) {
		// Null or empty keyframes are skipped silently instead of being added.
		if(keyframe==null||keyframe.capacity()<=0)
			return;

		// All keyframes must match the first one's float count, because interpolation pairs values
		// by index.
		if(models.size()>0&&models.get(0).capacity()!=keyframe.capacity()) {
			throw new RuntimeException("Keyframe does not have the same polycount as previous one");
		}
		if(models.size()==0) {
			// Only the first keyframe sizes the output; later keyframes are required to match it.
			triangleVerticesData = new float[keyframe.capacity()];
			// Native byte order so that the buffer can be handed to the GL calls directly.
			buffer = ByteBuffer.allocateDirect(
					triangleVerticesData.length*FLOAT_SIZE_BYTES).order(
							ByteOrder.nativeOrder()).asFloatBuffer();
		}
		models.add(keyframe);

		// Copied element by element with absolute get, which leaves the caller's buffer position
		// unchanged.
		float []array = new float[keyframe.capacity()];
		for(int i=0;i<keyframe.capacity();i++) {
			array[i] = keyframe.get(i);
		}
		arrays.add(array);
	}
	
	protected float clamp(float input, float min, float max) {
		return Math.max(Math.min(input, max), min);
	}
	
	/**
	 * Calculates the result of animation at time t and stores the interpolated result in the buffer.
	 * @param time	Position on the keyframe scale, from 0 (first keyframe) to 1 (last keyframe)
	 */
	public void animate(float time) {
		animate(time, false, false);
		
	}
	/**
	 * Calculates the result of animation at time t and stores the interpolated result in the buffer.
	 * @param time	Position on the keyframe scale, from 0 (first keyframe) to 1 (last keyframe);
	 * values outside this range are clamped
	 */
	public void animate(float time, boolean bAnimateUV, boolean bFlipV) {
		// Out-of-range times are pulled to the nearest end, so -0.2 acts as 0 and 1.3 acts as 1.
		time = clamp(time, 0f, 1f);
		
		// The lower keyframe index is floor(time*(n-1)); at time 1 the index would be the last
		// frame, so it steps back one and a following frame always exists. This needs at least two
		// keyframes.
		int modelIndex1 = (int)(time * (models.size()-1));
		if(modelIndex1==models.size()-1)
			modelIndex1--;
		int modelIndex2 = modelIndex1+1;
		// Fraction of the way toward the next frame: with 5 keyframes and time 0.6, 0.6*4 = 2.4,
		// so frames 2 and 3 are blended with a weight of 0.4; at time 1, frames 3 and 4 are
		// blended with a weight of 1.
		float blend = time*(models.size()-1) - modelIndex1;
		
		FloatBuffer firstModel = models.get(modelIndex1);
		FloatBuffer secondModel = models.get(modelIndex2);

		float[] firstArray = arrays.get(modelIndex1);
		float[] secondArray = arrays.get(modelIndex2);
		
		int stride, offset;
		float scratch0, scratch1, scratch2;
		
		//Check if UV animation is required
		if(bAnimateUV) {
			// Five floats per vertex: three position values that are blended, then two values at
			// offsets 3 and 4.
			stride = 5;
			for(int i=0;i<firstModel.capacity()/stride;i++) {
				scratch0 = secondModel.get(i*stride+0) - firstModel.get(i*stride+0);
				scratch1 = secondModel.get(i*stride+1) - firstModel.get(i*stride+1);
				scratch2 = secondModel.get(i*stride+2) - firstModel.get(i*stride+2);
				triangleVerticesData[i*stride+0] = firstModel.get(i*stride+0) + scratch0*blend;
				triangleVerticesData[i*stride+1] = firstModel.get(i*stride+1) + scratch1*blend;
				triangleVerticesData[i*stride+2] = firstModel.get(i*stride+2) + scratch2*blend;
				offset = 3;
				scratch0 = secondModel.get(i*stride+0+offset) - firstModel.get(i*stride+0+offset);
				// The second of the two extra values is flipped to 1 minus its value before it is
				// blended, so the output holds the flipped value.
				scratch1 = 1.0f-secondModel.get(i*stride+1+offset) - (1.0f-firstModel.get(i*stride+1+offset));
				triangleVerticesData[i*stride+0+offset] = firstModel.get(i*stride+0+offset) + scratch0*blend;
				triangleVerticesData[i*stride+1+offset] = 1.0f-firstModel.get(i*stride+1+offset) + scratch1*blend;
			}
			// The position is reset before put and again after it, so readers start reading from
			// element 0.
			buffer.position(0);
			buffer.put(triangleVerticesData).position(0);
		}else {
			stride = 5;
			float[] target;
			// If the buffer has a backing array, results are written into it directly; otherwise
			// they go into triangleVerticesData and are copied in afterwards.
			if(buffer.hasArray())
				target = buffer.array();
			else
				target = triangleVerticesData;

			for(int i=0;i<target.length/stride;i++) {
				scratch0 = secondArray[i*stride+0] - firstArray[i*stride+0];
				scratch1 = secondArray[i*stride+1] - firstArray[i*stride+1];
				scratch2 = secondArray[i*stride+2] - firstArray[i*stride+2];
				target[i*stride+0] = firstArray[i*stride+0] + scratch0*blend;
				target[i*stride+1] = firstArray[i*stride+1] + scratch1*blend;
				target[i*stride+2] = firstArray[i*stride+2] + scratch2*blend;
				// In this path offsets 3 and 4 come unblended from the lower keyframe only.
				target[i*stride+3] = firstArray[i*stride+3];
				// bFlipV stores 1 minus the value at offset 4, for example 0.25 becomes 0.75.
				if(bFlipV){
					target[i*stride+4] = 1.0f-firstArray[i*stride+4];
				}else {
					target[i*stride+4] = firstArray[i*stride+4];
				}
				
			}
			// The copy is needed only when the results were written into the separate array.
			if(!buffer.hasArray()){
				buffer.position(0);
				buffer.put(target).position(0);
			}
		}

	}
	
	/**
	 * Calculates the result of animation at time t for vertices with normals and stores the
	 * interpolated result in the buffer.
	 * @param time	Position on the keyframe scale, from 0 (first keyframe) to 1 (last keyframe)
	 */
	public void animateWithNormals(float time, boolean bAnimateUV) {
		// Unlike animate, time is not clamped here, so callers must pass a value from 0 to 1. This
		// also needs at least two keyframes.
		int modelIndex1 = (int)(time * (models.size()-1));
		if(modelIndex1==models.size()-1)
			modelIndex1--;
		int modelIndex2 = modelIndex1+1;
		float blend = time*(models.size()-1) - modelIndex1;
		
		FloatBuffer firstModel = models.get(modelIndex1);
		FloatBuffer secondModel = models.get(modelIndex2);
		
		int stride, offset;
		float scratch0, scratch1, scratch2;
		
		//Check if UV animation is required
		if(bAnimateUV) {
			// Eight floats per vertex: two groups of three values that are blended, then two
			// values at offsets 6 and 7, where the second is flipped to 1 minus its value as in
			// animate.
			stride = 8;
			for(int i=0;i<firstModel.capacity()/stride;i++) {
				scratch0 = secondModel.get(i*stride+0) - firstModel.get(i*stride+0);
				scratch1 = secondModel.get(i*stride+1) - firstModel.get(i*stride+1);
				scratch2 = secondModel.get(i*stride+2) - firstModel.get(i*stride+2);
				triangleVerticesData[i*stride+0] = firstModel.get(i*stride+0) + scratch0*blend;
				triangleVerticesData[i*stride+1] = firstModel.get(i*stride+1) + scratch1*blend;
				triangleVerticesData[i*stride+2] = firstModel.get(i*stride+2) + scratch2*blend;
				offset = 3;
				scratch0 = secondModel.get(i*stride+0+offset) - firstModel.get(i*stride+0+offset);
				scratch1 = secondModel.get(i*stride+1+offset) - firstModel.get(i*stride+1+offset);
				scratch2 = secondModel.get(i*stride+2+offset) - firstModel.get(i*stride+2+offset);
				triangleVerticesData[i*stride+0+offset] = firstModel.get(i*stride+0+offset) + scratch0*blend;
				triangleVerticesData[i*stride+1+offset] = firstModel.get(i*stride+1+offset) + scratch1*blend;
				triangleVerticesData[i*stride+2+offset] = firstModel.get(i*stride+2+offset) + scratch2*blend;
				offset = 6;
				scratch0 = secondModel.get(i*stride+0+offset) - firstModel.get(i*stride+0+offset);
				scratch1 = 1.0f-secondModel.get(i*stride+1+offset) - (1.0f-firstModel.get(i*stride+1+offset));
				triangleVerticesData[i*stride+0+offset] = firstModel.get(i*stride+0+offset) + scratch0*blend;
				triangleVerticesData[i*stride+1+offset] = 1.0f-firstModel.get(i*stride+1+offset) + scratch1*blend;
			}
		}else {
			// Three floats per vertex, all of them blended.
			stride = 3;
			for(int i=0;i<firstModel.capacity()/stride;i++) {
				scratch0 = secondModel.get(i*stride+0) - firstModel.get(i*stride+0);
				scratch1 = secondModel.get(i*stride+1) - firstModel.get(i*stride+1);
				scratch2 = secondModel.get(i*stride+2) - firstModel.get(i*stride+2);
				triangleVerticesData[i*stride+0] = firstModel.get(i*stride+0) + scratch0*blend;
				triangleVerticesData[i*stride+1] = firstModel.get(i*stride+1) + scratch1*blend;
				triangleVerticesData[i*stride+2] = firstModel.get(i*stride+2) + scratch2*blend;
			}
		}
		// Both branches end by copying the whole output array into the buffer and rewinding it.
		buffer.position(0);
		buffer.put(triangleVerticesData).position(0);
	}
	/**
	 * Returns the shared output, which the next animate call overwrites.
	 */
	public FloatBuffer getBuffer() {
		return buffer;
	}
	
	public float[] getArray() {
		return triangleVerticesData;
	}
}
