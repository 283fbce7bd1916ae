/*
 * Renders an OpenGL ES mountain scene for the live wallpaper: terrain tiles with water, a sky
 * dome, drifting clouds, a camera-facing sun flare and flocks of animated birds. Each frame
 * onDrawFrame decays the touch yaw impulse, advances the timers and camera interpolator, then
 * drawObjects reloads time-of-day textures if needed, clears the default framebuffer, places the
 * camera, sets the projection and draws. The current time of day picks a TimeOfDayPreset whose
 * texture names, fog, sun and cloud colours every draw method reads. loadGLData must run before
 * drawing, and setters called from outside only store flags or values that later frames pick up.
 */
package org.nortavo.livewallpapertulips.common.mountains;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.CombinedAnimation;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.MathUtils;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.camera.CameraMode;
import org.nortavo.livewallpapertulips.common.camera.CameraPositionInterpolator;
import org.nortavo.livewallpapertulips.common.dunes.shaders.DiffuseColoredShader;
import org.nortavo.livewallpapertulips.common.dynamictime.DynamicTimeOfDay;
import org.nortavo.livewallpapertulips.common.dynamictime.TimeOfDay;
import org.nortavo.livewallpapertulips.common.mountains.shaders.TerrainShader;
import org.nortavo.livewallpapertulips.common.mountains.shaders.TerrainWaterShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.animation.DiffuseATColoredAnimatedShader;
import org.nortavo.livewallpapertulips.common.utils.BoundingBoxVisibility;

public class MountainsRenderer extends BaseRenderer implements RendererWithExposedMethods {
	
	/**
	 * Zoom factor passed by setFOV to setCameraFOV; 1.0 leaves the 60 degree landscape or 70
	 * degree portrait angle unchanged.
	 */
	protected static final float FOV_NORMAL = 1.0f;
	
	/**
	 * Set by setSpeed; randomizeCamera multiplies each camera's flight speed by it.
	 */
	protected float speedMultiplier = 1.0f;
	
	// Depth test stuff
	private static final float Z_NEAR = 25f;
	/**
	 * Clip planes used by setCameraFOV, which multiplies the near plane by 10 (25 becomes 250) for
	 * rotating or high cameras.
	 */
	private static final float Z_FAR = 35000f;
	
	// Clean up stuff
	protected Boolean bCleanUpCache = false;
	
	// Camera/touch stuff
	private boolean bAutoRotate = true;
	/**
	 * Resting magnitude of rotationImpulse while auto-rotating; onDrawFrame decays any larger
	 * impulse back to plus or minus this value.
	 */
	private float autoRotationSpeed = 1.0f;
	private Boolean bRotationImpulse = true; // When user touches, movement speeds up
	/**
	 * When true, the next updateResourcesForCurrentTime reloads the sky, terrain and gradient
	 * textures and then clears it.
	 */
	private boolean bResetScene = false;
	/**
	 * Yaw speed in degrees per 350 ms: onDrawFrame adds impulse × elapsed / 350 to angleYaw, so an
	 * impulse of 1 turns about 2.86 degrees per second.
	 */
	private float rotationImpulse;

	private Boolean bDrawDust = true;
	
	// Determines colour scheme / post processing
	private ColorMode colorMode = ColorMode.Normal;
	
	// Shaders
	protected TerrainShader shaderTerrain;
	/**
	 * Built with LM_INDEX 1 instead of 0; drawTerrain swaps this pair according to preset.lmFlip.
	 */
	protected TerrainShader shaderTerrainOpposite;
	
	private int currentPreset = 1;
	
	private FullModel fmSmoke;
	
	protected DiffuseColoredShader shaderDiffuseColored;
	protected TerrainWaterShader shaderTerrainWater;
	protected TerrainWaterShader shaderTerrainWaterOpposite;
	
	// Camera
	private int currentRandomCamera = 0;
	
	private static final float FOV_LANDSCAPE = 60f;
	private static final float FOV_PORTRAIT = 70f;
	
	/**
	 * Only used to build timerRandomCamera.
	 */
	private static final float RANDOM_CAMERA_PERIOD = 10000;
	
	private static final float BIRD_ANIMATION_PERIOD1 = 2500;
	private static final float BIRD_ANIMATION_PERIOD2 = 1200;
	
	private static final float BIRD_FLIGHT_PERIOD = 50000;
	private static final float BIRD_FLIGHT_RADIUS = 400;
	/**
	 * Distance of each bird circle's centre from the origin along X or Y, used by drawBirds.
	 */
	private static final float BIRD_SPREAD = 400;
	
	private static final float CAMERA_MIN_DURATION = 9000;
	/**
	 * Base camera speed, multiplied in randomizeCamera by the chosen camera's own multiplier and
	 * by speedMultiplier.
	 */
	private static final float CAMERA_SPEED = 0.12f;
	
	private static final float DUST_MOVEMENT_SPEED = 90000;
	private static final float DUST_ROTATION_SPEED = 8003333f;
	public static final float DUST_SPRITE_SIZE = 0.33f;
	
	/**
	 * Computed in onSurfaceChanged as DUST_SPRITE_SIZE times the shorter screen side.
	 */
	protected float dustSpriteSize;
	
	private static final float CLOUD_TRAVEL_X = 30000;
	private static final float CLOUD_TRAVEL_Y = 30000;
	private static final float CLOUD_TRAVEL_Z = 0;
	private static final float CLOUD_MAX_SCALE = 7.0f;

	private Point3D tempVec3Position = new Point3D();
	private Point3D tempVec3Rotation = new Point3D();
	/**
	 * Eye position rewritten by positionCamera every frame; setCameraFOV reads its z for the
	 * near-plane choice and the water shader gets it as viewPos.
	 */
	private Point3D cameraPosition = new Point3D(0, 0, 800);
	
	private CameraMode cameraMode = CameraMode.RandomPositions;
	
	// Objects
	private FullModel fmTerrain;
	/**
	 * Uniform scale of the centre terrain tile; skirt and background tiles scale from it.
	 */
	private final float TERRAIN_SCALE = 1000;
	private final float TERRAIN_SIZE = 5.42f;
	private final float SKIRT_SCALE = 1.3f;
	/**
	 * Equals TERRAIN_SIZE × TERRAIN_SCALE × (1 + SKIRT_SCALE) / 2, that is 5.42 × 1000 × 2.3 / 2 =
	 * 6233.
	 */
	private final float SKIRT_OFFSET = 6233f;
	
