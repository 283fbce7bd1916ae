/*
 * Draws a texture over the whole screen as one quad of four vertices, held in a client-side direct
 * FloatBuffer. Each vertex interleaves x, y, z with u, v, so both attributes point at the same
 * buffer with a 20-byte stride. The renderer's orthographic matrix places the ±1 corners, and the
 * triangle strip draws the quad as two triangles.
 */
package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;

public class FullscreenOverlay {
	
	// constants
	protected static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	protected static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
	protected static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = (3 + 2) * 4;
	
	// opengl overlay stuff
	private FloatBuffer bufferVertices;
	protected float[] viewMatrix = new float[16];
	
	// reference to the renderer
	private RendererWithExposedMethods renderer;
	
	public FullscreenOverlay(RendererWithExposedMethods renderer) {
		this.renderer = renderer;
		
		// init gl stuff for fullscreen
		final float FULL_QUAD_COORDS[] = {
				-1.0f, -1.0f, -5.0f, 0.f, 0.f,
				1.0f, -1.0f, -5.0f, 1.f, 0.f,
				-1.0f, 1.0f, -5.0f, 0.f, 1.f,
				1.0f, 1.0f, -5.0f, 1.f, 1.f};	
		ByteBuffer bb;
		bb = ByteBuffer.allocateDirect(FULL_QUAD_COORDS.length * 4);
		bb.order(ByteOrder.nativeOrder());	
		bufferVertices = bb.asFloatBuffer();
		bufferVertices.put(FULL_QUAD_COORDS);
		((Buffer) bufferVertices).position(0);
	}
	
	public void draw(IDiffuseShader sh, int textureID) {
		// Comes first because, while a buffer object is bound to GL_ARRAY_BUFFER,
		// glVertexAttribPointer treats its pointer as an offset into that buffer rather than this
		// client array.
		renderer.unbindBuffers();
		
		sh.use();
		
		// setup texture
		renderer.setTexture2D(0, textureID, sh.getSTexture());
		
		Matrix.setLookAtM(viewMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 10.0f, 0.0f, 1.0f, 0.0f);
		
		// setup buffers
		((Buffer) bufferVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		GLES20.glVertexAttribPointer(sh.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, bufferVertices);
		((Buffer) bufferVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
		GLES20.glEnableVertexAttribArray(sh.getRm_Vertex());
		// The buffer position was moved to 3 just before, so this pointer starts at the first u
		// value.
		GLES20.glVertexAttribPointer(sh.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, bufferVertices);
		GLES20.glEnableVertexAttribArray(sh.getRm_TexCoord0());
		
		// ortho matrix
		GLES20.glUniformMatrix4fv(sh.getView_proj_matrix(), 1, false, renderer.getOrthoMatrix(), 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		renderer.checkGlError("glDrawArrays FullscreenQuad");
	}
	
}
