package org.nortavo.livewallpapertulips.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.DateFormat;
import java.util.Date;

import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;

/**
 * Draws the current date and time as white text in a band near the top of the screen, over the
 * scene. The text is painted into a bitmap the size of the band, so its pixels map 1:1 onto the
 * screen, and uploaded again only when the text or the screen size changes.
 */
public class DateTimeOverlay {
	
	protected static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
	protected static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
	protected static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = (3 + 2) * 4;
	
	private FloatBuffer bufferVertices;
	private Paint paint;
	private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	
	private int textureID;
	private String textureText;
	private int textureScreenWidth;
	private int textureScreenHeight;
	
	// reference to the renderer, for its screen size
	private BaseRenderer renderer;
	
	public DateTimeOverlay(BaseRenderer renderer) {
		this.renderer = renderer;
		
		bufferVertices = ByteBuffer.allocateDirect(4 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}
	
	/**
	 * Makes the texture. Call on every new GL context; the text is painted at the next draw.
	 */
	public void initialize() {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		textureID = textures[0];
		
		// The band is screen-wide, so not a power of two: no mipmaps and clamped edges.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		
		textureText = null;
	}
	
	public void drawDateOverlay(IDiffuseShader sh) {
		String text = dateFormat.format(new Date());
		if (!text.equals(textureText) || renderer.screenWidth != textureScreenWidth || renderer.screenHeight != textureScreenHeight) {
			updateTexture(text, renderer.screenWidth, renderer.screenHeight);
		}
		
		// The vertices come from client memory, so no array buffer may be bound.
		renderer.unbindBuffers();
		
		sh.use();
		renderer.setTexture2D(0, textureID, sh.getSTexture());
		
		// Blended by source alpha: a shader's colour mode may tint the band's transparent texels,
		// and they must stay invisible.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		((Buffer) bufferVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
		GLES20.glVertexAttribPointer(sh.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, bufferVertices);
		GLES20.glEnableVertexAttribArray(sh.getRm_Vertex());
		((Buffer) bufferVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
		GLES20.glVertexAttribPointer(sh.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, bufferVertices);
		GLES20.glEnableVertexAttribArray(sh.getRm_TexCoord0());
		
		GLES20.glUniformMatrix4fv(sh.getView_proj_matrix(), 1, false, renderer.getOrthoMatrix(), 0);
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		renderer.checkGlError("glDrawArrays DateTimeOverlay");
	}
	
	/**
	 * Paints the text into a band as wide as the screen and an eighth of its shorter side high, and
	 * places the band one band height below the top edge (the ortho quad spans -1..1 on both axes).
	 */
	private void updateTexture(String text, int screenWidth, int screenHeight) {
		int bandHeight = Math.min(screenWidth, screenHeight) / 8;
		Bitmap bitmap = Bitmap.createBitmap(screenWidth, bandHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setTextSize(bandHeight * 0.5f);
		canvas.drawText(text, screenWidth / 2.0f, bandHeight * 0.65f, paint);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		
		// Bitmap row 0 is its top, uploaded as v = 0, so the top vertices take v = 0.
		float bandSize = 2.0f * bandHeight / screenHeight;
		float top = 1.0f - bandSize;
		float bottom = top - bandSize;
		float[] quad = {
				-1.0f, bottom, -5.0f, 0.f, 1.f,
				1.0f, bottom, -5.0f, 1.f, 1.f,
				-1.0f, top, -5.0f, 0.f, 0.f,
				1.0f, top, -5.0f, 1.f, 0.f};
		((Buffer) bufferVertices).position(0);
		bufferVertices.put(quad);
		
		textureText = text;
		textureScreenWidth = screenWidth;
		textureScreenHeight = screenHeight;
	}
}
