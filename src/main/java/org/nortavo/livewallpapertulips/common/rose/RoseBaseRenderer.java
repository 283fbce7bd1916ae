/*
 * Draws a live-wallpaper scene of a textured rose and stem in front of a sky sphere, with an
 * optional darkening vignette, using OpenGL ES 2.0. Each onDrawFrame call damps and clamps a
 * rotation impulse, advances the yaw, steps the timers and camera jitter, and then calls
 * drawObjects, which runs any flagged reload before the prepare and perform draw steps. Setters
 * only store values and raise bReloadScene, so new textures are loaded inside the next drawObjects
 * call. Color modes are applied by adding GLSL snippets to the fragment shaders when createShaders
 * runs. Subclasses extend the scene through positionCamera, prepareDrawObjects and randomizeScene,
 * which are empty here.
 */
package org.nortavo.livewallpapertulips.common.rose;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.DateTimeOverlay;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.particles.Dust;
import org.nortavo.livewallpapertulips.common.particles.DustConfig;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.rose.shaders.ExternalATShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;

public class RoseBaseRenderer extends BaseRenderer implements RendererWithExposedMethods {
    /**
     * Camera timer period; the constructor passes speedMultiplier times this, which is 120000
     * because speedMultiplier is still 1 when the constructor body runs.
     */
    protected static final long CAMERA_TIMER_PERIOD = 120000;

    private static final float Z_NEAR = 50f;
    private static final float Z_FAR = 2000f;
    private static final Point3D SCENE_SIZE = new Point3D(350f, 350f, 200f);
    protected static final float DUST_SCALE = 0.75f;

    private static final int DUST_COUNT = 8;
    public static final float DUST_SPRITE_SIZE = 0.18f;
    private static final float DUST_OFFSET_Z = 200f;
    
    private static final float SMOKE_SOFTNESS = 0.08f;
    protected static final float SMOKE_SCALE = 0.75f;

    private static final GLColor DUST_COLOR = new GLColor(20, 18, 15);
    private static final GLColor SMOKE_COLOR = new GLColor(75, 76, 92);

    private static final GLColor DUST_COLOR_BW = new GLColor(18, 18, 18);
    private static final GLColor SMOKE_COLOR_BW = new GLColor(78, 78, 78);
    
    private static final float SMOKE_SPEED = 90333;
    private static final float DUST_SPEED = 350000;
    private static final float DUST_FLICKER_SPEED = 10000;
    private static final float ADDITIONAL_CAMERA_SPEED = 77000;

	private	static final float	FOV_LANDSCAPE = 50;
	private	static final float	FOV_PORTRAIT = 60;

    protected static final float FOV_NORMAL = 1f;

    protected PointSpriteScaledColoredShader shaderPointSpriteScaledColored;
    protected VertexVignetteShader          shaderVertexVignette;
    protected ExternalATShader	            shaderEAT;
    protected DiffuseShader                 shaderDiffuse;

    protected FullModel fmRose;
    protected FullModel fmStem;
    protected FullModel fmSphere;
    protected FullModel fmVignette;
    protected FullModel fmDustPatch;

    /**
     * Scales the camera timer period; it is read only in the constructor.
     */
    protected float speedMultiplier = 1;

    private Dust m_dust;

    /**
     * Yaw rate factor: each frame angleYaw grows by dt/350 times this, so the clamped maximum of
     * 30 over a 16 ms frame turns about 1.37 degrees.
     */
    private float                           rotationImpulse;
    protected Boolean                       bCleanUpCache = false;
    private boolean                         bAutoRotate = true;
    private float                           autoRotationSpeed = 1;

    private Boolean                         bRotationImpulse = true;
    private boolean			            bResetScene = false;
    private Boolean				            bReloadScene = false;
    private Boolean			                bDrawVignette = bRotationImpulse;
    private float		                    distanceToCamera = 1;
    private Point3D			                cameraPosition = new Point3D();
    private Boolean             			bClock = false;

