package org.nortavo.livewallpapercandlefree;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.ModelContainer;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.bonsai.shaders.LightmapShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

/**
 * The candle scene: a candle on a wooden table with its flame and flickering shadow. The view turns
 * around the candle at the chosen speed, swipes push it, and the battery level sets how tall the
 * candle still is.
 */
public class CandleRendererFree extends BaseRenderer implements RendererWithExposedMethods {

	private static final float CANDLE_HEIGHT = 1.5f;
	private static final float WICK_LENGTH = 0.08f;
	private static final float FLAME_SIZE = 0.5f;
	private static final float FLICKER_PERIOD = 1500;
	private static final int SHADOW_KEYFRAMES = 4;

	private static final float CAMERA_DISTANCE = 6f;
	private static final float CAMERA_TARGET_Y = 0.6f;
	private static final float REST_PITCH = 25;
	private static final float PITCH_RANGE = 10;

	private static final float FOV_LANDSCAPE = 40;
	private static final float FOV_PORTRAIT = 60;

	private DiffuseShader shaderDiffuse;
	private LightmapShader shaderLightmap;

	private FullModel fmTable;
	private FullModel fmCandle;
	private FullModel fmFlame;

	private String woodTexture = "wood2.pkm";
	private boolean bAutoRotate = true;
	private float autoRotationSpeed = 1;
	private float rotationImpulse;
	private float candleHeight = CANDLE_HEIGHT;
	private RotatingTimer timerFlicker = new RotatingTimer(FLICKER_PERIOD);

