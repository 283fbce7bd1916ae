package org.nortavo.livewallpapertulips.common;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * This class allows the creation of a set of keyframes which can be blended (animated) based on
 * a specified time.
 *
 */
public class AnimationContainer {
	
	/**
	 * Basic animation instance class
	 */
	private Animation animation;

	/**
	 * An array of model containers for loading purposes
	 */
	private ModelContainer[] models;

	/**
	 * Default Constructor
	 */
	public AnimationContainer() {
		animation = new Animation();
	}

	/**
	 * Loads the keyframes into the animation
	 * @param context 	The context of the caller
	 * @param bLoadNormals	Flag which tells the model loader to load normals
	 * @param resourceName	The base name of the keyframe. 
	 * Eg: Keyframes "testmodel1.bin..testmodel3.bin", resourceName should be "testmodel"
	 * @param numKeyframes Number of keyframes to load. In the above example, this would be 3
	 */
	public void loadKeyframes(Context context, Boolean bLoadNormals, String resourceName, int numKeyframes) {		
		loadKeyframes(context, bLoadNormals, resourceName, numKeyframes, false);
	}
	/**
	 * Loads the keyframes into the animation
	 * @param context 	The context of the caller
	 * @param bLoadNormals	Flag which tells the model loader to load normals
	 * @param resourceName	The base name of the keyframe. 
	 * Eg: Keyframes "testmodel1.bin..testmodel3.bin", resourceName should be "testmodel"
	 * @param numKeyframes Number of keyframes to load. In the above example, this would be 3
	 * @param isLooped	Tells the animation to treat it as looped. Keyframe 0 is used as the last
	 * keyframe of the animation, creating a seamless start/end transition.
	 */
	public void loadKeyframes(Context context, Boolean bLoadNormals, String resourceName, int numKeyframes, boolean isLooped ){
		// File names are 1-based: name1.bin, name2.bin and so on. When looped, the last slot
		// reuses keyframe 0 and no file is loaded for it. For example 4 looped keyframes load
		// name1..name3.bin and the fourth slot is name1 again; models[3] stays null.
		models = new ModelContainer[numKeyframes];
		for(int i=0;i<numKeyframes;i++) {
			if(isLooped && i+1==numKeyframes) {
				// Looping needs numKeyframes of at least 2. With 1, models[0] is still null here
				// and getBuffer throws.
				animation.addKeyFrame(models[0].getBuffer());
			}else {
				models[i] = new ModelContainer(context, resourceName+(i+1)+".bin", bLoadNormals.booleanValue());
				animation.addKeyFrame(models[i].getBuffer());
			}
		}
		// Fills the output buffer with the first keyframe, so getBuffer has data before the first
		// animate call.
		animation.animate(0.0f);
	}

	/**
	 * Performs animation
	 * @param time The time point.  Range is 0 to 1 where 0 represents the first keyframe and 1 the
	 * last one; values in between blend the two neighbouring keyframes.
	 */
	public void animate(float time) {
		animation.animate(time);
	} 
	
	public void animate(float time, Boolean bAnimateUV) {
		// Auto-unboxing: a null Boolean throws NullPointerException.
		animation.animate(time, bAnimateUV.booleanValue(), false);
	}
	
	public void animate(float time, Boolean bAnimateUV, Boolean bFlipV) {
		animation.animate(time, bAnimateUV.booleanValue(), bFlipV.booleanValue());
	}
	
	public void animateWithNormals(float time, Boolean bAnimateUV) {
		// Takes the normals layout: stride 8 with UV, otherwise 3.
		animation.animateWithNormals(time, bAnimateUV);
	}

	/**
	 * Gets a buffer with the result of the last animate() call.
	 * @return FloatBuffer containing the latest animation 
	 */
	public FloatBuffer getBuffer() {
		return animation.getBuffer(); 
	}

	/**
	 * Gets an array with the result of the last animate() call.
	 * @return float array containing the latest animation 
	 */
	public float[] getArray() {
		return animation.getArray(); 
	}

}