    private ColorMode                       colorMode = ColorMode.Normal;
    private String                          backgroundTexture = "1";
    private String                          roseTexture = "1";

    /**
     * Amplitude of the circular camera wobble computed in updateTimers.
     */
    private final float                     CAMERA_JITTER = 8;
    /**
     * Base pitch of the rose; setYOffset moves the pitch at most ROSE_PITCH_LIMITS either way, so
     * it stays within -40 to -10 degrees.
     */
    private final float                     ROSE_PITCH = -25;
    private final float                     ROSE_PITCH_LIMITS = 15;
    /**
     * Sign applied to the touch impulse in changeSpeed; the default -1 reverses the swipe sign.
     */
    private int                             rotationDirection = -1;
    private boolean                         bTilt = true;
    private Boolean                         bDrawDust = bRotationImpulse;
    private RotatingTimer                   timerDustRotation, timerSmokeRotation;
    private RotatingTimer                   timerDustFlicker, timerAdditionalCamera;

    private Point3D[]						dustCoordinates;
    protected float                         dustSpriteSize;
    protected RotatingTimer                 timerCamera;
    private DateTimeOverlay                 dateTimeOverlay;

    /**
     * Builds the dust system and every timer before any GL context exists; the date-time overlay
     * created here is only initialized later in loadGLData.
     */
    public RoseBaseRenderer(Context context, IWallpaper wallpaper) {
        super(context, wallpaper);
        bDebug = false;
        fillParticles();
        anglePitch = ROSE_PITCH;
        timerCamera = new RotatingTimer(speedMultiplier * CAMERA_TIMER_PERIOD);
        timerDustRotation = new RotatingTimer(DUST_SPEED);
        timerSmokeRotation = new RotatingTimer(SMOKE_SPEED);
        timerDustFlicker = new RotatingTimer(DUST_FLICKER_SPEED);
        timerAdditionalCamera = new RotatingTimer(ADDITIONAL_CAMERA_SPEED);
        dateTimeOverlay = new DateTimeOverlay(this);
    }

    /**
     * The double-brace block is an anonymous DustConfig subclass whose initializer sets the
     * inherited fields: six white particles in a 2 x 5 x 5 volume.
     */
    private void fillParticles() {
        m_dust = new Dust(this, new DustConfig() {{
            dustSpeed = DUST_SPEED;
            dustFlickerSpeed = DUST_FLICKER_SPEED;
            particlesCount = 6;
            sceneSize = new Point3D(2f, 5f, 5f);
            offsetX = 0;
            offsetY = 0;
            offsetZ = 0;
            color = new GLColor(255, 255, 255);
            spriteSize = 0.088f;
            modelScale = 0.0001f;
        }});
    }