	public CandleRendererFree(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);
		TAG = "CandleRendererFree";
		anglePitch = REST_PITCH;
	}

	@Override
	protected void createShaders() {
		shaderDiffuse = new DiffuseShader();
		shaderLightmap = new LightmapShader();
	}

	@Override
	protected void loadModels() {
	}

	@Override
	protected void loadTextures() {
	}

	/**
	 * Runs on each new surface: the new context holds none of the buffers and textures, so all are
	 * uploaded again, and a wood texture set since the last load takes effect here.
	 */
	@Override
	protected void loadGLData() {
		Context context = mWallpaper.getContext();
		// The table carries two UV sets (diffuse and lightmap), 7 floats per vertex.
		fmTable = loadModel(new ModelContainer(context, "models/table.bin", false, true));
		fmTable.textureID = getGLLoader().loadETC1Texture("textures/" + woodTexture);
		fmTable.lightMapID = getGLLoader().loadETC1Texture("textures/lightmap.pkm");

		fmCandle = loadModel(new ModelContainer(context, "models/candle.bin"));
		fmCandle.textureID = getGLLoader().loadETC1Texture("textures/wax.pkm");
		// Looped: shadow1..3.bin, the last slot returns to the first, so the flicker has no seam.
		fmCandle.shadow = new AnimationContainer();
		fmCandle.shadow.loadKeyframes(context, false, "models/shadow", SHADOW_KEYFRAMES, true);
		fmCandle.shadowID = getGLLoader().loadETC1Texture("textures/shadow.pkm");

		fmFlame = loadModel(new ModelContainer(context, "models/flame.bin"));
		fmFlame.textureID = getGLLoader().loadETC1Texture("textures/flame.pkm");
	}

	/**
	 * Uploads the model's vertices to a new GL buffer; they are drawn as plain triangles.
	 */
	private FullModel loadModel(ModelContainer model) {
		FullModel fm = new FullModel();
		fm.model = model;
		FloatBuffer buffer = model.getBuffer();
		int[] ids = new int[1];
		GLES20.glGenBuffers(1, ids, 0);
		fm.bufferCoordsID = ids[0];
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fm.bufferCoordsID);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buffer.capacity() * 4, buffer, GLES20.GL_STATIC_DRAW);
		fm.numIndeces = model.getNumPolys();
		checkGlError("loadModel");
		return fm;
	}

	@Override
	public void freeGLResources() {
	}

	@Override
	public void setXOffset(float xOffset) {
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		super.onSurfaceChanged(glUnused, width, height);
		startTimeMillis = getSystemTime();
		framesCount = 0;

		float ratio = height > 0 ? (float) width / height : 1;
		setFOV(mProjMatrix, width >= height ? FOV_LANDSCAPE : FOV_PORTRAIT, ratio, 1f, 50f);

		lastFrameTime = getSystemTime();
	}

	@Override
	public void onDrawFrame(GL10 glUnused) {
		long currentFrameTime = getSystemTime();
		long elapsed = currentFrameTime - lastFrameTime;

		// A swipe's impulse keeps (1 - dt/600) of itself each frame until it falls below the auto
		// speed, then snaps to that speed in its own direction, or to 0 with auto-rotate off.
		rotationImpulse *= (1 - elapsed / 600f);
		if (Math.abs(rotationImpulse) < autoRotationSpeed) {
			if (bAutoRotate)
				rotationImpulse = rotationImpulse < 0 ? -autoRotationSpeed : autoRotationSpeed;
			else
				rotationImpulse = 0;
		}
		if (Math.abs(rotationImpulse) > 30)
			rotationImpulse = Math.signum(rotationImpulse) * 30;

		angleYaw += (elapsed / 350f) * rotationImpulse;
		angleYaw %= 360;

		timerFlicker.iterate(currentFrameTime, lastFrameTime);
		drawObjects();

		framesCount++;
		if (bDebug && (framesCount % 100 == 0)) {
			fps = (framesCount * 1000) / (float) (getSystemTime() - startTimeMillis);
			Log.d(TAG, "fps: " + fps);
		}
		lastFrameTime = currentFrameTime;
	}

	@Override
	protected void drawObjects() {
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_CULL_FACE);

		// The camera looks down at the candle by anglePitch and circles it by angleYaw.
		Matrix.setLookAtM(mVMatrix, 0, 0, CAMERA_TARGET_Y, CAMERA_DISTANCE, 0, CAMERA_TARGET_Y, 0, 0, 1, 0);
		rotateMatrix(mVMatrix, 0, anglePitch, 1, 0, 0);
		rotateMatrix(mVMatrix, 0, angleYaw, 0, 1, 0);

		float flicker = (float) Math.sin(timerFlicker.getTimer() * 2 * Math.PI * 3);

		// Table: the lightmap's mid grey gives the flame's light colour, which flickers with it.
		shaderLightmap.use();
		calculateMVPMatrix(0, 0, 0, 0, 0, 0, 1, 1, 1);
		GLES20.glUniform4f(shaderLightmap.getAmbient(), 0.1f, 0.08f, 0.06f, 1);
		GLES20.glUniform4f(shaderLightmap.getDiffuse(), 0.95f + 0.05f * flicker, 0.8f + 0.05f * flicker, 0.6f, 1);
		setTexture2D(0, fmTable.textureID, shaderLightmap.getBaseMap());
		setTexture2D(1, fmTable.lightMapID, shaderLightmap.getLightMap());
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fmTable.bufferCoordsID);
		GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_TexCoordDiffuse());
		GLES20.glEnableVertexAttribArray(shaderLightmap.getRm_TexCoordLm());
		GLES20.glVertexAttribPointer(shaderLightmap.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 7 * 4, 0);
		GLES20.glVertexAttribPointer(shaderLightmap.getRm_TexCoordDiffuse(), 2, GLES20.GL_FLOAT, false, 7 * 4, 3 * 4);
		GLES20.glVertexAttribPointer(shaderLightmap.getRm_TexCoordLm(), 2, GLES20.GL_FLOAT, false, 7 * 4, 5 * 4);
		GLES20.glUniformMatrix4fv(shaderLightmap.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, fmTable.numIndeces);
		checkGlError("drawTable");

		shaderDiffuse.use();

		// Shadow: keyframes blended by the flicker timer, multiplied onto the table.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
		fmCandle.shadow.animate(timerFlicker.getTimer());
		calculateMVPMatrix(0, 0, 0, 0, 0, 0, 1, 1, 1);
		unbindBuffers();
		FloatBuffer shadow = fmCandle.shadow.getBuffer();
		drawDiffuse(fmCandle.shadowID, shadow, shadow.capacity() / 5);
		GLES20.glDisable(GLES20.GL_BLEND);

		// Candle: the unit column scaled to the height the battery leaves.
		calculateMVPMatrix(0, 0, 0, 0, 0, 0, 1, candleHeight, 1);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fmCandle.bufferCoordsID);
		drawDiffuse(fmCandle.textureID, null, fmCandle.numIndeces);

		// Flame: an upright sprite standing on the wick at the top of the wax, added to the scene.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		GLES20.glDepthMask(false);
		float flameSize = FLAME_SIZE * (1 + 0.1f * flicker);
		calculateMVPMatrixForSprite(0, candleHeight + WICK_LENGTH, 0, flameSize, flameSize, flameSize, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fmFlame.bufferCoordsID);
		drawDiffuse(fmFlame.textureID, null, fmFlame.numIndeces);
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Draws x, y, z, u, v triangles with the diffuse shader and mMVPMatrix, from the bound array
	 * buffer when vertices is null, else from client memory.
	 */
	private void drawDiffuse(int textureID, FloatBuffer vertices, int count) {
		setTexture2D(0, textureID, shaderDiffuse.getSTexture());
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());
		if (vertices == null) {
			GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
			GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);
		} else {
			vertices.position(0);
			GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 5 * 4, vertices);
			vertices.position(3);
			GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 5 * 4, vertices);
			vertices.position(0);
		}
		GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
		checkGlError("drawDiffuse");
	}

	/**
	 * The wood texture of the table, an ETC1 asset under textures/; used from the next load.
	 */
	public void setWoodTexture(String woodTexture) {
		this.woodTexture = woodTexture;
	}

	public void setAutoRotate(boolean autoRotate) {
		bAutoRotate = autoRotate;
	}

	/**
	 * The speed preference (1 to 8); the default 4 turns the view 1/350 degree per ms.
	 */
	public void setSpeed(int speed) {
		autoRotationSpeed = speed / 4f;
	}

	/**
	 * A swipe pushes the view the way it went (right turns the yaw up), with or without
	 * auto-rotate; the push is capped to 30 on the next frame and then decays.
	 */
	public void changeSpeed(float dx) {
		rotationImpulse = dx < 0 ? -50 : 50;
	}

	/**
	 * The charge as a fraction, clamped to 0..1: the candle is that part of its full height, with
	 * wick and flame on top of the wax.
	 */
	public void setBatteryLevel(float level) {
		candleHeight = CANDLE_HEIGHT * Math.max(0f, Math.min(1f, level));
	}

	/**
	 * The launcher's vertical offset, 0..1: 0.5 is the rest pitch, the ends tilt the view by
	 * PITCH_RANGE degrees either way.
	 */
	@Override
	public void setYOffset(float yOffset) {
		super.setYOffset(yOffset);
		anglePitch = REST_PITCH + (yOffset - 0.5f) * 2 * PITCH_RANGE;
	}
}
