package org.nortavo.livewallpapertulips.common;

/**
 * An opaque colour given as 0..255 channels and held as 0..1 floats, ready for glUniform4f.
 */
public class GLColor {
	
	public float r;
	public float g;
	public float b;
	public float a = 1.0f;
	
	public GLColor(int r, int g, int b) {
		this.r = r / 255.0f;
		this.g = g / 255.0f;
		this.b = b / 255.0f;
	}
}
