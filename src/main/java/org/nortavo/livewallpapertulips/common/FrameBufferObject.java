package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;

/**
 * An offscreen framebuffer with a colour texture and a depth texture attached. The textures are
 * made by the caller; createGLData only generates the framebuffer and attaches them.
 */
public class FrameBufferObject {
	
	private int framebufferHandle = -1;
	private int textureHandle = -1;
	private int depthTextureHandle = -1;
	private int width;
	private int height;
	
	public void createGLData() {
		int[] handles = new int[1];
		GLES20.glGenFramebuffers(1, handles, 0);
		framebufferHandle = handles[0];
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandle);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureHandle, 0);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTextureHandle, 0);
		
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}
	
	public int getFramebufferHandle() {
		return framebufferHandle;
	}
	
	public void setTextureHandle(int textureHandle) {
		this.textureHandle = textureHandle;
	}
	
	public void setDepthTextureHandle(int depthTextureHandle) {
		this.depthTextureHandle = depthTextureHandle;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
}
