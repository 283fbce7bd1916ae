/*
 * Renders an animated 3D scene of a statue on a table under a sky dome, with light shafts,
 * drifting dust, soft smoke, a vignette and an optional clock overlay. Each frame, onDrawFrame
 * decays the rotation impulse, advances the yaw and the rotating timers, then runs drawObjects. On
 * GLES 3 that first fills an offscreen depth texture with the statue and table, which the smoke
 * shader samples, and then draws the full scene to the screen. Setters store asset names and raise
 * a reset flag that loadGLData consumes when it reloads models and textures, picking texture
 * formats from the package version-name suffix and the GL level. The colour mode adds GLSL
 * snippets to three shaders and gates some per-frame draws.
 */
package org.nortavo.livewallpapertulips.common.buddha;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES30;
import android.opengl.GLES31Ext;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.AppBuildVariant;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.ColorMode;
import org.nortavo.livewallpapertulips.common.DateTimeOverlay;
import org.nortavo.livewallpapertulips.common.FrameBufferObject;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.buddha.shaders.LMTableShader;
import org.nortavo.livewallpapertulips.common.buddha.shaders.SphericalMapLMShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.nortavo.livewallpapertulips.common.shaders.IDepthReadShader;
import org.nortavo.livewallpapertulips.common.shaders.LightShaftShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.PointSpriteShader;
import org.nortavo.livewallpapertulips.common.shaders.SoftDiffuseColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.SoftPointSpriteScaledColoredShader;
import org.nortavo.livewallpapertulips.common.shaders.VertexVignetteShader;

/**
 * Subclasses can use the protected draw helpers and the empty prepareDrawObjects hook, which runs
 * before each frame's passes.
 */