    protected ShaderPreprocessing[] getFragmentPreprocessing(ColorMode colorMode) {
        switch (colorMode)
        {
            // A channel at 0.6 becomes (0.1 * 1.3) + 0.5 = 0.63 before conversion to gray.
            case Grayscale:
                 return new ShaderPreprocessing[] {
                         new ShaderPreprocessing("/*UNIFORMS*/",
                                 "vec4 grayscale(in vec4 color) {\n" +
                                 "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                 "  return vec4(y, y, y, color.a);\n" +
                                 "}\n" +
                                 "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                 "{\n" +
                                 "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                 "}\n"
                         ),
                         new ShaderPreprocessing("/*POST_FRAGMENT*/",
                                 "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 0.0, 1.3));")
                 };
            // Contrast 500 and brightness 160 push almost every value far outside 0..1: a channel
            // at 0.2 becomes 10.5 and one at 0.1 becomes -39.5, so the clamped output is close to
            // two-tone.
            case BlackAndWhite:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n" +
                                "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                "  return vec4(y, y, y, color.a);\n" +
                                "}\n" +
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/",
                                "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 160.0, 500.0));")
                };
            // The gray result is multiplied by a brown tint of (0.74, 0.55, 0.3), keeping alpha at
            // 1.
            case Sepia:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                            "vec4 grayscale(in vec4 color) {\n" +
                            "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                            "  return vec4(y, y, y, color.a);\n" +
                            "}\n" +
                            "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                            "{\n" +
                            "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                            "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/",
                                "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));")
                };
            case HighContrast:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/",
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.3);")
                };
            case LowContrast:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing("/*POST_FRAGMENT*/",
                                "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);")
                };
            // Only the diffuse shader gets this gray variant; createShaders gives the rose shader
            // the HighContrast variant, so the rose and stem keep their color while the sky turns
            // gray.
            case IsolatedColor:
                return new ShaderPreprocessing[] {
                        new ShaderPreprocessing("/*UNIFORMS*/",
                                "vec4 grayscale(in vec4 color) {\n" +
                                "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                                "  return vec4(y, y, y, color.a);\n" +
                                "}\n" +
                                "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                                "{\n" +
                                "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                                "}\n"
                        ),
                        new ShaderPreprocessing(
                                "/*POST_FRAGMENT*/",
                                "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 0.0, 0.9));")
                };
            // Normal and any unlisted mode add no snippets, so the shaders run unchanged.
            case Normal:
            default:
                return new ShaderPreprocessing[0];
        }
    }

    /**
     * The current colorMode is read only here, so a setColorMode call changes the shaders only
     * after createShaders runs again. The vignette and point-sprite shaders get no snippets, so
     * the vignette is never recolored.
     */
    @Override
    protected void createShaders() {
        ShaderPreprocessing[] preprocessingFSs = getFragmentPreprocessing(colorMode);
        ShaderPreprocessing[] highContrastPreprocessingFSs = getFragmentPreprocessing(ColorMode.HighContrast);
        if (colorMode == ColorMode.IsolatedColor) {
            shaderEAT = new ExternalATShader(null, highContrastPreprocessingFSs);
        }
        else {
            shaderEAT = new ExternalATShader(null, preprocessingFSs);
        }
        shaderDiffuse = new DiffuseShader(null, preprocessingFSs);
        shaderVertexVignette = new VertexVignetteShader();
        shaderPointSpriteScaledColored = new PointSpriteScaledColoredShader();
    }

    @Override
    public void freeGLResources() {
    }

	/**
	 * Runs the base cleanup, then asks the JVM for a garbage collection.
	 */
	@Override
	protected void clearCache() {
        super.clearCache();
        System.gc();
    }

    @Override
    protected void loadModels() {
    }

    @Override
    protected void loadTextures() {
    }

    /**
     * Loads every model and texture used by the draw path. Each loadModel call receives the
     * previous instance, which refreshScene sets to null for the sphere and the rose. Texture
     * paths are built from the string fields, so roseTexture "2" loads textures/petal-2.pkm and
     * its alpha map.
     */
    @Override
    protected void loadGLData() {
        // A one-shot request from setResetScene: it collects garbage before reloading and is then
        // cleared.
        if (bResetScene) {
            System.gc();
            bResetScene = false;
        }

        fmSphere = FullModel.loadModel(fmSphere, mWallpaper.getContext(), "models/sphere");
        fmRose = FullModel.loadModel(fmRose, mWallpaper.getContext(), "models/rose");
        fmStem = FullModel.loadModel(fmStem, mWallpaper.getContext(), "models/stem");

		// Black-and-white mode always uses petal set 1, whatever roseTexture holds.
		if (colorMode == ColorMode.BlackAndWhite) {
            fmRose.setDiffuseID(getGLLoader().loadETC1Texture("textures/petal-1.pkm"));
            fmRose.setAlphaID(getGLLoader().loadETC1Texture("textures/petal-1-alpha.pkm"));
        } else {
            fmRose.setDiffuseID(getGLLoader().loadETC1Texture("textures/petal-"+ roseTexture +".pkm"));
            fmRose.setAlphaID(getGLLoader().loadETC1Texture("textures/petal-"+ roseTexture +"-alpha.pkm"));
        }
        fmStem.setDiffuseID(getGLLoader().loadETC1Texture("textures/leaves.pkm"));
        fmStem.setAlphaID(getGLLoader().loadETC1Texture("textures/leaves-alpha.pkm"));

        fmVignette = FullModel.loadModel(fmVignette, mWallpaper.getContext(), "models/vignette-round-vntao");
        fmDustPatch = FullModel.loadModel(fmDustPatch, mWallpaper.getContext(), "models/particles_20");
		fmDustPatch.setDiffuseID(getGLLoader().loadETC1Texture("textures/dust.pkm"));

        // An ES 3.2 context gets the ASTC sky texture; any other context decodes the WebP file.
        if (isES32())
            fmSphere.setDiffuseID(getGLLoader().loadAstcRgbaTexture("textures/astc/sphere-" + backgroundTexture + ".astc"));
        else
            fmSphere.setDiffuseID(getGLLoader().loadTexture("textures/sphere-"+ backgroundTexture +".webp", false));

        dateTimeOverlay.initialize();
	}

    /**
     * Example with the existing damping: changeSpeed sets -50, one 16 ms frame damps it to about
     * -48.7, and the clamp below cuts it to -30 before the yaw moves.
     */
    @Override
    public void onDrawFrame(GL10 glUnused) {
        long currentFrameTime = super.getSystemTime();

        if (java.lang.Math.abs(rotationImpulse)!=autoRotationSpeed || !bAutoRotate) {
            // Damping: each frame keeps (1 - dt/600) of the impulse, so a 16 ms frame keeps about
            // 97.3% of it. Steady auto-rotation (plus or minus the auto speed) skips damping, so a
            // new speed or auto-rotate off still takes effect.
            rotationImpulse *= (1 - (System.currentTimeMillis() - lastFrameTime) / 600f);
            // Once the impulse falls below the auto speed it snaps back to that speed with the
            // same sign, or to 0 when auto-rotate is off.
            if (java.lang.Math.abs(rotationImpulse) < 1 * autoRotationSpeed) {
                if (bAutoRotate) {
                    if (rotationImpulse < 0) {
                        rotationImpulse = -1 * autoRotationSpeed;
                    } else {
                        rotationImpulse = 1 * autoRotationSpeed;
                    }
                } else {
                    rotationImpulse = 0;
                }
            }

        }

        // Caps the impulse magnitude at 30 whatever changeSpeed set, keeping its sign.
        if (java.lang.Math.abs(rotationImpulse)>30) {
            if (rotationImpulse < 0) {
                rotationImpulse = -30;
            } else {
                rotationImpulse = 30;
            }
        }

        if (bRotate)
            angleYaw += (((System.currentTimeMillis() - lastFrameTime) / 350f) * rotationImpulse);
        // Java's remainder keeps the sign, so the yaw stays strictly between -360 and 360.
        angleYaw %= 360;

        updateTimers(currentFrameTime, lastFrameTime);
        drawObjects();

        framesCount++;

        // In debug mode, every 100 frames fps is frames * 1000 / elapsed ms; for example, 600
        // frames over 10000 ms gives 60.
        if (bDebug && (framesCount % 100 == 0)) {
            fps = (framesCount * 1000) / (getSystemTime() - startTimeMillis);
            Log.d(TAG, "fps: " + fps);
        }

        // Updated only after drawing, so the next frame's delta covers the whole of this frame.
        lastFrameTime = currentFrameTime;

        // The first frame seeds prevCalendar with the current time, so no change is seen; when the
        // day of month differs between two consecutive frames, the scene is randomized and a
        // reload is flagged, and that reload runs in the next frame's drawObjects.
        if (bRandomize) {
            Calendar calendar = Calendar.getInstance();

            if (prevCalendar == null)
                prevCalendar = calendar;

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int prevDay = prevCalendar.get(Calendar.DAY_OF_MONTH);

            if (day != prevDay) {
                randomizeScene();
                bReloadScene = true;
            }

            prevCalendar = calendar;
        }
    }

    /**
     * Steps each timer from the previous frame time to the current one, then derives the camera
     * wobble.
     */
    protected void updateTimers(long currTimeMillis, long lastFrameTime) {
        timerCamera.iterate(currTimeMillis, lastFrameTime);
        timerDustRotation.iterate(currTimeMillis, lastFrameTime);
        timerSmokeRotation.iterate(currTimeMillis, lastFrameTime);
        timerDustFlicker.iterate(currTimeMillis, lastFrameTime);
        timerAdditionalCamera.iterate(currTimeMillis, lastFrameTime);

        m_dust.updateTimers(currTimeMillis, lastFrameTime);

        // cameraTimer gains dt/25000 and wraps at 1, so the wobble circles once every 25 s.
        // jitterX ends up within ±4 and jitterY within ±8; drawAT adds them to the pitch and the
        // yaw. When rotation is off, both are zero and the wobble stops.
        if (bRotate) {
            cameraTimer += (((double)currTimeMillis - lastFrameTime) / 25000);
            cameraTimer = cameraTimer % 1;
            jitterX = (float)(java.lang.Math.sin(cameraTimer * 6.283185f)) * CAMERA_JITTER;
            jitterY = (float)(java.lang.Math.cos(cameraTimer * 6.283185f)) * CAMERA_JITTER;
            jitterX /= 2;
        } else {
            jitterX = 0;
            jitterY = 0;
        }
    }

    /**
     * Hook called before setFOV in performDrawObjects; empty here.
     */
    protected void positionCamera(double currentFrameTime) {
    }

    /**
     * The reload runs before the prepare and draw steps, so the frame draws with the freshly
     * loaded models.
     */
    @Override
    protected void drawObjects() {
        long currentFrameTime = getSystemTime();
        if (bReloadScene) {
            refreshScene();
            bReloadScene = false;
        }
        prepareDrawObjects(currentFrameTime);
        performDrawObjects(currentFrameTime);
    }

    /**
     * Hook run after any reload and before drawing; empty here.
     */
    protected void prepareDrawObjects(long currentFrameTime) {
    }

    /**
     * Hook called when the day of month changes with randomizing on; empty here.
     */
    protected void randomizeScene() {
    }

    /**
     * Frees the GL resources of the three models and nulls the sphere and the rose, so loadGLData
     * creates them afresh. fmStem is not set to null, so once it has been loaded the second block
     * always reloads everything.
     */
    protected void refreshScene() {
        if (fmRose != null) {
            fmSphere.freeGLResources();
            fmRose.freeGLResources();
            fmStem.freeGLResources();
            fmSphere = null;
            fmRose = null;
        }
        if (fmStem != null) {
            clearCache();
            loadGLData();
        }

        bReloadScene = false;
    }

    /**
     * Draws into framebuffer 0 across the full screen after clearing color and depth to opaque
     * black. setFOV rebuilds the projection every frame, so changes to m_zoom show on the next
     * frame.
     */
    protected void performDrawObjects(long currentFrameTime) {
	    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        positionCamera(currentFrameTime);
		setFOV();

		drawSceneObjects(currentFrameTime);
    }

    /**
     * Culling is off for the rose and stem so both sides of petal and leaf faces show, and
     * blending is off. Back-face culling then applies to the sky sphere and the vignette.
     * Black-and-white mode skips the sky and leaves the black clear color behind. The vignette is
     * drawn last because its multiply blend darkens whatever is already in the framebuffer.
     */
    protected void drawSceneObjects(long currentFrameTime) {
        GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_BLEND);
		shaderEAT.use();
		drawAT(fmRose);
		drawAT(fmStem);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

        shaderDiffuse.use();
        if (colorMode != ColorMode.BlackAndWhite) {
            drawSky();
        }
        drawVignetteObject();
    }

    /**
     * The first rotation has angle 0, so it starts from identity. The model matrix is then built
     * as translate, scale and rotations about X, Y and Z. The final matrix is projection times
     * whichever mVMatrix the last draw left times the model matrix.
     */
    @Override
    public void calculateMVPMatrix(float xPos, float yPos, float zPos, float xAngle, float yAngle, float zAngle, float xScale, float yScale, float zScale) {
        Matrix.setIdentityM(mMMatrix, 0);

        Matrix.setRotateM(mMMatrix, 0, 0, 1.0f, 0.0f, 0.0f);

        rotateMatrix(mMMatrix, 0, 0, 0.0f, 1.0f, 0.0f);

        Matrix.translateM(mMMatrix, 0, xPos, yPos, zPos);

        Matrix.scaleM(mMMatrix, 0, xScale, yScale, zScale);

        rotateMatrix(mMMatrix, 0, xAngle, 1.0f, 0.0f, 0.0f);

        rotateMatrix(mMMatrix, 0, yAngle, 0.0f, 1.0f, 0.0f);

        rotateMatrix(mMMatrix, 0, zAngle, 0.0f, 0.0f, 1.0f);

		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
    }

    /**
     * Draws the dust particles with the point-sprite shader over the patch model, and only while
     * bDrawDust is on.
     */
    protected void drawDust() {
        if (!bDrawDust) return;
        m_dust.drawParticles(shaderPointSpriteScaledColored, fmDustPatch);
    }

	/**
	 * Draws a full-screen quad from an interleaved buffer of 5 floats per vertex (xyz then uv, a
	 * 20-byte stride). Moving the buffer position to 3 points the second attribute at the uv
	 * floats. The orthographic matrix is used, so the view matrix set first does not affect this
	 * quad.
	 */
	@Override
	protected void drawVignette() {
		Matrix.setLookAtM(mVMatrix, 0, 0, 0, 0.0f, 0, 0, 10.0f, 0.0f, 1.0f, 0.0f);

		mTriangleVerticesVignette.position(0);

		GLES20.glVertexAttribPointer(shaderDiffuse.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
		mTriangleVerticesVignette.position(3);
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_Vertex());
		GLES20.glVertexAttribPointer(shaderDiffuse.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
		GLES20.glEnableVertexAttribArray(shaderDiffuse.getRm_TexCoord0());
		GLES20.glUniformMatrix4fv(shaderDiffuse.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * The camera sits at the origin inside the sphere. It tilts by half of the pitch and jitterX
	 * but turns by the full yaw plus half of jitterY, so the sky follows the rose's spin while
	 * tilting less. The final matrix is projection times view, with no model transform.
	 */
	protected void drawSky() {
        Matrix.setLookAtM(mVMatrix, 0, 0, 0, 0.0f, 0, 0, 10.0f, 0.0f, 1.0f, 0.0f);
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mVMatrix, 0, (anglePitch + jitterX) / 2, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mVMatrix, 0, angleYaw + (jitterY / 2), 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mVMatrix, 0);
		setTexture2D(0, fmSphere.getDiffuseID(), shaderDiffuse.getSTexture());
		drawDiffuseVBO(shaderDiffuse, fmSphere);
		checkGlError("drawSky");
	}

	/**
	 * Blend factors ZERO and SRC_COLOR give pixel = existing pixel × shader color, so white leaves
	 * a pixel unchanged and 0.33 keeps a third of its brightness. Sepia uses a darker 0.2 for
	 * color0.
	 */
	protected void drawVignetteObject() {
		if (bDrawVignette) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
			shaderVertexVignette.use();
			if (colorMode == ColorMode.Sepia)
				GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.2f, 0.2f, 0.2f, 1.0f);
			else
				GLES20.glUniform4f(shaderVertexVignette.getColor0(), 0.33f, 0.33f, 0.33f, 1.0f);
			GLES20.glUniform4f(shaderVertexVignette.getColor1(), 1.0f, 1.0f, 1.0f, 1.0f);
			drawVertexColorVignette(fmVignette);
		}
	}

    /**
     * The camera sits at z = -5.5 looking at the origin. The model is rotated by pitch plus
     * jitterX about X and by yaw plus jitterY about Y, then scaled to 0.1. Because the translation
     * comes after the scale, it is scaled too: the base pitch of -25 shifts the model -6.25 units,
     * which is -0.625 in view space. Texture unit 0 holds the diffuse map and unit 1 holds the
     * alpha map.
     */
    private void drawAT(FullModel fmObject) {
        Matrix.setLookAtM(mVMatrix, 0, 0, 0, -5.5f, 0, 0, 0, 0.0f, 1.0f, 0.0f);
        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.setRotateM(mMMatrix, 0, anglePitch + jitterX, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, angleYaw + jitterY, 0.0f, 1.0f, 0.0f);
        Matrix.scaleM(mMMatrix, 0, 0.1f, 0.1f, 0.1f);
        Matrix.translateM(mMMatrix, 0, 0, anglePitch / 4, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
        setTexture2D(0, fmObject.getDiffuseID(), shaderEAT.getSTexture());
        setTexture2D(1, fmObject.getAlphaID(), shaderEAT.getSAlpha());
        drawDiffuseVBO(shaderEAT, fmObject);
        checkGlError("drawAT");
    }

    /**
     * Vertices are 9 floats (36 bytes): position in floats 0 to 2 and the single ambient-occlusion
     * value in float 8, at byte 32. The draw count is getNumIndeces() × 3 unsigned-short indices.
     */
    protected void drawVertexColorVignette(FullModel model) {

        bindBuffers(model);

        GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());

        GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 9 * 4, 0);
        GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1, GLES20.GL_FLOAT, false, 9 * 4, 8 * 4);

        GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * Vertices are 5 floats: position, then uv at byte 12. The current mMVPMatrix is uploaded, so
     * callers must set it before calling.
     */
    protected void drawDiffuseVBO(IDiffuseShader shader, FullModel model) {

        bindBuffers(model);

        GLES20.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES20.glEnableVertexAttribArray(shader.getRm_TexCoord0());

        GLES20.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 5 * 4, 0);
        GLES20.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

        GLES20.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }

    /**
     * Builds the model-view-projection matrix from the given placement and draws the model with it
     * in one call.
     */
    protected void drawDiffuseVBOTranslatedRotatedScaled(IDiffuseShader shader, FullModel model,
           float xPos, float yPos, float zPos, float xAngle, float yAngle, float zAngle, float xScale, float yScale, float zScale) {
        calculateMVPMatrix(xPos, yPos, zPos, xAngle, yAngle, zAngle, xScale, yScale, zScale);
        drawDiffuseVBO(shader, model);
    }

    /**
     * A zero height falls back to a ratio of 1. The fps counters and lastFrameTime are reset so
     * the first frame's delta does not include the time spent before the surface change. Dust is
     * sized from the shorter screen side.
     */
    @Override
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		super.onSurfaceChanged(glUnused, width, height);
		clearCache();
		startTimeMillis = getSystemTime();
		framesCount = 0;

		float	ratio = height > 0 ? (float) width / height : 1;

		if (width >= height)
			setFOV(mProjMatrix, FOV_LANDSCAPE, ratio, 2f, 250f);
		else
			setFOV(mProjMatrix, FOV_PORTRAIT, ratio, 2f, 250f);

		screenWidth = width;
		screenHeight = height;

        m_dust.updateScreenSize(Math.min(screenHeight, screenWidth));

        lastFrameTime = getSystemTime();
    }

    protected void setFOV() {
        setFOV(screenWidth, screenHeight);
    }

    protected void setFOV(int width, int height) {
        setCameraFOV(FOV_NORMAL, width, height);
	}

    /**
     * Builds a frustum with half-width ratio, half-height 1 and far plane 250. The near plane is 2
     * - 0.4 × m_zoom, so zoom widens the view: m_zoom 0 gives near 2 and a vertical angle of about
     * 53.1°, and m_zoom 1 gives near 1.6 and about 64°.
     */
    protected void setCameraFOV(float factor, int width, int height) {
		float	ratio = (screenHeight > 0 ? (float) width / height : 1);
		float	znear = 2f - (m_zoom*0.4f);
		Matrix.frustumM(mProjMatrix, 0, -ratio, ratio, -1, 1, znear, 250f);
	}

    /**
     * After the base setup, a pending bCleanUpCache request clears the cache once and is then
     * cleared.
     */
    @Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

        super.onSurfaceCreated(glUnused, config);

		if (bCleanUpCache) {
			clearCache();
			bCleanUpCache = false;
		}
	}

    @Override
    public void setXOffset(float xOffset) {

    }

    /**
     * Only the sign of touchYSpeed counts: with direction -1, a negative speed sets -50 and a
     * positive speed sets 50, and onDrawFrame clamps the value to ±30. The call is ignored while
     * auto-rotate is off.
     */
    public void changeSpeed(float touchYSpeed) {
        if (bAutoRotate) {
            if (touchYSpeed < 0) {
                rotationImpulse = rotationDirection * 50;
            } else {
                rotationImpulse = rotationDirection * -50;
            }
        }
    }

    /**
     * Passing true flags both a garbage collection in the next loadGLData and a full reload;
     * passing false clears both flags.
     */
    public void setResetScene(boolean bReset) {
        bResetScene = bReset;
	    bReloadScene = bReset;
    }

    /**
     * The new speed takes effect because onDrawFrame damps any impulse whose magnitude differs
     * from the auto speed until it settles at the new value.
     */
    public void setSpeed(float speed) {
        autoRotationSpeed = speed;
    }

    public void setDrawVignette(Boolean bDrawVignette) {
		this.bDrawVignette = bDrawVignette;
	}

    public void setColorMode(ColorMode colorMode) {
		this.colorMode = colorMode;
	}

    @Override
    public void setRotationDirection(int direction) {
        rotationDirection = direction;
    }

    /**
     * Turning tilt off puts the pitch back at the base angle at once.
     */
    @Override
    public void setTilt(boolean value) {
        bTilt = value;
        if (!value)
            anglePitch = ROSE_PITCH;
    }

    /**
     * A quarter of each offset is added to this.yOffset, which is clamped to ±rotationSwipeSize
     * and mapped linearly onto the pitch. For example, half of rotationSwipeSize gives -25 + 7.5 =
     * -17.5 degrees.
     */
    @Override
    public void setYOffset(float yOffset) {
        if (bTilt) {
            this.yOffset += (yOffset / 4);
            if (this.yOffset > rotationSwipeSize) this.yOffset = rotationSwipeSize;
            if (this.yOffset < -rotationSwipeSize) this.yOffset = -rotationSwipeSize;
            anglePitch = ROSE_PITCH + ((this.yOffset / rotationSwipeSize) * ROSE_PITCH_LIMITS);
        }
        else {
            anglePitch = ROSE_PITCH;
        }
    }

    /**
     * The new petal texture is loaded through refreshScene in the next drawObjects call.
     */
    public void setRoseTexture(String roseTexture) {
        this.roseTexture = roseTexture;
        bReloadScene = true;
    }

    /**
     * The new sky texture is loaded through refreshScene in the next drawObjects call.
     */
    public void setBackgroundTexture(String backgroundTexture) {
        this.backgroundTexture = backgroundTexture;
        bReloadScene = true;
    }

    /**
     * When on, onDrawFrame checks the day of month on every frame.
     */
    @Override
    public void setRandomize(boolean bRandomize) {
        this.bRandomize = bRandomize;
    }

    /**
     * With auto-rotate off, onDrawFrame damps the impulse on every frame and sets it to zero once
     * it drops below the auto speed.
     */
    public void setAutoRotate(boolean autoRotate) {
        this.bAutoRotate = autoRotate;
    }

    /**
     * Read by drawDust, which returns early while this is off.
     */
    public void setDrawDust(Boolean bDrawDust) {
        this.bDrawDust = bDrawDust;
    }

}
