package org.nortavo.livewallpapertulips.common;

/**
 * Maps a looping 0..1 timer onto a cycle of keyframes: the pair of frames to blend and the blend
 * factor. After the last frame it blends back into the first, so the loop has no jump.
 */
public class CombinedAnimation {
	
	private int framesCount;
	private int start;
	private int end;
	private float currentCoeff;
	
	public CombinedAnimation(int frames) {
		framesCount = frames;
	}
	
	/**
	 * For example, with 5 frames t = 0.5 gives frames 2 and 3 blended half way.
	 */
	public void animate(float t) {
		float position = t * framesCount;
		int frame = (int) Math.floor(position);
		currentCoeff = MathUtils.clamp(position - frame, 0.0f, 1.0f);
		start = ((frame % framesCount) + framesCount) % framesCount;
		end = (start + 1) % framesCount;
	}
	
	public int getFramesCount() {
		return framesCount;
	}
	
	public int getStart() {
		return start;
	}
	
	public int getEnd() {
		return end;
	}
	
	public float getCurrentCoeff() {
		return currentCoeff;
	}
}