public class BuddhaBaseRenderer extends BaseRenderer implements
    RendererWithExposedMethods {


    /**
     * Read only in the constructor, where it scales the camera timer period. A later change,
     * including one made in a subclass constructor that runs after this one, does not affect
     * timerCamera.
     */
    protected float speedMultiplier = 1f;
    /**
     * One-shot request: onSurfaceCreated clears the cache when this is true and then sets it back
     * to false.
     */
    protected Boolean bCleanUpCache = false;
    /**
     * When false, onDrawFrame lets the impulse decay to 0 instead of settling at plus or minus
     * autoRotationSpeed.
     */
    private boolean                  bAutoRotate               = true;
    /**
     * Resting magnitude of rotationImpulse, set by setSpeed. It also scales the plus or minus 10x
     * kick that changeSpeed applies.
     */
    private float                    autoRotationSpeed         = 1f;
    /**
     * Gates changeSpeed. While false, speed changes are ignored.
     */
    private Boolean                  bRotationImpulse          = true;
    /**
     * Signed yaw rate. It starts at 0, so on the first frame the decay leaves it at 0, the snap
     * test sees 0 < autoRotationSpeed, and because 0 is not negative it becomes
     * +autoRotationSpeed.
     */
    private float                    rotationImpulse;

    /**
     * Set by setResetScene and cleared by loadGLData after it frees the statue model and the
     * swappable textures.
     */
    private boolean                  bResetScene               = false;
    private Boolean                  bReloadScene = false;

    /**
     * Suffix appended to the statue model path, its normal map and light map, and the table light
     * map, so each statue brings its own baked table lighting.
     */
    private String m_buddhaStatue = "";
    /**
     * Selects the sphere-map image textures/spheres/sphere_<value>.png that shades the statue.
     */
    private String m_buddhaMaterial = "";
    /**
     * Table texture file name. getTableSize maps it to the ASTC dimensions needed when that format
     * is loaded.
     */
    private String m_tableMaterial = "";
    /**
     * Sky texture suffix. The value "1" selects a 256x128 ASTC size, and any other value selects
     * 512x256.
     */
    private String m_skyMaterial = "";
    /**
     * Multiplier on the landscape and portrait field of view in setCameraFOV. It also scales the
     * camera's height term in positionCamera.
     */
    protected final static float  FOV_NORMAL       = 1.0f;
    /**
     * Period handed to timerCamera, multiplied by speedMultiplier at construction.
     */
    protected final static long  CAMERA_TIMER_PERIOD = 120000L;
    private final static float FOV_LANDSCAPE = 25.0f;
    private final static float FOV_PORTRAIT = 40.0f;
    /**
     * Z_NEAR and Z_FAR form the per-frame projection range and are also sent to the depth-reading
     * smoke shader, so both uses see the same depth mapping.
     */
    private final static float Z_NEAR = 50.0f;
    private final static float Z_FAR = 2000.0f;

    /**
     * Read by drawVignetteObject and toggled through setDrawVignette.
     */
    private Boolean bDrawVignette = true;
    /**
     * Gates both drawDust and drawSmoke.
     */
    private Boolean bDrawDust = true;
    /**
     * Scales the camera orbit radius, its height term and the target's vertical swing in
     * positionCamera. The value 1 gives a 460-unit radius.
     */
    private float distanceToCamera = 1.0f;

    //fbo
    private int textureOffscreenColorID = -1;
    /**
     * Both offscreen texture IDs are -1 until initOffscreen first creates them on GLES 3. The
     * depth texture is bound to unit 2 for the smoke shader.
     */
    private int textureOffscreenDepthID = -1;

    /**
     * Periods for the five rotating timers. The draw code uses each timer's getTimer() as a phase
     * in turns, multiplying it by 2π or 360.
     */
    private final static float DUST_SPEED          = 350000f;
    private final static float SMOKE_SPEED         = 90333f;
    private final static float DUST_FLICKER_SPEED  = 10000f;
    private final static float ADDITIONAL_CAMERA_SPEED  = 77000f;
    /**
     * Eight dust patches. drawDust rotates indices 0 to 3 one way and 4 to 7 the other. It
     * switches brightness after drawing index 4, so indices 0 to 4 use factorUp and 5 to 7 use
     * factorDown.
     */
    private final static int   DUST_COUNT          = 8;
    protected final static float DUST_SCALE          = 0.75f;
    protected final static float SMOKE_SCALE          = 0.75f;
    /**
     * Dust z centres on this offset. Since SCENE_SIZE.z equals it, (0.5 - random) * 200 + 200 puts
     * z in (100, 300]. Smoke adds a tenth of it, 20, to its scaled z.
     */
    private final static float DUST_OFFSET_Z       = 200;
    /**
     * Passed as the depth-read transition size, so it controls how gradually smoke fades near the
     * statue and table.
     */
    private final static float SMOKE_SOFTNESS       = 0.08f;
    /**
     * Dust x and y fall within plus or minus 175 of the origin.
     */
    private final static Point3D SCENE_SIZE           = new Point3D(350f, 350f, DUST_OFFSET_Z);
    private final static GLColor DUST_COLOR           = new GLColor(20, 18, 15);
    private final static GLColor SMOKE_COLOR           = new GLColor(75, 76, 92);
    private final static GLColor DUST_COLOR_BW           = new GLColor(18, 18, 18);
    private final static GLColor SMOKE_COLOR_BW           = new GLColor(78, 78, 78);
    /**
     * Multiplied by the smaller screen side in onSurfaceChanged. A 1080-pixel-wide portrait screen
     * gives 1080 * 0.18 = 194.4 as the point-sprite thickness uniform.
     */
    public static final float DUST_SPRITE_SIZE = 0.18f;
    public static final float SMOKE_SPRITE_SIZE = 15000.0f;

    /**
     * Filled once, with random values, in the constructor. Positions are not re-rolled when the
     * surface changes.
     */
    private Point3D[] dustCoordinates;
    protected float dustSpriteSize;

    /**
     * Eye position last computed by positionCamera, overwritten on every call.
     */
    private Point3D cameraPosition = new Point3D();

    protected FrameBufferObject fboOffscreen;

    /**
     * Eighteen base smoke positions. drawSmoke scales x and y by 1.6, and z by 0.2 plus 20. For
     * the first row that gives (-350.7, -124.4, 13.6) before the timed rotation about the z axis.
     */
    private float[][] m_smokeCoordinates =
        {
            {-219.18832f, -77.76588f, -32.00013f},
            {-164.91728f, -155.53175f, -3.268164f},
            {-74.09345f,-109.37942f, -100.97982f},
            {-54.972435f,-218.31369f, -125.00683f},
            {68.940094f,-109.37942f, -57.75187f},
            {  54.972427f,-218.31369f, -46.009144f},
            {209.9123f, -77.76588f, -144.10669f},
            {164.91728f, -155.53175f, 37.45209f},
            {-237.27867f,-9e-6f,   63.92569f},
            {224.9106f,-9e-6f,    69.07658f},
            {-219.18832f, 77.76587f, -143.54585f},
            {-74.09345f, 107.15379f,  -18.438652f},
            {68.94011f,107.15382f, 9.984768f},
            {209.9123f, 77.76587f, -87.094765f},
            {-164.9173f, 155.53175f,  -42.64765f},
            {-54.972443f, 214.75269f, 36.233562f},
            {54.972427f, 214.75269f, 29.778637f},
            {164.91728f, 155.53175f,  -194.97696f},
        };

    /**
     * Models are (re)loaded in loadGLData. fmBuddha is the only one freed and nulled on reset,
     * because its path depends on m_buddhaStatue.
     */
    protected FullModel fmSky;
    protected FullModel fmTable;
    protected FullModel fmShafts;
    protected FullModel fmBuddha;
    protected FullModel fmDustPatch;
    protected FullModel fmVignette;
    protected FullModel fmQuad;
    /**
     * Sphere-map texture for the statue. It is unloaded on reset and reloaded from
     * m_buddhaMaterial.
     */
    protected int textureSphericalMap;

    /**
     * Only shaderDiffuse, shaderLMTable and shaderSphericalMapLM receive the colour-mode
     * preprocessing in createShaders. The shaft, sprite, smoke and vignette shaders are built
     * without it.
     */
    protected DiffuseShader shaderDiffuse;
    protected LMTableShader shaderLMTable;
    protected SphericalMapLMShader shaderSphericalMapLM;
    protected LightShaftShader shaderShaft;
    protected PointSpriteScaledColoredShader shaderPointSpriteScaledColored;
    protected SoftPointSpriteScaledColoredShader shaderSoftPointSpriteScaledColored;
    protected SoftDiffuseColoredShader shaderSoftDiffuseColored;
    protected VertexVignetteShader shaderVertexVignette;

    /**
     * Derived once from the version-name suffix in the constructor. It chooses the packed vertex
     * layout in drawBuddhaVBOTranslatedRotatedScaled and drawDiffuseVBOTranslatedRotatedScaled.
     */
    private AppBuildVariant buildVariant;

    private Boolean bClock = false;

    /**
     * Read by getFragmentPreprocessing when shaders are built, and by the draw methods every
     * frame. A new value reaches the injected GLSL only when createShaders runs again, but it
     * changes the per-frame draw choices at once.
     */
    private ColorMode colorMode = ColorMode.Normal;

    /**
     * All five timers advance together in updateTimers, each frame, from the same pair of
     * timestamps.
     */
    protected RotatingTimer timerCamera;
    private RotatingTimer timerDustRotation;
    private RotatingTimer timerSmokeRotation;
    private RotatingTimer timerDustFlicker;
    private RotatingTimer timerAdditionalCamera;

    /**
     * Initialised at the end of loadGLData and drawn last in the scene pass when bClock is set.
     */
    private DateTimeOverlay dateTimeOverlay;


    /**
     * super must run first because getVersionName, called by fillBuildVesion, reads mWallpaper.
     * The timers are created after speedMultiplier has its field value.
     */
    public BuddhaBaseRenderer(Context context,
        IWallpaper wallpaper) {
        super(context, wallpaper);
        fillBuildVesion();
        this.bDebug = false;
        this.fillParticles();

        this.timerCamera = new RotatingTimer(CAMERA_TIMER_PERIOD * this.speedMultiplier);
        this.timerDustRotation = new RotatingTimer(DUST_SPEED);
        this.timerSmokeRotation = new RotatingTimer(SMOKE_SPEED);
        this.timerDustFlicker = new RotatingTimer(DUST_FLICKER_SPEED);
        this.timerAdditionalCamera = new RotatingTimer(ADDITIONAL_CAMERA_SPEED);

        this.dateTimeOverlay = new DateTimeOverlay(this);
    }

    /**
     * Places DUST_COUNT patches uniformly in the SCENE_SIZE box, raised by DUST_OFFSET_Z, and logs
     * each position.
     */
    private void fillParticles() {
        this.dustCoordinates = new Point3D[DUST_COUNT];

        for (int i = 0; i < DUST_COUNT; i++) {
            this.dustCoordinates[i] = new Point3D(
                (float)((0.5f - Math.random()) * SCENE_SIZE.x),
                (float)((0.5f - Math.random()) * SCENE_SIZE.y),
                (float)((0.5f - Math.random()) * SCENE_SIZE.z) + DUST_OFFSET_Z);

            Log.d(TAG, this.dustCoordinates[i].x + " " + this.dustCoordinates[i].y + " " + this.dustCoordinates[i].z);
        }
    }

    /**
     * Each ShaderPreprocessing pairs a marker with GLSL text: helper functions go at the uniforms
     * marker, and a final rewrite of gl_FragColor goes at the post-fragment marker. All cases use
     * the 0.299/0.587/0.114 luma weights. Normal, and any unlisted mode, gets an empty array, so
     * the shaders stay as written.
     */
    protected ShaderPreprocessing[] getFragmentPreprocessing() {
        switch (colorMode) {
            case Grayscale:
                return new ShaderPreprocessing[] {
                    new ShaderPreprocessing("/*UNIFORMS*/",
                        "vec4 grayscale(in vec4 color) {\n" +
                            "  float y = 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                            "  return vec4(y, y, y, color.a);\n" +
                            "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/",
                        "gl_FragColor = grayscale(gl_FragColor);"),
                };
            // The crosshatch adds diagonal line sets as luminance drops below 1.0, 0.75, 0.5 and
            // 0.3. With grid 16 and width 2, a pixel with lum 0.6 turns black when (x+y) mod 16 or
            // (x−y) mod 16 is at most 2, and is white otherwise.
            case Crosshatch:
                return new ShaderPreprocessing[] {
                    new ShaderPreprocessing("/*UNIFORMS*/",
                        "float luminance(in vec4 color) {\n" +
                            "  return 0.299 * color.r + 0.587 * color.g + 0.114 * color.b;\n" +
                            "}\n" +
                            "void crosshatch(in float lum, in float gridSize, in float lineWidth, out vec4 color) {" +
                            "   color = vec4(1.0, 1.0, 1.0, 1.0);\n" +
                            "   if (lum < 1.00) {\n" +
                            "       if (mod(gl_FragCoord.x + gl_FragCoord.y, gridSize) <= lineWidth) {\n" +
                            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                            "       }\n" +
                            "   }\n" +
                            "   if (lum < 0.75) {\n" +
                            "       if (mod(gl_FragCoord.x - gl_FragCoord.y, gridSize) <= lineWidth) {\n" +
                            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                            "       }\n" +
                            "   }\n" +
                            "   if (lum < 0.50) {\n" +
                            "       if (mod(gl_FragCoord.x + gl_FragCoord.y - gridSize / 2.0, gridSize) <= lineWidth) {\n"+
                            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                            "       }\n" +
                            "   }\n" +
                            "   if (lum < 0.3) {\n" +
                            "       if (mod(gl_FragCoord.x - gl_FragCoord.y - gridSize / 2.0, gridSize) <= lineWidth) {\n" +
                            "           color = vec4(0.0, 0.0, 0.0, 1.0);\n" +
                            "       }\n" +
                            "   }" +
                            "}"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/",
                        "crosshatch(luminance(gl_FragColor), 16.0, 2.0, gl_FragColor);"),
                };
            // Contrast 600 and brightness 100 act as a hard threshold per channel. (c−0.5)*600 +
            // 100.5 is below 0 for c < 0.3325 and reaches 1 just above, so each channel ends up
            // almost black or white before grayscale.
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
                            "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/",
                        "gl_FragColor = grayscale(brightnessContrast(gl_FragColor, 100.0, 600.0));"),
                };
            // Mild contrast, 0.9, with a +0.3 lift, then a brown tint. A mid-gray channel of 0.5
            // becomes 0.8 and is multiplied by (0.74, 0.55, 0.3).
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
                            "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/",
                        "gl_FragColor = vec4(0.74, 0.55, 0.3, 1.0) * grayscale(brightnessContrast(gl_FragColor, 0.3, 0.9));"),
                };
            // Contrast 1.3 around 0.5: a channel of 0.8 becomes 0.89 and one of 0.2 becomes 0.11.
            case HighContrast:
                return new ShaderPreprocessing[] {
                    new ShaderPreprocessing("/*UNIFORMS*/",
                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                            "{\n" +
                            "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                            "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/",
                        "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 1.3);"),
                };
            // Contrast 0.8 around 0.5: a channel of 0.8 becomes 0.74.
            case LowContrast:
                return new ShaderPreprocessing[] {
                    new ShaderPreprocessing("/*UNIFORMS*/",
                        "vec4 brightnessContrast(in vec4 inColor, in float brightness, in float contrast)\n" +
                            "{\n" +
                            "  return vec4((inColor.rgb - 0.5) * contrast + 0.5 + brightness, inColor.a);\n" +
                            "}\n"),
                    new ShaderPreprocessing("/*POST_FRAGMENT*/",
                        "gl_FragColor = brightnessContrast(gl_FragColor, 0.0, 0.8);"),
                };
            default:
                return new ShaderPreprocessing[] {
                };
        }
    }

    @Override
    protected void createShaders() {
        // The preprocessing array is built once and shared by the three shaders that accept it.
        ShaderPreprocessing [] preprocessing = getFragmentPreprocessing();

        this.shaderDiffuse = new DiffuseShader(null, preprocessing);
        this.shaderSoftDiffuseColored = new SoftDiffuseColoredShader();
        this.shaderLMTable = new LMTableShader(null, preprocessing);
        this.shaderSphericalMapLM = new SphericalMapLMShader(null, preprocessing);
        this.shaderShaft = new LightShaftShader();
        this.shaderPointSpriteScaledColored = new PointSpriteScaledColoredShader();
        this.shaderSoftPointSpriteScaledColored = new SoftPointSpriteScaledColoredShader();
        this.shaderVertexVignette = new VertexVignetteShader();
    }

    @Override
    protected void clearCache() {
        // Base cache clearing, followed by a garbage-collection request to release the freed
        // Java-side buffers.
        super.clearCache();
        System.gc();
    }


    @Override
    public void freeGLResources() {
    }

    @Override
    protected void loadModels() {
    }

    @Override
    protected void loadTextures() {
    }


    /**
     * Runs the reset cleanup first, then loads models, then textures whose format depends on the
     * GL level and the version-name suffix, and finally initialises the clock overlay.
     */
    @Override
    protected void loadGLData() {
        String version = getVersionName();

        if (this.bResetScene) {
            clearCache();

            // The statue is freed and set to null so the next loadModel call gets null rather than
            // the old model, since its path may have changed. Sky and table keep their geometry
            // and only drop textures.
            if (this.fmBuddha != null) {
                this.fmBuddha.freeGLResources();
                this.fmBuddha = null;
            }


            if (this.fmSky != null)
                this.fmSky.unloadTextures();

            if (this.fmTable != null)
                this.fmTable.unloadTextures();

            unloadTexture(this.textureSphericalMap);

            System.gc();
            this.bResetScene = false;
        }


        // Each call passes the current field, so models that are not null are handed back to
        // loadModel on every reload.
        this.fmSky = FullModel.loadModel(this.fmSky, this.mWallpaper.getContext(), "models/sky");
        this.fmTable = FullModel.loadModel(this.fmTable, this.mWallpaper.getContext(), "models/table");
        fmShafts = FullModel.loadModel(fmShafts, this.mWallpaper.getContext(), "models/shafts");
        this.fmBuddha = FullModel.loadModel(this.fmBuddha, this.mWallpaper.getContext(), "models/buddha" + this.m_buddhaStatue);
        this.fmDustPatch = FullModel.loadModel(this.fmDustPatch, this.mWallpaper.getContext(), "models/particles_20");
        this.fmVignette = FullModel.loadModel(this.fmVignette, this.mWallpaper.getContext(), "models/vignette-round-vntao");
        this.fmQuad = FullModel.loadModel(fmQuad, this.mWallpaper.getContext(), "models/smoke100");

        // The table light map and statue light map are ETC1 in every branch, and the table light
        // map is named after the statue.
        this.fmTable.setLightMapID(this.getGLLoader().loadETC1Texture("textures/table/table_lm_buddha" + this.m_buddhaStatue + ".pkm", true));
        this.fmBuddha.setLightMapID(this.getGLLoader().loadETC1Texture("textures/buddha/buddha" + this.m_buddhaStatue + "_lm.pkm"));
        this.fmDustPatch.setDiffuseID(this.getGLLoader().loadETC1Texture("textures/dust.pkm"));

        // Statue sphere map, loaded without premultiplied alpha. The three false flags are the
        // loader's options.
        this.textureSphericalMap = this.getGLLoader().loadTextureNonPremultiplied(
            "textures/spheres/sphere_" + this.m_buddhaMaterial + ".png",
            false, false, false);

        // The ASTC path needs both GLES 3.2 and a ".5" suffix. Block sizes differ (6x6 for shafts,
        // normals and smoke; 8x8 for sky and table), and dimensions are passed explicitly, using
        // getSkySize and getTableSize for the material-dependent textures.
        if (isES32() && version.endsWith(".5")) {
            this.fmShafts.setDiffuseID(this.getGLLoader().loadASTCTexture("textures/astc/shafts.astc", GLES31Ext.GL_COMPRESSED_RGBA_ASTC_6x6_KHR,
                32, 256));
            this.fmBuddha.setNormalMapID(this.getGLLoader().loadASTCTexture("textures/buddha/astc/buddha" +
                    this.m_buddhaStatue + "_normal.astc",
                GLES31Ext.GL_COMPRESSED_RGBA_ASTC_6x6_KHR, 512, 512, false, true));

            this.fmSky.setDiffuseID(this.getGLLoader().loadASTCTexture("textures/sky/astc/sky" + this.m_skyMaterial + ".astc", GLES31Ext.GL_COMPRESSED_RGBA_ASTC_8x8_KHR, getSkySize()[0], getSkySize()[1]));
            this.fmTable.setDiffuseID(this.getGLLoader().loadASTCTexture("textures/table/astc/" + this.m_tableMaterial + ".astc", GLES31Ext.GL_COMPRESSED_RGBA_ASTC_8x8_KHR,  getTableSize()[0], getTableSize()[1]));

            this.fmQuad.setDiffuseID(this.getGLLoader().loadASTCTexture("textures/astc/smoke.astc", GLES31Ext.GL_COMPRESSED_RGBA_ASTC_6x6_KHR,128,128));
        } else
        if (isES30() && version.endsWith(".4")) {
            this.fmShafts.setDiffuseID(this.getGLLoader().loadETC2Texture("textures/etc2/shafts.pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            this.fmBuddha.setNormalMapID(this.getGLLoader().loadTextureNonPremultiplied("textures/buddha/buddha" + this.m_buddhaStatue + "_normal.png",
                false, false, false));

            this.fmSky.setDiffuseID(this.getGLLoader().loadETC2Texture("textures/sky/etc2/sky" + this.m_skyMaterial + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));
            this.fmTable.setDiffuseID(this.getGLLoader().loadETC2Texture("textures/table/etc2/" + this.m_tableMaterial + ".pkm", GLES30.GL_COMPRESSED_RGB8_ETC2));

            this.fmQuad.setDiffuseID(this.getGLLoader().loadTextureNonPremultiplied("textures/smoke.png", false, false, false));
        } else
        if (version.endsWith(".1")) {
            this.fmShafts.setDiffuseID(this.getGLLoader().loadETC1Texture("textures/shafts.pkm"));
            this.fmBuddha.setNormalMapID(this.getGLLoader().loadTextureNonPremultiplied("textures/buddha/buddha" + this.m_buddhaStatue + "_normal.png",
                false, false, false));

            this.fmSky.setDiffuseID(this.getGLLoader().loadETC1Texture("textures/sky/sky" + this.m_skyMaterial + ".pkm"));
            this.fmTable.setDiffuseID(this.getGLLoader().loadETC1Texture("textures/table/" + this.m_tableMaterial + ".pkm"));

            this.fmQuad.setDiffuseID(this.getGLLoader().loadTextureNonPremultiplied("textures/smoke.png", false, false, false));
        }

        // Runs after all scene textures so the overlay is set up on the current context each
        // reload.
        this.dateTimeOverlay.initialize();
    }

    /**
     * Maps the version-name suffix ".5" to GLES32, ".4" to GLES30 and any other to Generic. An
     * empty version name from getVersionName yields Generic.
     */
    private void fillBuildVesion() {
        String version = getVersionName();

        if (version.endsWith(".5")) {
            this.buildVariant = AppBuildVariant.GLES32;
        } else
        if (version.endsWith(".4")) {
            this.buildVariant = AppBuildVariant.GLES30;
        } else {
            this.buildVariant = AppBuildVariant.Generic;
        }
    }

    /**
     * Only the literal value "1" picks the smaller size.
     */
    private int[] getSkySize() {
        if (this.m_skyMaterial.equals("1"))
            return new int[] { 256, 128 };
        else
            return new int[] { 512, 256 };
    }

    /**
     * Switching on a String throws NullPointerException for null. Any unlisted name, including the
     * default empty string, falls through to 256x256.
     */
    private int[] getTableSize() {
        switch (this.m_tableMaterial) {
            case "planks1":
            case "tiles-blue-1":
            case "tiles-blue-2":
            case "tiles-circles":
            case "tiles-green":
            case "tiles-2":
            case "tiles-blue-ornament": return new int[] { 512, 512 };
            case "granite":
            case "wood3":
            case "marble": return new int[] { 256, 256 };
        }

        return new int[] { 256, 256 };
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        long currTimeMillis = getSystemTime();

        // Plus or minus autoRotationSpeed is the resting state and skips decay. Any other value
        // shrinks each frame by (1 - dt/600), about 0.973 for a 16 ms frame.
        if (Math.abs(this.rotationImpulse) != this.autoRotationSpeed || !this.bAutoRotate) {
            // dt is measured in milliseconds, so a gap over 600 ms makes the factor negative and
            // flips the impulse's sign. For example, dt = 900 turns 10 into -5.
            this.rotationImpulse *= (1 - (System.currentTimeMillis() - lastFrameTime) / 600.0f);

            // Once the impulse falls below the auto speed it snaps to plus or minus
            // autoRotationSpeed, keeping its sign, or to 0 when auto-rotation is off.
            if (Math.abs(this.rotationImpulse) < 1.0f * this.autoRotationSpeed) {
                if (this.bAutoRotate) {
                    if (this.rotationImpulse < 0)
                        this.rotationImpulse = -1.0f * this.autoRotationSpeed;
                    else
                        this.rotationImpulse = 1.0f * this.autoRotationSpeed;
                } else {
                    this.rotationImpulse = 0;
                }
            }
        }

        // Caps the magnitude at 30. changeSpeed's kick is 10x autoRotationSpeed, so the cap
        // matters once that speed exceeds 3.
        if (Math.abs(this.rotationImpulse) > 30) {
            if (this.rotationImpulse < 0)
                this.rotationImpulse = -30;
            else
                this.rotationImpulse = 30;
        }

        // Yaw advances dt/350 degrees per unit of impulse. At impulse 1 and 16 ms that is about
        // 0.046 degrees per frame. Java's % keeps the sign of angleYaw, so the result stays within
        // (-360, 360).
        this.angleYaw += (System.currentTimeMillis() - lastFrameTime) / 350.0f * this.rotationImpulse;
        this.angleYaw = this.angleYaw % 360;

        // Timers advance before drawing, so both passes of this frame see the same phases.
        updateTimers(currTimeMillis, lastFrameTime);
        drawObjects();
        this.framesCount++;

        if (this.bDebug && this.framesCount % 100 == 0) {
            this.fps = this.framesCount * 1000 / (getSystemTime() - this.startTimeMillis);
            Log.d(TAG, "fps: " + this.fps);
        }

        // Stores getSystemTime's value, which the next frame subtracts from its own time to get
        // dt.
        this.lastFrameTime = currTimeMillis;
    }

    /**
     * Every timer gets the same current and previous timestamps, keeping their phases in step with
     * the frame clock.
     */
    protected void updateTimers(long currTimeMillis, long lastFrameMillis) {
        this.timerCamera.iterate(currTimeMillis, lastFrameMillis);
        this.timerDustRotation.iterate(currTimeMillis, lastFrameMillis);
        this.timerSmokeRotation.iterate(currTimeMillis, lastFrameMillis);
        this.timerDustFlicker.iterate(currTimeMillis, lastFrameMillis);
        this.timerAdditionalCamera.iterate(currTimeMillis, lastFrameMillis);
    }

    /**
     * The yaw is doubled before conversion, so the camera completes two orbits per 360 degrees of
     * yaw. At yaw 45 and distance 1 the eye is at (460, 0). Height is 100 + 50*sin(additional
     * timer) + 150*distance, so at timer phase 0 it is 250.
     */
    protected void positionCamera(double currTimeMillis) {
        final double sinCameraTime = Math.sin(this.timerAdditionalCamera.getTimer() * Math.PI * 2);
        final double sinCameraYaw = Math.sin(this.angleYaw * 2 / 360.0 * Math.PI * 2);
        final double cosCameraYaw = Math.cos(this.angleYaw * 2 / 360.0 * Math.PI * 2);

        final float cameraPosX = (float) (+ sinCameraYaw * 460 * this.distanceToCamera);
        final float cameraPosY = (float) (+ cosCameraYaw * 460 * this.distanceToCamera);
        final float cameraPosZ = (float) (100 + (sinCameraTime * 50)
            + FOV_NORMAL * 150.0f * this.distanceToCamera);
        final float cameraTargetX = 0;
        final float cameraTargetY = 0;
        // The target stays on the z axis. Its height falls by up to 20*distance as the additional
        // timer swings, and rises or falls by 20 with the doubled yaw; at phase 0 and yaw 0 it is
        // 65.
        final float cameraTargetZ = (float) (sinCameraTime + 1) * -10.0f * this.distanceToCamera + 75 + (float) (sinCameraYaw * 20);

        this.cameraPosition.x = cameraPosX;
        this.cameraPosition.y = cameraPosY;
        this.cameraPosition.z = cameraPosZ;

        // Z is the up axis, matching the orbit in the x–y plane.
        Matrix.setLookAtM(mVMatrix,
            0,
            cameraPosX,
            cameraPosY,
            cameraPosZ,

            cameraTargetX,
            cameraTargetY,
            cameraTargetZ,

            0f,
            0f,
            1.0f);
    }

    /**
     * Both phases share one timestamp so the hook and the passes see the same time.
     */
    @Override
    protected void drawObjects() {
        long currTimeMillis = getSystemTime();

        prepareDrawObjects(currTimeMillis);
        performDrawObjects(currTimeMillis);
    }


    protected void prepareDrawObjects(long currTimeMillis) {}

    protected void performDrawObjects(long currTimeMillis) {
        // The depth prepass runs only on GLES 3, where the offscreen framebuffer exists. Colour
        // writes are masked, so only depth from the statue and table lands in the offscreen depth
        // texture.
        if (this.isES3()) {
            GLES30.glColorMask(false, false, false, false);
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, this.fboOffscreen.getFramebufferHandle());
            GLES30.glViewport(0, 0, this.fboOffscreen.getWidth(), this.fboOffscreen.getHeight());
            GLES30.glDepthMask(true);
            GLES30.glEnable(GLES30.GL_DEPTH_TEST);
            GLES30.glClearColor(0f, 1f, 0f, 1f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);

            // Camera and projection are set per pass because mVMatrix and mProjMatrix are shared
            // members that other draws can overwrite.
            positionCamera(currTimeMillis);
            setFOV();
            drawDepthObjects(currTimeMillis);
        }

        invalidateColorAttachment();

        // The main pass restores colour writes, targets the default framebuffer at full screen
        // size and culls back faces.
        GLES30.glColorMask(true, true, true, true);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        GLES30.glViewport(0,0,screenWidth,screenHeight);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glEnable(GLES30.GL_CULL_FACE);
        GLES30.glCullFace(GLES30.GL_BACK);

        positionCamera(currTimeMillis);
        setFOV();
        drawSceneObjects(currTimeMillis);
    }

    /**
     * Order matters. Opaque statue and sky come first, the alpha-blended table next, then depth
     * writes are turned off for shafts, dust, smoke, vignette and clock so those overlays do not
     * occlude each other.
     */
    protected void drawSceneObjects(long currTimeMillis) {
        GLES30.glDepthMask(true);

        // opaque objects
        GLES30.glDisable(GLES30.GL_BLEND);
        drawBuddha();
        drawSky();

        // transparent objects
        GLES30.glEnable(GLES30.GL_BLEND);

        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        drawTable();

        GLES30.glDepthMask(false);

        // Black-and-white and crosshatch skip shafts, dust and smoke. Crosshatch also skips the
        // vignette.
        if (this.colorMode != ColorMode.BlackAndWhite && this.colorMode != ColorMode.Crosshatch) {
            drawShafts();
            drawDust();
            drawSmoke();
        }

        if (this.colorMode != ColorMode.Crosshatch) {
            drawVignetteObject();
        }

        if (this.bClock) {
            this.dateTimeOverlay.drawDateOverlay(this.shaderDiffuse);
        }

        // Restores depth writes and opaque state for the next frame's passes.
        GLES30.glDepthMask(true);
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    /**
     * Only the statue and table write depth here, so smoke fades against them and not against the
     * sky.
     */
    protected void drawDepthObjects(long currTimeMillis) {
        GLES30.glDepthMask(true);

        // opaque objects
        GLES30.glDisable(GLES30.GL_BLEND);
        drawBuddha();
        drawTable();

    }

    /**
     * Overwrites mVMatrix with a fixed look along +z, so later draws need positionCamera again.
     * The quad is read from the client-side buffer built in initOffscreen: 20-byte stride,
     * position at float 0, UV at float 3, drawn as a 4-vertex strip with the ortho matrix.
     */
    @Override
    protected void drawVignette() {
        Matrix.setLookAtM(mVMatrix, 0, 0f, 0f, 0f, 0f, 0f, 10f, 0f, 1.0f, 0.0f);

        mTriangleVerticesVignette.position(0);
        GLES30.glVertexAttribPointer(this.shaderDiffuse.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
            20, mTriangleVerticesVignette);
        mTriangleVerticesVignette.position(3);
        GLES30.glEnableVertexAttribArray(this.shaderDiffuse.getRm_Vertex());
        GLES30.glVertexAttribPointer(this.shaderDiffuse.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false, 20, mTriangleVerticesVignette);
        GLES30.glEnableVertexAttribArray(this.shaderDiffuse.getRm_TexCoord0());

        GLES30.glUniformMatrix4fv(this.shaderDiffuse.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);


        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

    }

    /**
     * Texture units: 0 holds the normal map, 1 the sphere map and 2 the statue light map bound as
     * the AO map. The identity transform keeps the statue at the origin.
     */
    protected void drawBuddha() {
        this.shaderSphericalMapLM.use();
        setTexture2D(0, this.fmBuddha.getNormalMapID(), this.shaderSphericalMapLM.getNormalMap());
        setTexture2D(1, this.textureSphericalMap, this.shaderSphericalMapLM.getSphereMap());
        setTexture2D(2, this.fmBuddha.getLightMapID(), this.shaderSphericalMapLM.getAoMap());
        drawBuddhaVBOTranslatedRotatedScaled(this.shaderSphericalMapLM, this.fmBuddha,
            0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }

    protected void drawShafts() {
        this.shaderShaft.use();
        setTexture2D(0, this.fmShafts.getDiffuseID(), this.shaderShaft.getDiffuseMap());

        // Grayscale and sepia get a neutral gray shaft tint. Other modes use a slightly blue one.
        // Alpha is 0.22 in both.
        if (this.colorMode == ColorMode.Grayscale || this.colorMode == ColorMode.Sepia) {
            GLES30.glUniform4f(this.shaderShaft.getShaftColor(), 0.7137255f, 0.7137255f, 0.7137255f, 0.22f);
        } else {
            GLES30.glUniform4f(this.shaderShaft.getShaftColor(), 0.7058824f, 0.7058824f, 0.78431374f, 0.22f);
        }

        drawShaftVBOTranslatedRotatedScaled(this.shaderShaft, this.fmShafts,
            0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }

    protected void drawSky() {
        this.shaderDiffuse.use();
        setTexture2D(0, this.fmSky.getDiffuseID(), this.shaderDiffuse.getSTexture());
        // The sky dome is scaled 7x horizontally and 3.5x vertically around the origin.
        drawDiffuseVBOTranslatedRotatedScaled(this.shaderDiffuse, this.fmSky,
            0f, 0f, 0f, 0f, 0f, 0f, 7f, 7f, 3.5f);
    }

    protected void drawTable() {
        this.shaderLMTable.use();
        setTexture2D(0, this.fmTable.getDiffuseID(), this.shaderLMTable.getsTexture());
        setTexture2D(1, this.fmTable.getLightMapID(), this.shaderLMTable.getsLM());
        // Sends 5 as the diffuse-scale uniform alongside the diffuse and light-map textures on
        // units 0 and 1.
        GLES30.glUniform1f(this.shaderLMTable.getDiffuseScale(), 5f);
        drawLMVBOTranslatedRotatedScaled(this.shaderLMTable, this.fmTable,
            0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
    }

    protected void drawDust() {

        if (!this.bDrawDust)
            return;

        GLES30.glEnable(GLES30.GL_BLEND);

        // additive blending
        GLES30.glBlendFunc(GLES30.GL_ONE , GLES30.GL_ONE);
        GLES30.glDepthMask(false);

        // Both factors are remapped into [0, 1] with a quarter-turn phase offset. At phase 0,
        // factorUp is 1 and factorDown is 0.5.
        float factorUp = (float) Math.cos(this.timerDustFlicker.getTimer() * 2 * Math.PI) * 0.5f + 0.5f;
        float factorDown = (float) Math.sin(this.timerDustFlicker.getTimer() * 2 * Math.PI) * 0.5f + 0.5f;

        this.shaderPointSpriteScaledColored.use();
        setTexture2D(0, this.fmDustPatch.getDiffuseID(), this.shaderPointSpriteScaledColored.getTex0());
        GLES30.glUniform1f(this.shaderPointSpriteScaledColored.getuThickness(), this.dustSpriteSize);

        if (this.colorMode == ColorMode.Grayscale || this.colorMode == ColorMode.Sepia) {
            GLES30.glUniform4f(this.shaderPointSpriteScaledColored.getColor(),
                DUST_COLOR_BW.r * factorUp,
                DUST_COLOR_BW.g * factorUp,
                DUST_COLOR_BW.b * factorUp,
                DUST_COLOR_BW.a);
        } else {
            GLES30.glUniform4f(this.shaderPointSpriteScaledColored.getColor(),
                DUST_COLOR.r * factorUp,
                DUST_COLOR.g * factorUp,
                DUST_COLOR.b * factorUp,
                DUST_COLOR.a);
        }

        // Opposite spin angles for the two groups. At phase 0.25 these are +90 and -90 degrees.
        float angleZUp = this.timerDustRotation.getTimer() * 360f;
        float angleZDown = -this.timerDustRotation.getTimer() * 360f;

        for (int i = 0; i < this.dustCoordinates.length; i++) {

            if (i < this.dustCoordinates.length / 2) {
                drawPointSpritesVBOTranslatedRotatedScaled(this.shaderPointSpriteScaledColored, this.fmDustPatch,
                    this.dustCoordinates[i].x, this.dustCoordinates[i].y, this.dustCoordinates[i].z,
                    angleZUp, angleZDown, angleZUp,
                    DUST_SCALE, DUST_SCALE, DUST_SCALE);
            } else {
                drawPointSpritesVBOTranslatedRotatedScaled(this.shaderPointSpriteScaledColored, this.fmDustPatch,
                    this.dustCoordinates[i].x, this.dustCoordinates[i].y, this.dustCoordinates[i].z,
                    angleZDown, angleZUp, angleZDown,
                    DUST_SCALE, DUST_SCALE, DUST_SCALE);
            }

            // The colour uniform is switched after index DUST_COUNT/2 is drawn, so that index
            // still uses factorUp.
            if (i == this.dustCoordinates.length / 2) {
                if (this.colorMode == ColorMode.Grayscale || this.colorMode == ColorMode.Sepia) {
                    GLES30.glUniform4f(this.shaderPointSpriteScaledColored.getColor(),
                        DUST_COLOR_BW.r * factorDown,
                        DUST_COLOR_BW.g * factorDown,
                        DUST_COLOR_BW.b * factorDown,
                        DUST_COLOR_BW.a);
                } else {
                    GLES30.glUniform4f(this.shaderPointSpriteScaledColored.getColor(),
                        DUST_COLOR.r * factorDown,
                        DUST_COLOR.g * factorDown,
                        DUST_COLOR.b * factorDown,
                        DUST_COLOR.a);
                }
            }
        }

        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(true);
    }


    protected void drawSmoke() {
        if (!this.bDrawDust) {
            return;
        }

        // Smoke needs the offscreen depth texture, which initOffscreen creates only on GLES 3.
        if (!this.isES3())
            return;

        GLES30.glEnable(GLES30.GL_BLEND);

        // additive blending
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE);
        GLES30.glDepthMask(false);

        // Rotation of all smoke positions about the z axis by the smoke timer's phase. At phase 0
        // the cosine is 1 and the sine is 0, leaving positions unchanged.
        float angleCos = (float) Math.cos(this.timerSmokeRotation.getTimer() * 2 * Math.PI);
        float angleSin = (float) Math.sin(this.timerSmokeRotation.getTimer() * 2 * Math.PI);

        this.shaderSoftDiffuseColored.use();
        // Binds the depth range, screen size and depth texture to unit 2 before the diffuse
        // texture goes to unit 0.
        initDepthReadShader(this.shaderSoftDiffuseColored);
        setTexture2D(0, this.fmQuad.getDiffuseID(), this.shaderSoftDiffuseColored.getSTexture());

        if (this.colorMode == ColorMode.Grayscale || this.colorMode == ColorMode.Sepia) {
            GLES30.glUniform4f(this.shaderSoftDiffuseColored.getColor(),
                SMOKE_COLOR_BW.r,
                SMOKE_COLOR_BW.g,
                SMOKE_COLOR_BW.b,
                1);
        } else {
            GLES30.glUniform4f(this.shaderSoftDiffuseColored.getColor(),
                SMOKE_COLOR.r,
                SMOKE_COLOR.g,
                SMOKE_COLOR.b,
                1);
        }

        for (int i = 0; i < this.m_smokeCoordinates.length; i++) {
            float x = this.m_smokeCoordinates[i][0] * 1.6f;
            float y = this.m_smokeCoordinates[i][1] * 1.6f;
            float z = this.m_smokeCoordinates[i][2] * 0.2f + DUST_OFFSET_Z / 10F;

            // Each sprite spins three turns per dust-timer cycle, alternating direction by index
            // parity, with a fixed 35-degree offset per index. Sprite 1 at phase 0 starts at 35
            // degrees.
            float angle = this.timerDustRotation.getTimer() * 3f * (i % 2 == 0? + 360F : - 360F) + (i * 35);

            // The x–y pair is the 2D rotation of the scaled base position. Each quad is drawn with
            // a camera-facing transform at scale 2.3.
            drawDiffuseVBOFacingCamera(this.shaderSoftDiffuseColored, this.fmQuad,
                x*angleCos - y*angleSin, x*angleSin + y*angleCos, z,
                2.3f, 2.3f, 2.3f,
                angle);
        }

        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDepthMask(true);
    }

    protected void drawVignetteObject() {
        if (!bDrawVignette)
            return;

        GLES30.glEnable(GLES30.GL_BLEND);
        // With GL_ZERO and GL_ONE_MINUS_SRC_COLOR the result is dest × (1 − src). A colour of 0.4
        // keeps 60% of the pixel, and sepia's 0.2 keeps 80%.
        GLES30.glBlendFunc(GLES30.GL_ZERO, GLES30.GL_ONE_MINUS_SRC_COLOR);

        this.shaderVertexVignette.use();

        if (colorMode == ColorMode.Sepia) {
            GLES30.glUniform4f(this.shaderVertexVignette.getColor0(), 0.2f, 0.2f, 0.2f, 1f);
        } else {
            GLES30.glUniform4f(this.shaderVertexVignette.getColor0(), 0.4f, 0.4f, 0.4f, 1f);
        }
        GLES30.glUniform4f(this.shaderVertexVignette.getColor1(), 1f, 1f, 1f, 1f);
        drawVertexColorVignette(fmVignette);

    }

    /**
     * The vignette mesh uses a 36-byte stride: position in floats 0 to 2 and a single AO float at
     * float 8. It is drawn with the ortho matrix, so it stays fixed to the screen.
     */
    protected void drawVertexColorVignette(FullModel fmTarget) {
        bindBuffers(fmTarget);

        GLES30.glEnableVertexAttribArray(this.shaderVertexVignette.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(this.shaderVertexVignette.getRM_AO());

        GLES30.glVertexAttribPointer(this.shaderVertexVignette.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
            9 * 4, 0);

        GLES30.glVertexAttribPointer(this.shaderVertexVignette.getRM_AO(), 1, GLES30.GL_FLOAT, false,
            9 * 4, 8 * 4);


        GLES30.glUniformMatrix4fv(this.shaderVertexVignette.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);
        // getNumIndeces appears to count triangles, so times 3 gives the element count. The same
        // pattern is used in every draw helper here.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, fmTarget.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }


    /**
     * The table is drawn with one of two vertex layouts chosen by the model's half-float flag.
     * Either way the buffer is bound first and the MVP matrix is rebuilt from the given transform.
     */
    protected void drawLMVBOTranslatedRotatedScaled(LMTableShader shader, FullModel target,
                                                    float translateX, float translateY, float translateZ,
                                                    float rotateX, float rotateY, float rotateZ,
                                                    float scaleX, float scaleY, float scaleZ) {

        bindBuffers(target);

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord1());

        // Half-float layout: 20-byte stride, position as three floats, then each UV pair packed
        // into 4 bytes at offsets 12 and 16.
        if (target.hasHalfFloats()) {

            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
                5 * 4, 0);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GL_HALF_FLOAT_OES, false,
                    5 * 4, 3 * 4);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GL_HALF_FLOAT_OES, false,
                5 * 4, 4 * 4);
        } else {

            // Float layout: 28-byte stride, position at 0, first UV at 12, second UV at 20.
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
                7 * 4, 0);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false,
                7 * 4, 3 * 4);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GLES30.GL_FLOAT, false,
                7 * 4, 5 * 4);
        }

        calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);

        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, target.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * Shaft vertices are 40 bytes (10 floats), with the normal at float 7. Floats 5 and 6 are not
     * read. The view matrix is sent separately from the MVP.
     */
    protected void drawShaftVBOTranslatedRotatedScaled(LightShaftShader shader, FullModel target,
                                                    float translateX, float translateY, float translateZ,
                                                    float rotateX, float rotateY, float rotateZ,
                                                    float scaleX, float scaleY, float scaleZ) {

        bindBuffers(target);

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES30.glEnableVertexAttribArray(shader.getRm_Normal());

        GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
            10 * 4, 0);

        GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false,
            10 * 4, 3 * 4);

        GLES30.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES30.GL_FLOAT, false,
            10 * 4, 7 * 4);

        calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);

        GLES30.glUniformMatrix4fv(shader.getView_matrix(), 1, false, mVMatrix, 0);
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, target.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * Only positions are read, with a 20-byte stride. Each index is drawn as a point, so sprite
     * size comes from the thickness uniform set in drawDust.
     */
    protected void drawPointSpritesVBOTranslatedRotatedScaled(PointSpriteShader shader, FullModel target,
                                                              float translateX, float translateY, float translateZ,
                                                              float rotateX, float rotateY, float rotateZ,
                                                              float scaleX, float scaleY, float scaleZ) {

        bindBuffers(target);

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(shader.getaPosition());

        GLES30.glVertexAttribPointer(shader.getaPosition(), 3, GLES30.GL_FLOAT, false,
            5 * 4, 0);

        calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);

        GLES30.glUniformMatrix4fv(shader.getuMvp(), 1, false, mMVPMatrix, 0);

        GLES30.glDrawElements(GLES30.GL_POINTS, target.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    protected void drawBuddhaVBOTranslatedRotatedScaled(SphericalMapLMShader shader, FullModel target,
                                                             float translateX, float translateY, float translateZ,
                                                             float rotateX, float rotateY, float rotateZ,
                                                             float scaleX, float scaleY, float scaleZ) {

        bindBuffers(target);

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord1());
        GLES30.glEnableVertexAttribArray(shader.getRm_Normal());

        // The packed layout is used when the context is GLES 3 and the build variant is a GLES 3
        // one, so the statue's vertex buffer must hold whichever format this test picks.
        if (this.isES3() && (buildVariant == AppBuildVariant.GLES30 || buildVariant == AppBuildVariant.GLES31 || buildVariant == AppBuildVariant.GLES32)) {
            // Packed 16-byte vertex: half-float position in bytes 0 to 5, normalised unsigned-byte
            // UV pairs at 6 and 8, and a normalised signed-byte normal at 10. Bytes 13 to 15 are
            // not read.
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false,
                8 * 2, 0);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_UNSIGNED_BYTE, true,
                8 * 2, 6);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GLES30.GL_UNSIGNED_BYTE, true,
                8 * 2, 8);

            GLES30.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES30.GL_BYTE, true,
                8 * 2, 10);
        } else {
            // Float fallback: 40-byte stride with UVs at floats 3 and 5 and the normal at float 7.
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
                10 * 4, 0);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false,
                10 * 4, 3 * 4);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord1(), 2, GLES30.GL_FLOAT, false,
                10 * 4, 5 * 4);

            GLES30.glVertexAttribPointer(shader.getRm_Normal(), 3, GLES30.GL_FLOAT, false,
                10 * 4, 7 * 4);
        }

        calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);

        GLES30.glUniformMatrix4fv(shader.getView_matrix(), 1, false, mVMatrix, 0);
        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES30.glDrawElements(GLES30.GL_TRIANGLES, target.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    protected void drawDiffuseVBOTranslatedRotatedScaled(DiffuseShader shader, FullModel target,
                                                         float translateX, float translateY, float translateZ,
                                                         float rotateX, float rotateY, float rotateZ,
                                                         float scaleX, float scaleY, float scaleZ) {

        bindBuffers(target);

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());

        // The same variant test as for the statue. The packed sky vertex is 8 bytes: half-float
        // position in bytes 0 to 5, then a normalised unsigned-byte UV at 6. The float fallback
        // uses a 20-byte stride.
        if (this.isES3() && (buildVariant == AppBuildVariant.GLES30 || buildVariant == AppBuildVariant.GLES31 || buildVariant == AppBuildVariant.GLES32)) {
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 4 * 2, 0);
            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_UNSIGNED_BYTE, true, 4 * 2, 6);
        } else {
            GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
                5 * 4, 0);

            GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false,
                5 * 4, 3 * 4);
        }

        calculateMVPMatrix(translateX, translateY, translateZ, rotateX, rotateY, rotateZ, scaleX, scaleY, scaleZ);

        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES30.glDrawElements(GLES30.GL_TRIANGLES, target.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    /**
     * The camera range must match the projection near and far planes so depth reads agree with the
     * depth pass. For a 1080x1920 screen the inverse viewport is (1/1080, 1/1920). The depth
     * texture goes on unit 2, leaving unit 0 for the sprite texture.
     */
    protected void initDepthReadShader(IDepthReadShader shader) {
        GLES30.glUniform2f(shader.getCameraRange(), Z_NEAR, Z_FAR);
        GLES30.glUniform2f(shader.getInvViewportSize(), 1.0f / screenWidth, 1.0f / screenHeight);
        GLES30.glUniform1f(shader.getTransitionSize(), SMOKE_SOFTNESS);

        setTexture2D(2, this.textureOffscreenDepthID, shader.getsDepth());
    }

    /**
     * Always uses the 20-byte float layout regardless of build variant, and builds the MVP with
     * the sprite helper and the given roll angle.
     */
    protected void drawDiffuseVBOFacingCamera(DiffuseShader shader, FullModel target,
                                              float translateX, float translateY, float translateZ,
                                              float scaleX, float scaleY, float scaleZ,
                                              float angle) {
        bindBuffers(target);

        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(shader.getRm_Vertex());
        GLES30.glEnableVertexAttribArray(shader.getRm_TexCoord0());

        GLES30.glVertexAttribPointer(shader.getRm_Vertex(), 3, GLES30.GL_FLOAT, false,
            5 * 4, 0);

        GLES30.glVertexAttribPointer(shader.getRm_TexCoord0(), 2, GLES30.GL_FLOAT, false,
            5 * 4, 3 * 4);

        calculateMVPMatrixForSprite(translateX, translateY, translateZ, scaleX, scaleY, scaleZ, angle);

        GLES30.glUniformMatrix4fv(shader.getView_proj_matrix(), 1, false, mMVPMatrix, 0);

        GLES30.glDrawElements(GLES30.GL_TRIANGLES, target.getNumIndeces() * 3, GLES30.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        super.onSurfaceChanged(glUnused, width, height);
        clearCache();
        this.startTimeMillis = this.getSystemTime();
        this.framesCount = 0;

        // Guards a zero height by using ratio 1.
        final float ratio = height > 0? (float) width / height : 1.0f;

        if (width >= height) {
            // This projection uses near 20 and far 11000, but each pass of performDrawObjects
            // replaces it through setFOV with Z_NEAR and Z_FAR.
            setFOV(this.mProjMatrix, FOV_LANDSCAPE, ratio, 20, 11000.0f);
        } else {
            setFOV(this.mProjMatrix, FOV_PORTRAIT, ratio, 20, 11000.0f);
        }

        screenWidth = width;
        screenHeight = height;
        // Sprite thickness follows the smaller screen side, so rotating the device keeps dust the
        // same size.
        this.dustSpriteSize = Math.min(this.screenHeight, this.screenWidth) * BuddhaBaseRenderer.DUST_SPRITE_SIZE;

        // Resetting the frame time avoids a large dt, and the resulting impulse decay, on the
        // first frame after a resize.
        this.lastFrameTime = this.getSystemTime();

        // Offscreen targets are rebuilt to the new size so the depth texture matches the screen
        // sampled by the smoke shader.
        initOffscreen(width, height);
    }

    protected void setFOV() {
        setFOV(this.screenWidth, this.screenHeight);
    }

    /**
     * Applies FOV_NORMAL as the factor, so landscape uses 25 degrees and portrait 40.
     */
    protected void setFOV(int screenWidth, int screenHeight) {
        setCameraFOV(FOV_NORMAL, screenWidth, screenHeight);
    }



    protected void setCameraFOV(float factor,
                                int screenWidth, int screenHeight) {
        // A 1080x1920 portrait surface gives ratio 0.5625 and the portrait angle times the factor,
        // with the near and far planes used by the depth shader.
        final float ratio = this.screenHeight > 0? (float) screenWidth / screenHeight : 1.0f;

        if (screenWidth >= screenHeight) {
            setFOV(mProjMatrix, FOV_LANDSCAPE * factor, ratio, Z_NEAR, Z_FAR);
        } else {
            setFOV(mProjMatrix, FOV_PORTRAIT * factor, ratio, Z_NEAR, Z_FAR);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        if (this.bCleanUpCache == true) {
            clearCache();
            bCleanUpCache = false;
        }
    }

    /**
     * Only the sign of speed matters. Negative kicks to -10x autoRotationSpeed, and zero or
     * positive to +10x. At auto speed 1 and 16 ms frames the factor 0.9733 brings 10 below 1 in
     * about 85 frames, roughly 1.4 s, and then it snaps back.
     */
    public void changeSpeed(float speed) {
        if (this.bRotationImpulse) {
            if (speed < 0)
                this.rotationImpulse = -10.0f * this.autoRotationSpeed;
            else
                this.rotationImpulse = 10.0f * this.autoRotationSpeed;
        }
    }

    /**
     * Sets both flags together. loadGLData reads and clears bResetScene on its next run.
     */
    public void setResetScene(boolean bReset) {
        this.bResetScene = bReset;
        this.bReloadScene = bReset;
    }

    @Override
    public void setXOffset(float xOffset) {
    }

    /**
     * Changes the statue, its light maps and the table light map on the next loadGLData, through
     * the reset flag.
     */
    public void setBuddha(String value) {
        this.m_buddhaStatue = value;
        setResetScene(true);
    }

    public void setBuddhaMaterial(String value) {
        this.m_buddhaMaterial = value;
        setResetScene(true);
    }

    /**
     * Does not reset the impulse. If it was resting at 1 and this sets 2, the next frame sees |1|
     * != 2, decays it, finds it below 2 and snaps it to +2.
     */
    public void setSpeed(float speed) {
        this.autoRotationSpeed = speed;
    }

    public void setDrawVignette(Boolean value) {
        this.bDrawVignette = value;
    }

    public void setDrawDust(Boolean value) {
        this.bDrawDust = value;
    }

    /**
     * Takes effect through the reset flag. The name also decides the ASTC size via getTableSize.
     */
    public void setTableMaterial(String value) {
        this.m_tableMaterial = value;
        setResetScene(true);
    }

    public void setSkyMaterial(String value) {
        this.m_skyMaterial = value;
        setResetScene(true);
    }

    /**
     * 1.0 gives the default 460-unit orbit. Larger values move the camera outward and upward.
     */
    public void setDistanceToCamera(float distanceUnits) {
        this.distanceToCamera = distanceUnits;
    }


    /**
     * Returns an empty string if the package lookup fails, which the suffix checks treat as no
     * match.
     */
    protected String getVersionName() {
        String versionName = "";

        try {
            PackageManager manager = mWallpaper.getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                mWallpaper.getContext().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Only on GLES 3. Any previous colour and depth textures and framebuffer are released before
     * new ones are made at the given size, so repeated resizes reuse no stale handles.
     */
    private void initOffscreen(int screenWidth, int screenHeight) {
        if (!this.isES3())
            return;

        // -1 means the texture has not been created yet. Existing textures, and the framebuffer
        // below, are freed before being replaced.
        if (this.textureOffscreenColorID != -1)
            getGLLoader().unloadTexture(this.textureOffscreenColorID, "offscreen-color");

        if (this.textureOffscreenDepthID != -1)
            getGLLoader().unloadTexture(this.textureOffscreenDepthID, "offscreen-depth");

        this.textureOffscreenColorID = getGLLoader().createNPOTTexture("offscreen-color", screenWidth, screenHeight, false);
        checkGlError("offscreen textures 1");

        this.textureOffscreenDepthID = getGLLoader().createDepthTexture("offscreen-depth", screenWidth, screenHeight);
        checkGlError("offscreen textures 2");

        // Only the GL framebuffer name is deleted before a new FrameBufferObject is created from
        // the fresh textures and sizes.
        if (this.fboOffscreen != null)
            GLES30.glDeleteFramebuffers(1, new int[] { this.fboOffscreen.getFramebufferHandle() }, 0);
        this.fboOffscreen = new FrameBufferObject();
        this.fboOffscreen.setTextureHandle(this.textureOffscreenColorID);
        this.fboOffscreen.setDepthTextureHandle(this.textureOffscreenDepthID);
        this.fboOffscreen.setWidth(screenWidth);
        this.fboOffscreen.setHeight(screenHeight);
        this.fboOffscreen.createGLData();
        checkGlError("offscreen FBO");

        // A full-screen quad at z = -5 in triangle-strip order. It is used by drawVignette with
        // the ortho matrix.
        float[] trianglesDataVignette = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, -5.0f, 0.f, 0.f,
            1.0f, -1.0f, -5.0f, 1.f, 0.f,
            -1.0f, 1.0f, -5.0f, 0.f, 1.f,
            1.0f, 1.0f, -5.0f, 1.f, 1.f,
        };

        // Direct buffer in native byte order, 4 vertices x 5 floats x 4 bytes = 80 bytes, as GL
        // client arrays require.
        mTriangleVerticesVignette = ByteBuffer.allocateDirect(trianglesDataVignette.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVerticesVignette.put(trianglesDataVignette).position(0);
    }

    public void setClock(Boolean value) {
        this.bClock = value;
    }

    /**
     * Takes effect for draw choices at once, but the injected GLSL changes only after
     * createShaders runs again.
     */
    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }
}