	private FullModel fmSky;
	private FullModel fmSun;
	
	protected DiffuseATColoredAnimatedShader shaderAnimated;
	private FullModel fmBird;
	protected CombinedAnimation animationBird;
	private Point3D bird1 = new Point3D();
	private Point3D bird2 = new Point3D();
	private Point3D bird3 = new Point3D();
	/**
	 * Scratch positions filled by getBirdPosition and reused on every drawBirds call, so no
	 * Point3D is allocated per frame.
	 */
	private Point3D bird4 = new Point3D();

	protected DiffuseShader shaderDiffuse;
		
	/**
	 * GL texture id bound to unit 2 for both terrain shader types; replaced whenever the
	 * time-of-day textures are reloaded.
	 */
	private int textureTerrainGradient;
	
	private CameraPositionInterpolator cameraPositionInterpolator = new CameraPositionInterpolator();
	private DynamicTimeOfDay dynamicTimeOfDay = new DynamicTimeOfDay();
	
	/**
	 * Tests whether a transformed terrain tile's bounding box is visible; drawTerrainTile uses it
	 * to skip hidden skirt tiles.
	 */
	private BoundingBoxVisibility bboxVisibility;
	
	// Timers
	private RotatingTimer timerDustRotation;
	private RotatingTimer timerRandomCamera;
	private RotatingTimer timerBirdAnimation1;
	private RotatingTimer timerBirdAnimation2;
	private RotatingTimer timerBirdsFly;
	/**
	 * All timers advance together in updateTimers each frame; draw methods read their getTimer
	 * values to drive motion and rotation.
	 */
	private RotatingTimer timerDustMovement;
	
	public MountainsRenderer(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);
		
		// Debug
		bDebug = false;
		
		// The visibility tester is given this renderer so it can use the renderer's current view
		// and projection matrices.
		bboxVisibility = new BoundingBoxVisibility(this);
		
		timerDustRotation = new RotatingTimer(DUST_ROTATION_SPEED);
		// speedMultiplier still holds its initial 1.0 here, so the period is 10000.
		timerRandomCamera = new RotatingTimer(RANDOM_CAMERA_PERIOD * speedMultiplier * speedMultiplier);
		timerBirdAnimation1 = new RotatingTimer(BIRD_ANIMATION_PERIOD1);
		timerBirdAnimation2 = new RotatingTimer(BIRD_ANIMATION_PERIOD2);
		timerBirdsFly = new RotatingTimer(BIRD_FLIGHT_PERIOD);
		timerDustMovement = new RotatingTimer(DUST_MOVEMENT_SPEED);
		
		// These defaults are set before randomizeCamera, which then overrides the speed for the
		// chosen camera.
		cameraPositionInterpolator.setSpeed(CAMERA_SPEED);
		cameraPositionInterpolator.setMinDuration(CAMERA_MIN_DURATION);
		
