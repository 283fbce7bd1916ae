/*
 * Draws a museum-room wallpaper scene with OpenGL ES: ten room meshes sharing one texture, flame
 * billboards that flicker, and rotating dust point sprites, all placed by the current preset. Each
 * frame, onDrawFrame decays or restores the yaw impulse and steps three rotating timers.
 * drawObjects then clears the screen, moves the camera along a path between a preset camera pair's
 * start and end, and draws an opaque pass, a blended flame pass and an additive dust pass, in that
 * order. When the camera timer wraps, randomizeCamera picks a different pair. The setters only
 * store values: color mode applies when createShaders next runs, and setPreset drops the models so
 * loadGLData loads the new room.
 */
package org.nortavo.livewallpapertulips.common.museum;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.museum.shaders.DiffuseAlphaShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteShader;

public class MuseumRenderer extends BaseRenderer implements RendererWithExposedMethods {

	private static final int MODELS_COUNT = 10;

	private static final float DUST_ROTATION_SPEED = 8.003333E06f;
	private static final float RANDOM_CAMERA_PERIOD = 10000;
	private static final float FLAME_FLICKER_SPEED = 700;
	private static final float DUST_SCALE = 3.75f;
	public static final float DUST_SPRITE_SIZE = 0.33f;

	protected static final float FOV_NORMAL = 1.0f;
	private static final float FOV_LANDSCAPE = 60;
	private static final float FOV_PORTRAIT = 70;
	private static final float Z_NEAR = 20;
	private static final float Z_FAR = 20000;

	protected DiffuseShader shaderDiffuse;
	protected DiffuseAlphaShader shaderDiffuseAlpha;
	protected PointSpriteScaledColoredShader shaderPointSprite;

	/**
	 * Scales the camera path interval, so a larger value makes each camera move last longer.
	 */
	protected float speedMultiplier = 1.0f;

	private boolean bAutoRotate = true;
	private float autoRotationSpeed = 1.0f;
	private Boolean bRotationImpulse = true;
	private boolean bResetScene = false;
	/**
	 * Starts at 0, so the first frame treats it as decayed and, with auto-rotate on, sets it to
	 * autoRotationSpeed, which is 1 by default; after that the decay step is skipped while it
	 * stays exactly 1 or -1.
	 */
	private float rotationImpulse;
	private Boolean bDrawDust = true;
	private ColorMode colorMode = ColorMode.Normal;
	private int currentPreset = 0;
	private int currentRandomCamera = 0;
	private int textureModel;
	/**
	 * Point sprite size in pixels, set from the screen size in onSurfaceChanged and passed to the
	 * shader's thickness uniform.
	 */
	protected float dustSpriteSize;

	private Point3D tempVec3Position = new Point3D();
	private Point3D tempVec3Rotation = new Point3D();
	private RotatingTimer timerDustRotation;
	private RotatingTimer timerRandomCamera;
	private RotatingTimer timerFlamesFlicker;
	private FullModel[] models = new FullModel[MODELS_COUNT];
	private FullModel fmFlame;
	private FullModel fmDust;
	/**
	 * Written by positionCamera each frame and read by getFlameAngle, so the flames face the
	 * camera of the current frame.
	 */
	private Point3D cameraPosition = new Point3D(0, 0, 800);

	protected Boolean bCleanUpCache = false;

	public MuseumRenderer(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);