		// Picks a first camera so the interpolator has a path before the first frame is drawn.
		randomizeCamera();
	}
	
	protected ShaderPreprocessing[] getFragmentPreprocessing() {
		TimeOfDay currentTimeOfDay = dynamicTimeOfDay.getDynamicTimeOfDay();
		
		switch (colorMode) {
			case Grayscale: {
				// Luma from the 0.299/0.587/0.114 weights is copied to all three channels; alpha
				// is kept.
				return new ShaderPreprocessing[] {
						new ShaderPreprocessing("/*UNIFORMS*/",
								"vec4 grayscale(in vec4 color) {\n" +
									"  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
									"  return vec4(y, y, y, color.a);\n" +
								"}\n"),
						new ShaderPreprocessing("/*POST_FRAGMENT*/", 
								"gl_FragColor = grayscale(gl_FragColor);")
				};
			}
			// Contrast 600 with brightness 100 pushes each channel far outside 0..1 before the
			// luma step, e.g. 0.4 gives −0.1 × 600 + 100.5 = 40.5 and 0.3 gives −19.5, so the
			// output is close to black or white.
			case BlackAndWhite: {
				return new ShaderPreprocessing[] {
						new ShaderPreprocessing("/*UNIFORMS*/",
								"vec4 grayscale(in vec4 color) {\n" +
									"  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
									"  return vec4(y, y, y, color.a);\n" +
								"}\n" +
								"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
								"{\n" +
								"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
								"}\n"),
						new ShaderPreprocessing("/*POST_FRAGMENT*/",
								"gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));")
					};
				}
			// A mild contrast 0.9 and brightness 0.3 step, then luma, then a multiply by the tint
			// (0.74, 0.55, 0.3); drawSun and drawClouds apply the same tint to their colours.
			case Sepia: {
				return new ShaderPreprocessing[] {
						new ShaderPreprocessing("/*UNIFORMS*/",
								"vec4 grayscale(in vec4 color) {\n" +
									"  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
									"  return vec4(y, y, y, color.a);\n" +
								"}\n" +
								"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
								"{\n" +
								"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
								"}\n"),
						new ShaderPreprocessing("/*POST_FRAGMENT*/",
								"gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));")
				};
			}
			// Contrast 1.25 with a brightness lift that depends on the time of day read above: 0
			// by day, 0.16 at night, 0.1 otherwise; e.g. 0.6 at dusk gives 0.1 × 1.25 + 0.5 + 0.1
			// = 0.725.
			case HighContrast: {
				return new ShaderPreprocessing[] {
						new ShaderPreprocessing("/*UNIFORMS*/",
								"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
								"{\n" +
								"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
								"}\n"),
						new ShaderPreprocessing("/*POST_FRAGMENT*/",
								(currentTimeOfDay == TimeOfDay.Day) ? "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.25);" :
								(currentTimeOfDay == TimeOfDay.Night) ? "gl_FragColor = brightnessContrast(gl_FragColor, 0.16, 1.25);" :
									"gl_FragColor = brightnessContrast(gl_FragColor, 0.1, 1.25);")
				};
			}
			// Contrast 0.8 pulls channels toward 0.5, e.g. 0.9 becomes 0.82.
			case LowContrast: {
				return new ShaderPreprocessing[] {
						new ShaderPreprocessing("/*UNIFORMS*/", 
								"vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
								"{\n" +
								"  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
								"}\n"),
						new ShaderPreprocessing("/*POST_FRAGMENT*/",
								"gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);")
				};
			}
			// Normal and any other mode get an empty array, leaving the shaders unmodified.
			default: {
				return new ShaderPreprocessing[] { };
			}
		}
    }

	@Override
	protected void createShaders() {
		ShaderPreprocessing[] fragmentPreprocessing = getFragmentPreprocessing();
		ShaderPreprocessing[] fragmentPreprocessingLM0, fragmentPreprocessingLM1;

		fragmentPreprocessingLM0 = Arrays.copyOf(fragmentPreprocessing, fragmentPreprocessing.length + 1);
		fragmentPreprocessingLM1 = Arrays.copyOf(fragmentPreprocessing, fragmentPreprocessing.length + 1);

		fragmentPreprocessingLM0[fragmentPreprocessing.length] = new ShaderPreprocessing("/*LM_INDEX*/", "0");
		fragmentPreprocessingLM1[fragmentPreprocessing.length] = new ShaderPreprocessing("/*LM_INDEX*/", "1");

		// Diffuse and animated shaders get the plain array; the colored shader gets none, so
		// drawSun and drawClouds adjust their own colours for Grayscale and Sepia.
		shaderDiffuse = new DiffuseShader(null, fragmentPreprocessing);
		shaderAnimated = new DiffuseATColoredAnimatedShader(null, fragmentPreprocessing);
		shaderDiffuseColored = new DiffuseColoredShader();
		// Terrain and water each exist in an LM_INDEX 0 and an LM_INDEX 1 version; drawTerrain
		// picks between them by preset.lmFlip.
		shaderTerrain = new TerrainShader(null, fragmentPreprocessingLM0);
		shaderTerrainOpposite = new TerrainShader(null, fragmentPreprocessingLM1);
		shaderTerrainWater = new TerrainWaterShader(null, fragmentPreprocessingLM0);
		shaderTerrainWaterOpposite = new TerrainWaterShader(null, fragmentPreprocessingLM1);
	}

	@Override
	protected void clearCache() {
		super.clearCache();
		System.gc();
	}
	
	/**
	 * Maps time of day to a preset index: Night 0, Dusk 2, Dawn 3; Day and any other value fall to
	 * 1.
	 */
	private TimeOfDayPreset getPreset() {
		switch (dynamicTimeOfDay.getDynamicTimeOfDay()) {			
			case Dawn:
				return Presets.presets[3];
			case Dusk:
				return Presets.presets[2];
			case Night:
				return Presets.presets[0];
			default:
				return Presets.presets[1];
		}
	}
	
	@Override
	protected void loadGLData() {
		// The preset chosen here names the sky, light map and gradient textures;
		// updateResourcesForCurrentTime swaps the same three when the time of day changes.
		TimeOfDayPreset preset = getPreset();
		
		// Load models
		fmSky = FullModel.loadModel(fmSky, mWallpaper.getContext(), "models/sky");
		fmSmoke = FullModel.loadModel(fmSmoke, mWallpaper.getContext(), "models/cloud");
		fmSun = FullModel.loadModel(fmSun, mWallpaper.getContext(), "models/sun_flare");
		fmBird = FullModel.loadModel(fmBird, mWallpaper.getContext(), "animations/bird-anim-uv");
		fmTerrain = FullModel.loadModel(fmTerrain, mWallpaper.getContext(), "models/iceland");
		
		// Bounding-box data is needed by bboxVisibility.isModelCulled when skirt tiles are drawn.
		fmTerrain.loadDataBoundingBox(mWallpaper.getContext());
				
		fmBird.setDiffuseID(getGLLoader().loadTexture("textures/bird2.webp", true));
		textureTerrainGradient = getGLLoader().loadTexture("textures/" + preset.lmGradient + ".png", true);
		
		// Devices reported as ES 3.2 get ASTC textures; others get ETC2 RGB8 .pkm files of the
		// same names.
		if (isES32()) {
			fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.sky + ".astc"));
			fmSun.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/sun_flare.astc"));
			fmSmoke.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/smoke.astc"));
			
			fmTerrain.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/diffuse.astc"));
			fmTerrain.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.lm + ".astc"));		
		} else {
			fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/" + preset.sky + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
			fmSun.setDiffuseID(getGLLoader().loadETC2Texture("textures/sun_flare.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
			fmSmoke.setDiffuseID(getGLLoader().loadETC2Texture("textures/smoke.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
		
			fmTerrain.setDiffuseID(getGLLoader().loadETC2Texture("textures/diffuse.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
			fmTerrain.setLightMapID(getGLLoader().loadETC2Texture("textures/" + preset.lm + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));		
		}
		
		// Bird animation
		animationBird = new CombinedAnimation(5);		
	}
	
	private void updateResourcesForCurrentTime() {
		// Time of day is always updated, even when a reset is already pending
		boolean timeOfDayChanged = dynamicTimeOfDay.updateTimeOfDay();
		// The fmSky null check skips reloading until loadGLData has created the models;
		// bResetScene stays set meanwhile, so an early reset request is kept until then.
		if ((bResetScene || timeOfDayChanged) && fmSky != null) {
			clearCache();
			
			TimeOfDayPreset preset = getPreset();
			// Unload the outgoing textures ...
			fmSky.unloadTextures();
			fmTerrain.unloadTextures();
			
			unloadTexture(textureTerrainGradient);
			
			// Load the incoming textures  
			textureTerrainGradient = getGLLoader().loadTexture("textures/" + preset.lmGradient + ".png", true);
			
			if (isES32()) {
				fmSky.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.sky + ".astc"));
				fmTerrain.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/diffuse.astc"));
				fmTerrain.setLightMapID(getGLLoader().loadAstcRgbaTexture("textures/" + preset.lm + ".astc"));
			} else {
				fmSky.setDiffuseID(getGLLoader().loadETC2Texture("textures/" + preset.sky + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
				fmTerrain.setDiffuseID(getGLLoader().loadETC2Texture("textures/diffuse.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
				fmTerrain.setLightMapID(getGLLoader().loadETC2Texture("textures/" + preset.lm + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
			}
			
			// Free memory
			System.gc();
			
			// Cleared only after the reload, so a reset requested during this frame's draw is
			// handled on the next frame.
			bResetScene = false;
		}
	}	

	@Override
	public void onDrawFrame(GL10 glUnused) {
		long currTimeMillis = getSystemTime();
				
		// Rotation impulse diminishes over time
		if (Math.abs(rotationImpulse) != autoRotationSpeed || !bAutoRotate) {
			// Each frame scales the impulse by 1 − elapsed/600; at 16 ms that is about 0.973, so a
			// touch impulse of 10 falls to the resting 1 in roughly 85 frames.
			rotationImpulse *= (1.0f - (System.currentTimeMillis() - lastFrameTime) / 600.0f);
			
			// Once below the resting speed, the impulse snaps to plus or minus autoRotationSpeed
			// keeping its sign, or to 0 when auto-rotation is off.
			if (Math.abs(rotationImpulse) < 1.0f * autoRotationSpeed) {
				if (bAutoRotate) {
					if (rotationImpulse < 0) {
						rotationImpulse = -1.0f * autoRotationSpeed;
					} else {
						rotationImpulse = 1.0f * autoRotationSpeed;
					}
				} else {
					rotationImpulse = 0.0f;
				}
			}
		}
		
		// Caps the impulse at 30 degrees per 350 ms in either direction.
		if (Math.abs(rotationImpulse) > 30.0f) {
			if (rotationImpulse < 0) {
				rotationImpulse = -30.0f;
			} else {
				rotationImpulse = 30.0f;
			}
		}
				
		// angleYaw only affects the view in CameraMode.Rotating, where positionCamera rotates the
		// view matrix by it.
		angleYaw += rotationImpulse * ((System.currentTimeMillis() - lastFrameTime) / 350.0f);
		// Java's % keeps the sign, so the angle stays between −360 and 360.
		angleYaw %= 360;
		
		// Timers advance before drawing so every object in this frame reads the same timer values.
		updateTimers(currTimeMillis, lastFrameTime);
		
		drawObjects();
			
		// Stats
		framesCount++;
		
		if (bDebug && (framesCount % 100 == 0)) {
			fps = framesCount * 1000 / (getSystemTime() - startTimeMillis);
			Log.d(TAG, "fps: " + fps);
		}
		
		// Stored after drawing so the next frame's decay, yaw step and timers use the time between
		// frame starts.
		lastFrameTime = currTimeMillis;

		syncFPS();
	}
	
	/**
	 * All six RotatingTimers advance from the same pair of timestamps, keeping their phases in
	 * step.
	 */
	protected void updateTimers(long currTimeMillis, long lastFrameTime) {
		timerDustRotation.iterate(currTimeMillis, lastFrameTime);
		timerRandomCamera.iterate(currTimeMillis, lastFrameTime);
		timerBirdAnimation1.iterate(currTimeMillis, lastFrameTime);
		timerBirdAnimation2.iterate(currTimeMillis, lastFrameTime);
		timerBirdsFly.iterate(currTimeMillis, lastFrameTime);
		timerDustMovement.iterate(currTimeMillis, lastFrameTime);
		
		cameraPositionInterpolator.iterate(currTimeMillis);
		
		// When the interpolator reports the end of its path, the next random camera is chosen and
		// the interpolator is reset.
		if (cameraPositionInterpolator.getTimer() == 1) {
			randomizeCamera();
		}
	}
	
	/**
	 * timeOffset is not read; placement depends only on cameraMode, angleYaw and the interpolator.
	 */
	protected void positionCamera(double timeOffset) {
		if (cameraMode == CameraMode.Rotating) {
			cameraPosition.x = 0;
			cameraPosition.y = 0;
			cameraPosition.z = 200;

			// Rotating mode: eye fixed at (0, 0, 200) looking toward +X with Z roughly up, then
			// spun about Z by angleYaw.
			Matrix.setLookAtM(mVMatrix, 0, cameraPosition.x, cameraPosition.y, cameraPosition.z, 1000f, 0f, 0f, 0f, 0.08f, 1f);
			rotateMatrix(mVMatrix, 0, angleYaw, 0, 0, 1);
		} else if (cameraMode == CameraMode.RandomPositions) {
			// RandomPositions mode takes the interpolator's view matrix and copies its eye
			// position into cameraPosition for the fog, water and near-plane code.
			mVMatrix = cameraPositionInterpolator.getMatrix();
			
			cameraPosition.x = cameraPositionInterpolator.getCameraPosition().x;
			cameraPosition.y = cameraPositionInterpolator.getCameraPosition().y;
			cameraPosition.z = cameraPositionInterpolator.getCameraPosition().z;
		}
	}
	
	@Override
	protected void drawObjects() {
		long time = getSystemTime();
		prepareDrawObjects(time);
		performDrawObjects(time);
	}
	
	protected void prepareDrawObjects(long time) {
		updateResourcesForCurrentTime();
	}
	
	protected void performDrawObjects(long time) {		
		// The clear colour is set before the clear below, so regions no geometry covers stay
		// opaque black.
		GLES20.glClearColor(0.0f,  0.0f,  0.0f,  1.0f);
		GLES20.glColorMask(true, true, true, true);
		
		// Binding framebuffer 0 and the full-screen viewport ensures drawing goes to the window
		// surface.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_BLEND);
		
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);
		
		// Camera placement must precede setFOV, because setCameraFOV reads cameraPosition.z to
		// choose the near plane.
		positionCamera(time);
		
		// The projection is rebuilt every frame, replacing the one set in onSurfaceChanged.
		setFOV();
		
		drawSceneObjects(time);
	}
	
	protected void drawSceneObjects(long time) {
		// Draw order is opaque first (birds, terrain, sky), then blended clouds, then the sun,
		// which ignores depth and so lands on top.
		TimeOfDayPreset preset = getPreset();
		
		GLES20.glDisable(GLES20.GL_BLEND);
		
		// Three flocks at heights −100, −80 and −90 with different phase offsets, four birds each.
		if (preset.birds == true) {
			drawBirds(-100, 0);
			drawBirds(-80, 60);
			drawBirds(-90, 99);
		}
		
		drawTerrain();
		
		shaderDiffuse.use();
		setTexture2D(0, fmSky.getDiffuseID(), shaderDiffuse.getSTexture());
		
		// The sky model sits 1200 units below the origin and is scaled by 150 on every axis, using
		// the half-float vertex layout.
		drawDiffuseVBOTranslatedRotatedScaled(shaderDiffuse,
				fmSky,
				0, 0, -1200,
				0,
				0, 0,
				150, 150, 150);
		
		drawClouds();
		
		drawSun();
	}
	
	/**
	 * Draws a centre tile with water, eight mirrored skirt tiles around it and one large
	 * background copy, choosing shader variants by preset.lmFlip.
	 */
	private void drawTerrain() {
		TimeOfDayPreset preset = getPreset();

		TerrainWaterShader shaderTerrainWaterActive = preset.lmFlip ? shaderTerrainWaterOpposite : shaderTerrainWater;
		TerrainShader shaderTerrainActive = preset.lmFlip ? shaderTerrainOpposite : shaderTerrain;
		TerrainShader shaderTerrainFlipped = preset.lmFlip ? shaderTerrain : shaderTerrainOpposite;
		
		// setTerrainWaterShaderUniforms uploads getModelMatrix before drawTerrainTile recalculates
		// it, so the matrix must already hold the centre tile's transform at this point.
		calculateMVPMatrix(0, 0, 0, 0, 0, 0, TERRAIN_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
				
		// Draw water
		// Water uses model_matrix, must calculate it
		shaderTerrainWaterActive.use();
		setTerrainWaterShaderUniforms(shaderTerrainWaterActive);
		drawTerrainTile(true, shaderTerrainWaterActive, 0, 0, 0, 0, 0, 0, TERRAIN_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
		
		// Skirt tiles mirrored along X
		shaderTerrainActive.use();
		setTerrainShaderUniforms(shaderTerrainActive);
		// One negative scale mirrors the tile and reverses its triangle winding, so front faces
		// are culled for the X and Y skirt tiles.
		GLES20.glCullFace(GLES20.GL_FRONT);
		drawTerrainTile(false, shaderTerrainActive, SKIRT_OFFSET, 0, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
		drawTerrainTile(false, shaderTerrainActive, -SKIRT_OFFSET, 0, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE, TERRAIN_SCALE);
		
		// Skirt tiles mirrored along Y
		shaderTerrainFlipped.use();
		setTerrainShaderUniforms(shaderTerrainFlipped);
		drawTerrainTile(false, shaderTerrainFlipped, 0, SKIRT_OFFSET, 0, 0, 0, 0, TERRAIN_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
		drawTerrainTile(false, shaderTerrainFlipped, 0, -SKIRT_OFFSET, 0, 0, 0, 0, TERRAIN_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
		
		// Corner tiles, mirrored along both axes
		GLES20.glCullFace(GLES20.GL_BACK);
		drawTerrainTile(false, shaderTerrainFlipped, SKIRT_OFFSET, SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
		drawTerrainTile(false, shaderTerrainFlipped, -SKIRT_OFFSET, -SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
		drawTerrainTile(false, shaderTerrainFlipped, SKIRT_OFFSET, -SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
		drawTerrainTile(false, shaderTerrainFlipped, -SKIRT_OFFSET, SKIRT_OFFSET, 0, 0, 0, 0, -TERRAIN_SCALE * SKIRT_SCALE, -TERRAIN_SCALE * SKIRT_SCALE, TERRAIN_SCALE);
		
		// Distant background mountains
		shaderTerrainActive.use();
		setTerrainShaderUniforms(shaderTerrainActive);
		
		// These distant fog values override the ones setTerrainShaderUniforms just set; the next
		// setTerrainShaderUniforms call on this program sets the normal fog again.
		GLES20.glUniform4f(shaderTerrainActive.getuFogColor(), preset.distantFogColor.r, preset.distantFogColor.g, preset.distantFogColor.b, 1.0f);
		GLES20.glUniform1f(shaderTerrainActive.getFogStartDistance(), preset.distantFogStartDistance);
		GLES20.glUniform1f(shaderTerrainActive.getFogDistance(), preset.distantFogDistance);
		
		// Always drawn, without culling, scaled 9.5 times across and 13 times in height.
		drawTerrainTile(true, shaderTerrainActive, 0, 0, 0, 0, 0, 0, TERRAIN_SCALE * 9.5f, TERRAIN_SCALE * 9.5f, TERRAIN_SCALE * 13.0f);
		
	}
	
	/**
	 * forceDraw bypasses the bounding-box test; otherwise the box is transformed with the same
	 * translation, rotation and scale as the draw and the tile is skipped if culled.
	 */
	private void drawTerrainTile(boolean forceDraw, DiffuseShader shader, float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {
		if (forceDraw) {
			drawDiffuseVBOTranslatedRotatedScaled(shader, fmTerrain, tx, ty, tz, rx, ry, rz, sx, sy, sz);
		} else {
			bboxVisibility.transform(tx, ty, tz, rx, ry, rz, sx, sy, sz);
			
			if (!bboxVisibility.isModelCulled(fmTerrain)) {			
				drawDiffuseVBOTranslatedRotatedScaled(shader, fmTerrain, tx, ty, tz, rx, ry, rz, sx, sy, sz);
			}
		}
	}
		
	/**
	 * The sun flare goes last with additive blending and no depth test, so it brightens whatever
	 * lies behind it.
	 */
	private void drawSun() {
		TimeOfDayPreset preset = getPreset();
		
		GLES20.glEnable(GLES20.GL_BLEND);
		// With depth testing off, terrain never hides the flare; depth writes are also off so the
		// flare leaves the depth buffer unchanged.
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
		
		GLES20.glDepthMask(false);
		shaderDiffuseColored.use();
		// In Grayscale and Sepia the fixed grayscale sun colour is used, with Sepia applying the
		// same 0.74/0.55/0.30 tint as the shader post-process.
		setTexture2D(0, fmSun.getDiffuseID(), shaderDiffuseColored.getSTexture());

		// In grayscale mode force the sun to use the grayscale sun colour
		if (colorMode == ColorMode.Grayscale) {
			GLES20.glUniform4f(shaderDiffuseColored.getColor(), Presets.colorSunGrayscale.r, Presets.colorSunGrayscale.g, Presets.colorSunGrayscale.b, 1.0f);
		} else if (colorMode == ColorMode.Sepia) {
			GLES20.glUniform4f(shaderDiffuseColored.getColor(), Presets.colorSunGrayscale.r * 0.74f, Presets.colorSunGrayscale.g * 0.55f, Presets.colorSunGrayscale.b * 0.30f, 1.0f);
		} else {
			// In normal mode don't use grayscale
			GLES20.glUniform4f(shaderDiffuseColored.getColor(), preset.sunColor.r, preset.sunColor.g, preset.sunColor.b, 1.0f);
		}
		
		// Rotates the flare by a full turn per cycle of timerDustRotation.
		drawDiffuseVBOFacingCamera(shaderDiffuseColored,
				fmSun,
				preset.sunTranslation.x, preset.sunTranslation.y, preset.sunTranslation.z,
				preset.sunScale.x, preset.sunScale.y, preset.sunScale.z,
				360 * timerDustRotation.getTimer());
		
		// Restores blend off, depth test on and depth writes on, the state the next frame's opaque
		// draws use.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthMask(true);
	}
	
	/**
	 * Two rings of cloud sprites drift along +Y and fade in and out over their cycle; depth writes
	 * are off so overlapping sprites do not hide each other.
	 */
	private void drawClouds() {
		GLES20.glEnable(GLES20.GL_BLEND);
		// Source is added at full weight while the destination is reduced by the source colour, so
		// bright clouds lighten the sky and black contributes nothing.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
		
		GLES20.glDepthMask(false);
		shaderDiffuseColored.use();
		setTexture2D(0, fmSmoke.getDiffuseID(), shaderDiffuseColored.getSTexture());

		float modelCloudScale = 80.0f;
		
		for (int i = 0; i < SceneData.cloudCoordinates.length; i++) {
			Point3D cloudPos = SceneData.cloudCoordinates[i];
			
			// Each cloud's phase is offset by i × 13.37 wrapped to 0..1; with a timer of 0.2,
			// cloud 1 sits at 13.57 mod 1 = 0.57.
			float timer = ((timerDustMovement.getTimer() + (i * 13.37f)) % 1.0f);
			
			float tx = cloudPos.x;
			// Far clouds travel up to CLOUD_TRAVEL_Y = 30000 units along Y over one cycle, then
			// wrap back.
			float ty = cloudPos.y + timer * CLOUD_TRAVEL_Y;
			float tz = cloudPos.z;
			// Fades in over phase 0.01–0.3 and out over 0.7–0.99, so alpha is 0 at the wrap and
			// the jump back is invisible; at 0.5 it is 1.
			float alpha = MathUtils.smootherstep(0.01f, 0.3f, timer)
					* (1.0f - MathUtils.smootherstep(0.7f, 0.99f, timer));
			
			// In grayscale mode use the green channel of the clouds colour for all channels
			if (colorMode == ColorMode.Grayscale) {
				// Alpha is multiplied into the colour because the blend weights the source by ONE
				// rather than by its alpha.
				GLES20.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * alpha, getPreset().cloudsColor.g * alpha, getPreset().cloudsColor.g * alpha, 1.0f);
			} else if (colorMode == ColorMode.Sepia) {
				GLES20.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * 0.74f * alpha, getPreset().cloudsColor.g * 0.55f * alpha, getPreset().cloudsColor.g * 0.30f * alpha, 1.0f);
			} else {
				GLES20.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.r * alpha, getPreset().cloudsColor.g * alpha, getPreset().cloudsColor.b * alpha, 1f);
			}
			
			drawDiffuseVBOFacingCamera(shaderDiffuseColored, fmSmoke,
					tx,
					ty,
					tz, modelCloudScale, 1.0f, 1.0f, 0.0f);
		}
		
		float modelCloudScale2 = 50.0f;
		
		// Near clouds move a tenth as far (3000 units per cycle) at a smaller scale, and their
		// colour is scaled up by 1.3, by 1.1 in Grayscale or by 0.8 in Sepia.
		for (int i = 0; i < SceneData.closeCloudCoordinates.length; i++) {
			Point3D cloudPos = SceneData.closeCloudCoordinates[i];
			
			float timer = ((timerDustMovement.getTimer() + (i * 13.37f)) % 1.0f);
			
			float tx = cloudPos.x;
			float ty = cloudPos.y + timer * CLOUD_TRAVEL_Y * 0.1f;
			float tz = cloudPos.z;
			float alpha = MathUtils.smootherstep(0.01f, 0.3f, timer)
					* (1.0f - MathUtils.smootherstep(0.7f, 0.99f, timer));
			
			// In grayscale mode use the green channel of the clouds colour for all channels
			if (colorMode == ColorMode.Grayscale) {
				GLES20.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * 1.1f * alpha, getPreset().cloudsColor.g * 1.1f * alpha, getPreset().cloudsColor.g * 1.1f * alpha, 1.0f);
			} else if (colorMode == ColorMode.Sepia) {
				GLES20.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.g * 0.8f * 0.74f * alpha, getPreset().cloudsColor.g * 0.8f * 0.55f * alpha, getPreset().cloudsColor.g * 0.8f * 0.30f * alpha, 1.0f);
			} else {
				GLES20.glUniform4f(shaderDiffuseColored.getColor(), getPreset().cloudsColor.r * 1.3f * alpha, getPreset().cloudsColor.g * 1.3f * alpha, getPreset().cloudsColor.b * 1.3f * alpha, 1f);
			}
			
			drawDiffuseVBOFacingCamera(shaderDiffuseColored, fmSmoke,
					tx,
					ty,
					tz, modelCloudScale2, 1.0f, 1.0f, 0.0f);
		}	
		
		// Restores blending off and depth writes on for the following draws.
		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glDepthMask(true);
	}
	
	/**
	 * Draws four birds circling at heights z + 10 to z + 25; culling is turned off so both faces
	 * of the bird mesh show, and back on at the end.
	 */
	private void drawBirds(float z, float angleOffset) {
		TimeOfDayPreset preset = getPreset();
		
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		
		shaderAnimated.use();
		setTexture2D(0, fmBird.getDiffuseID(), shaderAnimated.getSTexture());
		
		GLES20.glUniform4f(shaderAnimated.getColor(), preset.decoColor.r, preset.decoColor.g, preset.decoColor.b, 1.0f);
		
		// Both path angles advance one full circle per timerBirdsFly cycle; the second starts 70
		// further round.
		float pathAngle = angleOffset + timerBirdsFly.getTimer() * (float) Math.PI * 2.0f;
		float path2Angle = (angleOffset + 70) + timerBirdsFly.getTimer() * (float) Math.PI * 2.0f;
		
		getBirdPosition(bird1, BIRD_FLIGHT_RADIUS, pathAngle, BIRD_SPREAD, 0);
		// bird2 runs the mirrored angle −a − π on a circle centred at (−400, 0), so it circles the
		// opposite way to bird1 around (400, 0).
		getBirdPosition(bird2, BIRD_FLIGHT_RADIUS, -pathAngle - (float) Math.PI, -BIRD_SPREAD, 0);
		
		// bird3 and bird4 use radius 320 (400 × 0.8) on circles centred at (0, 400) and (0, −400).
		getBirdPosition(bird3, BIRD_FLIGHT_RADIUS * 0.8f, path2Angle, 0, BIRD_SPREAD);
		getBirdPosition(bird4, BIRD_FLIGHT_RADIUS * 0.8f, -path2Angle - (float) Math.PI, 0, -BIRD_SPREAD);

		// The animation state is shared, so animate runs before each pair: bird1 and bird3 follow
		// the 2500 period timer, bird2 and bird4 the 1200 period one.
		animationBird.animate(timerBirdAnimation1.getTimer());
		
		// The Z rotation turns the path angle into a heading and converts radians to degrees with
		// 57.2958.
		shaderAnimated.drawModel(this, fmBird,
				animationBird.getFramesCount(),
				animationBird.getStart(), animationBird.getEnd(),
				animationBird.getCurrentCoeff(),
				bird1.x,
				bird1.y,
				z + 10,
				0.0f, 0.0f, (-pathAngle - (float) Math.PI / 2.0f) * 57.2958f,
				2.0f, 2.0f, 2.0f);
		
		shaderAnimated.drawModel(this, fmBird,
				animationBird.getFramesCount(),
				animationBird.getStart(), animationBird.getEnd(),
				animationBird.getCurrentCoeff(),
				bird3.x,
				bird3.y,
				z + 15,
				0.0f, 0.0f, (-path2Angle - (float) Math.PI / 2.0f) * 57.2958f,
				2.5f, 2.5f, 2.5f);

		animationBird.animate(timerBirdAnimation2.getTimer());
		
		shaderAnimated.drawModel(this, fmBird,
				animationBird.getFramesCount(),
				animationBird.getStart(), animationBird.getEnd(),
				animationBird.getCurrentCoeff(),
				bird2.x,
				bird2.y,
				z + 20,
				0.0f, 0.0f, (pathAngle + 3.0f * (float) Math.PI / 2.0f) * 57.2958f,
				2.0f, 2.0f, 2.0f);
		
		shaderAnimated.drawModel(this, fmBird,
				animationBird.getFramesCount(),
				animationBird.getStart(), animationBird.getEnd(),
				animationBird.getCurrentCoeff(),
				bird4.x,
				bird4.y,
				z + 25,
				0.0f, 0.0f, (path2Angle + 3.0f * (float) Math.PI / 2.0f) * 57.2958f,
				2.5f, 2.5f, 2.5f);
		
		GLES20.glEnable(GLES20.GL_CULL_FACE);
	}
	
	/**
	 * Fills only x and y; e.g. angle 0, radius 400, centre (400, 0) gives (400, 400).
	 */
	private void getBirdPosition(Point3D pos, float radius, float angle, float startX, float startY) {
		pos.x = (float) Math.sin(angle) * radius + startX;
		pos.y = (float) Math.cos(angle) * radius + startY;
	}
	
	/**
	 * Binds diffuse, light map and gradient to units 0, 1 and 2, then sets the preset's near fog.
	 */
	protected void setTerrainShaderUniforms(TerrainShader shader) {
		TimeOfDayPreset preset = getPreset();
		
		setTexture2D(0, fmTerrain.getDiffuseID(), shader.getSTexture());
		setTexture2D(1, fmTerrain.getLightMapID(), shader.getsLM());
		setTexture2D(2, textureTerrainGradient, shader.getsGradient());
		
		GLES20.glUniform4f(shader.getuFogColor(), preset.fogColor.r, preset.fogColor.g, preset.fogColor.b, 1.0f);
		GLES20.glUniform1f(shader.getFogStartDistance(), preset.fogStartDistance);
		GLES20.glUniform1f(shader.getFogDistance(), preset.fogDistance);
	}
	
	/**
	 * Besides the terrain textures and fog, the water shader needs the model matrix, eye position
	 * and sun position, colour and strength for its specular light.
	 */
	protected void setTerrainWaterShaderUniforms(TerrainWaterShader shader) {
		TimeOfDayPreset preset = getPreset();
		
		setTexture2D(0, fmTerrain.getDiffuseID(), shader.getSTexture());
		setTexture2D(1, fmTerrain.getLightMapID(), shader.getsLM());
		setTexture2D(2, textureTerrainGradient, shader.getsGradient());
		
		// Reads whatever model matrix is current, which is why drawTerrain computes the centre
		// tile matrix before calling this.
		GLES20.glUniformMatrix4fv(shader.getModel_matrix(), 1, false, getModelMatrix(), 0);
		GLES20.glUniform3f(shader.getViewPos(), cameraPosition.x, cameraPosition.y, cameraPosition.z);
		
		GLES20.glUniform3f(shader.getLightPos(), preset.sunTranslation.x, preset.sunTranslation.y, preset.sunTranslation.z);
		GLES20.glUniform4f(shader.getLightColor(), preset.sunColor.r, preset.sunColor.g, preset.sunColor.b, 1.0f);
		GLES20.glUniform1f(shader.getSpecularStrength(), preset.sunStrength);
		
		GLES20.glUniform4f(shader.getuFogColor(), preset.fogColor.r, preset.fogColor.g, preset.fogColor.b, 1.0f);
		GLES20.glUniform1f(shader.getFogStartDistance(), preset.fogStartDistance);
		GLES20.glUniform1f(shader.getFogDistance(), preset.fogDistance);
	}
	
	/**
	 * Expects half-float vertices with a 12-byte stride: three half positions (6 bytes) at offset
	 * 0, two half texture coordinates (4 bytes) at offset 6, and 2 bytes unused.
	 */
	protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel fmModel, float tx, float ty, float tz, float rx, float ry, float rz, float sx, float sy, float sz) {
		bindBuffers(fmModel);
		
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		
		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT,
				false, 12, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_HALF_FLOAT,
				false, 12, 6);
		
		calculateMVPMatrix(tx, ty, tz, rx, ry, rz, sx, sy, sz);
		
		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		// getNumIndeces counts triangles, so three unsigned-short indices are drawn per triangle;
		// vertex indices above 65535 cannot be addressed.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fmModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}
	
	/**
	 * Unlike the half-float draw, sprite models use 32-bit floats: 20-byte stride with position at
	 * offset 0 and texture coordinates at offset 12.
	 */
	protected void drawDiffuseVBOFacingCamera(DiffuseShader shader, FullModel fmModel, float tx, float ty, float tz, float sx, float sy, float sz, float rotationAngle) {
		bindBuffers(fmModel);
		
		GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());
		
		GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT,
				false, 20, 0);
		GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT,
				false, 20, 12);
		
		calculateMVPMatrixForSprite(tx, ty, tz, sx, sy, sz, rotationAngle);

		GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

		// Draw model
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fmModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	@Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		super.onSurfaceChanged(glUnused, width, height);
		
		clearCache();
		
		startTimeMillis = getSystemTime();
		framesCount = 0;
		
        // A zero height would divide by zero, so the aspect ratio falls back to 1.
        float aspectRatio = height > 0 ? (float) width / height : 1.0f;
        if (width >= height) {
        	setFOV(mProjMatrix, FOV_LANDSCAPE, aspectRatio, 20.0f, 20000.0f);
        } else {
        	setFOV(mProjMatrix, FOV_PORTRAIT, aspectRatio, 20.0f, 20000.0f);
        }
                
        this.screenWidth = width;
        this.screenHeight = height;
        
        // e.g. a 1080 × 2400 surface gives 0.33 × 1080 = 356.4.
        this.dustSpriteSize = DUST_SPRITE_SIZE * Math.min(screenHeight, screenWidth);
        
		// Resetting the frame time keeps the first frame after a resize from seeing a long elapsed
		// time in the impulse decay and timers.
		this.lastFrameTime = getSystemTime();
	}
	
	protected void setFOV() {
		setFOV(screenWidth, screenHeight);
	}
	
	protected void setFOV(int width, int height) {
		setCameraFOV(FOV_NORMAL, width, height);
	}
	
	/**
	 * Field of view is zoom × the landscape or portrait base plus 10 per m_zoom step; zoom 1 in
	 * portrait with m_zoom 0 gives 70.
	 */
	protected void setCameraFOV(float zoom, int width, int height) {
		float aspectRatio = screenHeight > 0 ? (float) width / height : 1.0f;
        float fov = zoom * (width >= height ? FOV_LANDSCAPE : FOV_PORTRAIT) + m_zoom * 10;

        // Cameras far from the ground use a larger near plane
        if ((cameraMode == CameraMode.Rotating) || (cameraPosition.z > 810) || (currentRandomCamera == 1) || (currentRandomCamera == 6) || (currentRandomCamera == 7)) {
        	setFOV(mProjMatrix, fov, aspectRatio, Z_NEAR * 10, Z_FAR);
        } else {
        	setFOV(mProjMatrix, fov, aspectRatio, Z_NEAR, Z_FAR);
        }        
	}
		
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		super.onSurfaceCreated(glUnused, config);
		
		// A cache cleanup requested before the surface existed runs once here and the flag is
		// cleared.
		if (bCleanUpCache) {
			clearCache();
			bCleanUpCache = false;
		}		
	}
	
	@Override
	public void freeGLResources() {

	}
	
	@Override
	public void setXOffset(float xOffset) {

	}

	/**
	 * Applied on the next frame by updateResourcesForCurrentTime once the models exist.
	 */
	public void setResetScene(boolean resetScene) {
		bResetScene = resetScene;
	}
	
	/**
	 * autoRotationSpeed becomes the new resting yaw impulse; the interpolator is moved to 0.99 so
	 * the current camera path ends soon and the next one is chosen with the new speed.
	 */
	public void setSpeed(float speed) {
		speedMultiplier = speed;
		autoRotationSpeed = speed;
		
		cameraPositionInterpolator.setTimer(0.99d);
	}
	
	public void setDrawDust(Boolean drawDust) {
		bDrawDust = drawDust;
	}
	
	/**
	 * drawSun and drawClouds read the mode every frame, while the shader post-process only changes
	 * when createShaders runs again.
	 */
	public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

	@Override
	protected void loadModels() {

	}

	@Override
	protected void loadTextures() {

	}

	/**
	 * With len cameras the step is 1 to len − 2, so the new index never repeats the current camera
	 * or the one just before it; e.g. with 8 cameras and current 3, the result is one of 4, 5, 6,
	 * 7, 0 or 1. Direction along the path is chosen at random and speed scales with the camera and
	 * speedMultiplier.
	 */
	private void randomizeCamera() {
		int len = SceneData.cameras.length;
		currentRandomCamera = (currentRandomCamera + 1 + (int) (Math.random() * (len - 2))) % len;
		cameraPositionInterpolator.setReverse(Math.random() < 0.5);
		cameraPositionInterpolator.setSpeed(SceneData.cameras[currentRandomCamera].speedMultiplier * CAMERA_SPEED * speedMultiplier);
		cameraPositionInterpolator.setPosition(SceneData.cameras[currentRandomCamera]);
		cameraPositionInterpolator.reset();
	}
	
	public void setCameraMode(CameraMode cameraMode) {
		this.cameraMode = cameraMode;
	}

	/**
	 * A touch sets the impulse to 10 times the resting speed, positive when xOffset is negative
	 * and negative otherwise; onDrawFrame then decays it.
	 */
	public void changeSpeed(float xOffset) {
		if (bRotationImpulse) {
			if (xOffset < 0.0f) {
				rotationImpulse = 10.0f * autoRotationSpeed;
			} else {
				rotationImpulse = -10.0f * autoRotationSpeed;
			}
		}
	}
	
	/**
	 * Forces a time of day and flags a reset so the matching preset textures load on the next
	 * frame.
	 */
	public void setTimeOfDay(TimeOfDay timeOfDay) {
		dynamicTimeOfDay.setTimeOfDay(timeOfDay);
		bResetScene = true;
	}
}