		bDebug = false;
		timerDustRotation = new RotatingTimer(DUST_ROTATION_SPEED);
		timerRandomCamera = new RotatingTimer(RANDOM_CAMERA_PERIOD * speedMultiplier);
		timerFlamesFlicker = new RotatingTimer(FLAME_FLICKER_SPEED);
		randomizeCamera();
	}

	protected ShaderPreprocessing[] getFragmentPreprocessing() {
		ShaderPreprocessing[] emptyPreprocessing = new ShaderPreprocessing[0];

		switch (colorMode) {
		case Normal:
			return emptyPreprocessing;
		case Grayscale:
			ShaderPreprocessing[] grayscalePreps = new ShaderPreprocessing[2];
			grayscalePreps[0] = new ShaderPreprocessing("/*UNIFORMS*/",
					"vec4 grayscale(in vec4 color) {\n"
							+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;"
							+ "\n  return vec4(y, y, y, color.a);" + "\n}\n");
			grayscalePreps[1] = new ShaderPreprocessing("/*POST_FRAGMENT*/",
					"gl_FragColor = grayscale(gl_FragColor);");
			return grayscalePreps;
		case BlackAndWhite:
			ShaderPreprocessing[] bwPreps = new ShaderPreprocessing[2];
			bwPreps[0] = new ShaderPreprocessing(
					"/*UNIFORMS*/",
					"vec4 grayscale(in vec4 color) {\n"
							+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;"
							+ "\n  return vec4(y, y, y, color.a);"
							+ "\n}\n"
							+ "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n" + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n");
			bwPreps[1] = new ShaderPreprocessing("/*POST_FRAGMENT*/",
					"gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));");

			return bwPreps;
		case Sepia:
			ShaderPreprocessing[] sepiaPreps = new ShaderPreprocessing[2];
			sepiaPreps[0] = new ShaderPreprocessing(
					"/*UNIFORMS*/",
					"vec4 grayscale(in vec4 color) {\n"
							+ "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;"
							+ "\n  return vec4(y, y, y, color.a);"
							+ "\n}\n"
							+ "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n" + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n");
			sepiaPreps[1] = new ShaderPreprocessing("/*POST_FRAGMENT*/",
					"gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));");
			return sepiaPreps;
		case HighContrast:
			ShaderPreprocessing[] highContrastPreps = new ShaderPreprocessing[2];
			highContrastPreps[0] = new ShaderPreprocessing(
					"/*UNIFORMS*/",
					"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n" + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n");
			highContrastPreps[1] = new ShaderPreprocessing("/*POST_FRAGMENT*/",
					"gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.33);");
			return highContrastPreps;
		case LowContrast:
			ShaderPreprocessing[] lowContrastPreps = new ShaderPreprocessing[2];
			lowContrastPreps[0] = new ShaderPreprocessing(
					"/*UNIFORMS*/",
					"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n"
							+ "{\n" + "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n"
							+ "}\n");
			lowContrastPreps[1] = new ShaderPreprocessing("/*POST_FRAGMENT*/",
					"gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);");
			return lowContrastPreps;

		}

		return emptyPreprocessing;
	}

	/**
	 * Reads colorMode at build time, so a later setColorMode has no effect until the shaders are
	 * created again. Both diffuse shaders get the same color-mode code; the point sprite shader
	 * gets none.
	 */
	@Override
	protected void createShaders() {
		ShaderPreprocessing[] fragmentPreprocessing = getFragmentPreprocessing();
		shaderDiffuse = new DiffuseShader(null, fragmentPreprocessing);
		shaderDiffuseAlpha = new DiffuseAlphaShader(null, fragmentPreprocessing);
		shaderPointSprite = new PointSpriteScaledColoredShader();
	}

	@Override
	public void freeGLResources() {
	}

	@Override
	public void setXOffset(float xOffset) {
	}

	/**
	 * Runs the base cleanup, then asks the JVM for a garbage collection.
	 */
	@Override
	protected void clearCache() {
		super.clearCache();

		System.gc();
	}

	private Presets.Preset getPreset() {
		return Presets.presets[currentPreset];
	}

	@Override
	protected void loadModels() {
		// models and textures are loaded in loadGLData
	}

	@Override
	protected void loadTextures() {
	}

	/**
	 * Loads the meshes named "models/<room>/1" through "/10" for the current preset, plus the
	 * flame and dust models and their textures. On ES 3.2 the room texture comes from the .astc
	 * file, otherwise from the ETC2 .pkm file.
	 */
	@Override
	protected void loadGLData() {
		Presets.Preset preset = getPreset();
		for (int i = 0; i < MODELS_COUNT; i++) {
			models[i] = FullModel.loadModel(models[i], mWallpaper.getContext(),
					"models/" + preset.roomName + "/" + (i + 1), true);
		}

		// load flame
		fmFlame = FullModel.loadModel(fmFlame, mWallpaper.getContext(), "models/flame-single");

		// load dust
		fmDust = FullModel.loadModel(fmDust, mWallpaper.getContext(), "models/particles_20");

		fmFlame.setDiffuseID(getGLLoader().loadETC2Texture("textures/flame.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
		fmFlame.setAlphaID(getGLLoader().loadETC2Texture("textures/flame-alpha.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
		fmDust.setDiffuseID(getGLLoader().loadETC2Texture("textures/dust.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));

		if (isES32()) {
			textureModel = getGLLoader().loadAstcRgbaTexture("textures/" + preset.roomName + ".astc");
		} else {
			textureModel = getGLLoader().loadETC2Texture("textures/" + preset.roomName + ".pkm",
					GLES30.GL_COMPRESSED_RGB8_ETC2);
		}
	}

	/**
	 * The yaw impulse decays in proportion to elapsed time. For example, a 60 ms frame multiplies
	 * it by 0.9. Once its magnitude falls below autoRotationSpeed, it snaps to that speed with its
	 * sign kept when auto-rotate is on, or to 0 when it is off.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) {

		long currTimeMillis = getSystemTime();

		if (rotationImpulse != 1.0f && rotationImpulse != -1.0f) {
			rotationImpulse *= (1.0f - (System.currentTimeMillis() - lastFrameTime) / 600.0f);
			if (Math.abs(rotationImpulse) < autoRotationSpeed * 1.0f) {
				if (bAutoRotate) {
					if (rotationImpulse < 0.0f) {
						rotationImpulse = -1.0f * autoRotationSpeed;
					} else {
						rotationImpulse = 1.0f * autoRotationSpeed;
					}
				} else {
					rotationImpulse = 0.0f;
				}
			}
		}

		// actual angle change is varied depending on time passed since last
		// frame
		if (Math.abs(rotationImpulse) > 30) {
			// better not to have impulse degree to be too large
			if (rotationImpulse < 0.0f) {
				rotationImpulse = -30;
			} else {
				rotationImpulse = 30;
			}
		}
		// Yaw grows by elapsed ms / 350 times the impulse, so 35 ms at impulse 1 adds 0.1 degrees.
		// The clamp above caps this at 3 degrees for the same frame.
		angleYaw += (System.currentTimeMillis() - lastFrameTime) / 350.0f * rotationImpulse;

		angleYaw %= 360;

		updateTimers(currTimeMillis, lastFrameTime);

		drawObjects();

		framesCount++;

		// Average fps since the last surface change: 300 frames over 10000 ms gives 30.
		if (bDebug && framesCount % 100 == 0) {
			fps = (framesCount * 1000) / (getSystemTime() - startTimeMillis);
			Log.d(TAG, "fps: " + fps);
		}

		// Stored after drawing so that the next frame's elapsed time covers this frame's work.
		lastFrameTime = currTimeMillis;
		syncFPS();
	}

	/**
	 * Reads the camera timer before stepping it, so that a smaller value afterwards can be taken
	 * as a new cycle and trigger a new camera pair.
	 */
	protected void updateTimers(long currTimeMillis, long lastFrameTime) {

		float prevTimerLength = timerRandomCamera.getTimer();
		timerDustRotation.iterate(currTimeMillis, lastFrameTime);
		timerRandomCamera.iterate(currTimeMillis, lastFrameTime);
		timerFlamesFlicker.iterate(currTimeMillis, lastFrameTime);

		if (timerRandomCamera.getTimer() < prevTimerLength) {
			randomizeCamera();
		}
	}

	/**
	 * Uses the camera timer as the blend factor between the start and end pose of the active
	 * camera pair. The rotation angles are in radians and are converted to degrees by 57.2958.
	 */
	protected void positionCamera(double currTimeMillis) {
		Presets.Preset preset = getPreset();
		Presets.CameraPositionsPair currentCamera = preset.cameras[currentRandomCamera];
		float timer = timerRandomCamera.getTimer();

		tempVec3Position.x = currentCamera.start.position.x + timer
				* (currentCamera.end.position.x - currentCamera.start.position.x);
		tempVec3Position.y = currentCamera.start.position.y + timer
				* (currentCamera.end.position.y - currentCamera.start.position.y);
		tempVec3Position.z = currentCamera.start.position.z + timer
				* (currentCamera.end.position.z - currentCamera.start.position.z);

		{
			// Copied out for getFlameAngle, which runs later in the same frame.
			cameraPosition.x = tempVec3Position.x;
			cameraPosition.y = tempVec3Position.y;
			cameraPosition.z = tempVec3Position.z;
		}

		tempVec3Rotation.x = currentCamera.start.rotation.x + timer
				* (currentCamera.end.rotation.x - currentCamera.start.rotation.x);
		tempVec3Rotation.y = currentCamera.start.rotation.y + timer
				* (currentCamera.end.rotation.y - currentCamera.start.rotation.y);
		tempVec3Rotation.z = currentCamera.start.rotation.z + timer
				* (currentCamera.end.rotation.z - currentCamera.start.rotation.z);

		// Builds the view matrix: rotate about X offset by -π/2, then about Z by rotation.y, then
		// about Y by rotation.z, then translate by the negated position so the world moves
		// opposite to the camera.
		Matrix.setIdentityM(mVMatrix, 0);
		Matrix.rotateM(mVMatrix, 0, (tempVec3Rotation.x - 1.5707964f) * 57.2958f, 1, 0, 0);
		Matrix.rotateM(mVMatrix, 0, (tempVec3Rotation.y) * 57.2958f, 0, 0, 1);
		Matrix.rotateM(mVMatrix, 0, (tempVec3Rotation.z) * 57.2958f, 0, 1, 0);
		Matrix.translateM(mVMatrix, 0, -tempVec3Position.x, -tempVec3Position.y, -tempVec3Position.z);
	}

	@Override
	protected void drawObjects() {
		long currTimeMillis = getSystemTime();
		prepareDrawObjects(currTimeMillis);
		performDrawObjects(currTimeMillis);
	}

	protected void prepareDrawObjects(long currTimeMillis) {
	}

	/**
	 * Binds the default framebuffer and clears color and depth before culling back faces. The
	 * camera and projection must be set before drawSceneObjects, because every draw reads mVMatrix
	 * and mProjMatrix.
	 */
	protected void performDrawObjects(long currTimeMillis) {
		GLES20.glClearColor(0.26f, 0.14f, 0.09f, 1f);
		GLES20.glColorMask(true, true, true, true);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		positionCamera(currTimeMillis);
		// Recomputes the projection every frame with the current m_zoom, which replaces the matrix
		// set in onSurfaceChanged.
		setFOV();
		drawSceneObjects(currTimeMillis);
	}

	/**
	 * Order matters. The opaque room goes first with depth writes on. The flames follow with depth
	 * writes off and premultiplied-alpha blending, so they are hidden by the walls but do not hide
	 * each other. Additive dust comes last. Blend is off and depth writes are back on afterwards.
	 */
	protected void drawSceneObjects(long currTimeMillis) {
		Presets.Preset preset = getPreset();

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);

		shaderDiffuse.use();
		setTexture2D(0, textureModel, shaderDiffuse.getSTexture());

		// All ten room meshes share textureModel on unit 0 and are drawn at the origin with
		// uniform scale 200.
		for (int i = 0; i < models.length; i++) {
			drawDiffuseVBOTranslatedRotatedScaled(shaderDiffuse, models[i], 0, 0, 0, 0, 0, 0, 200, 200, 200);
		}

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		shaderDiffuseAlpha.use();
		setTexture2D(0, fmFlame.getDiffuseID(), shaderDiffuseAlpha.getSTexture());
		setTexture2D(1, fmFlame.getAlphaID(), shaderDiffuseAlpha.getAlphaTexture());
		for (int i = 0; i < preset.flames.length; i++) {
			drawFlame(preset.flames[i], i);
		}

		if (bDrawDust) {

			// Additive blending, so overlapping dust sprites brighten and never darken the scene.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

			shaderPointSprite.use();
			setTexture2D(0, fmDust.getDiffuseID(), shaderPointSprite.getTex0());

			GLES20.glUniform1f(shaderPointSprite.getuThickness(), dustSpriteSize);
			GLES20.glUniform4f(shaderPointSprite.getColor(), 0.09f, 0.09f, 0.09f, 1.0f);

			// All dust clusters share one angle, applied equally on all three axes.
			float dustRotationAngle = timerDustRotation.getTimer() * 360;

			for (int i = 0; i < preset.dust.length; i++) {
				drawPointSpritesVBOTranslatedRotatedScaled(shaderPointSprite, fmDust, preset.dust[i].x,
						preset.dust[i].y, preset.dust[i].z, dustRotationAngle, dustRotationAngle, dustRotationAngle,
						DUST_SCALE, DUST_SCALE, DUST_SCALE);
			}
		}

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}

	/**
	 * The flame index is passed as the phase offset so neighbouring flames flicker out of step.
	 * sin + cos lies in [-2, 2], so flaming stays in [0, 1] and the Z scale varies between 110 and
	 * 160. The model is turned about Z to face the camera.
	 */
	private void drawFlame(Point3D position, float offset) {

		// The timer is scaled by 4π, giving two sine periods for each unit of the timer.
		double flickerPhase = timerFlamesFlicker.getTimer() * 6.2831855f * 2.0f + offset;
		float flaming = (float) (Math.sin(flickerPhase) + 2.0 + Math.cos(flickerPhase * 3.31)) / 4.0f;

		shaderDiffuseAlpha.drawModel(this, fmFlame, position.x, position.y, position.z, 0, 0,
				(getFlameAngle(position.x, position.y) + 1.5707964f) * 57.2958f, 100, 100, 110 + 50 * flaming);
	}
	
	/**
	 * Returns the angle in radians in the XY plane from the flame to the camera position stored by
	 * positionCamera.
	 */
	private float getFlameAngle(float x, float y) {
		double xDiff = cameraPosition.x - x;
		double yDiff = cameraPosition.y - y;
		return (float) Math.atan2(yDiff, xDiff);
	}

	/**
	 * Expects vertices packed as three shorts for position and two shorts for texture coordinates,
	 * in a 12-byte stride. Texture coordinates start at byte 6, and the last 2 bytes of each
	 * vertex are skipped. The index count is passed as three times getNumIndeces().
	 */
	protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel fm, float tx, float ty,
			float tz, float rx, float ry, float rz, float sx, float sy, float sz) {

		bindBuffers(fm);
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_SHORT, false, 3 * 4, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_SHORT, false, 3 * 4, 6);

		calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");

	}

	/**
	 * Reads only position from a 20-byte stride of five floats. The same index buffer is drawn as
	 * points, one sprite per index.
	 */
	protected void drawPointSpritesVBOTranslatedRotatedScaled(PointSpriteShader shader, FullModel fm, float tx,
			float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {

		bindBuffers(fm);

		GLES20.glEnableVertexAttribArray(shader.getaPosition());
		GLES20.glVertexAttribPointer(shader.getaPosition(), 3, GLES20.GL_FLOAT, false, 5 * 4, 0);

		calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);
		GLES20.glUniformMatrix4fv(shader.getuMvp(), 1, false, mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_POINTS, fm.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");

	}

	/**
	 * Restarts the fps counters and resets lastFrameTime, so the first frame after a resize does
	 * not see a large elapsed time. A height of 0 keeps the aspect ratio at 1.
	 */
	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		super.onSurfaceChanged(glUnused, width, height);
		clearCache();
		startTimeMillis = getSystemTime();
		framesCount = 0;

		float ratio = 1;
		if (height > 0) {
			ratio = (float) width / height;
		}

		if (width >= height) {
			setFOV(mProjMatrix, FOV_LANDSCAPE, ratio, Z_NEAR, Z_FAR);
		} else {
			setFOV(mProjMatrix, FOV_PORTRAIT, ratio, Z_NEAR, Z_FAR);
		}

		screenWidth = width;
		screenHeight = height;
		// Sprite size follows the shorter screen side: 0.33 × 1080 gives 356.4 on a 1080×1920
		// screen.
		dustSpriteSize = DUST_SPRITE_SIZE * Math.min(screenHeight, screenWidth);

		lastFrameTime = getSystemTime();
	}

	protected void setFOV() {
		setFOV(screenWidth, screenHeight);
	}

	protected void setFOV(int width, int height) {
		setCameraFOV(FOV_NORMAL, width, height);
	}

	/**
	 * Landscape uses 60 degrees and portrait 70 degrees, each times factor, and each unit of
	 * m_zoom adds 10 degrees. With factor 1 and zoom 0, that is exactly 60 or 70.
	 */
	protected void setCameraFOV(float factor, int width, int height) {
		float ratio = 1;
		if (screenHeight > 0) {
			ratio = (float) width / height;
		}

		float fov;
		if (width >= height) {
			fov = FOV_LANDSCAPE * factor + 10 * m_zoom;
		} else {
			fov = FOV_PORTRAIT * factor + 10 * m_zoom;
		}
		setFOV(mProjMatrix, fov, ratio, Z_NEAR, Z_FAR);

	}

	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		super.onSurfaceCreated(glUnused, config);

		// A one-shot request: the cache is cleared on the next surface creation and the flag is
		// then reset.
		if (bCleanUpCache) {
			clearCache();
			bCleanUpCache = false;
		}
	}

	public void setResetScene(boolean bResetScene) {
		this.bResetScene = bResetScene;
	}

	public void setSpeed(float speed) {
		speedMultiplier = speed;
		// A larger multiplier lengthens each camera path: speed = 2 gives an interval of 20000.
		timerRandomCamera.setInterval(RANDOM_CAMERA_PERIOD * speedMultiplier);
	}

	public void setDrawDust(Boolean bDrawDust) {
		this.bDrawDust = bDrawDust;
	}

	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

	/**
	 * Replaces the model array with empty slots and clears the cache, so the next loadGLData loads
	 * the new room. The camera index is not reset, and it is used with the new preset's camera
	 * list.
	 */
	public void setPreset(int chosenPreset) {
		currentPreset = chosenPreset;
		models = new FullModel[MODELS_COUNT];
		clearCache();
	}

	private void randomizeCamera() {
		// Steps forward by 1 to n-2. With 5 cameras the step is 1, 2 or 3, so the pick never
		// repeats the current camera or lands on the one just before it. With 2 cameras the step
		// is always 1, so they alternate.
		int camerasSize = getPreset().cameras.length;

		// add random (0 < n < cameraSize -1) to current camera counter
		currentRandomCamera = (currentRandomCamera + 1 + (int) (Math.random() * (camerasSize - 2))) % camerasSize;
	}
}
