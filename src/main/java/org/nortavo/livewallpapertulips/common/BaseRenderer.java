package org.nortavo.livewallpapertulips.common;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base of every scene renderer: holds the matrices, screen size, frame clock and camera angles,
 * loads the scene through the subclass hooks on each new surface, and offers the GL helpers the
 * scenes and shaders share.
 */
public abstract class BaseRenderer implements GLSurfaceView.Renderer {

    /**
     * Half-float vertex attribute type from OES_vertex_half_float, as GLLoader.HALF_FLOAT_OES.
     */
    protected static final int GL_HALF_FLOAT_OES = 0x8D61;

    /**
     * Frame time syncFPS waits for: 33 ms, about 30 fps.
     */
    private static final long TARGET_FRAME_TIME = 33;

    protected String TAG = "BaseRenderer";
    protected boolean bDebug = false;

    protected IWallpaper mWallpaper;
    protected Resources mResources;
    protected boolean bVRMode = false;
    private GLLoader glLoader = new GLLoader();

    private boolean bES3 = false;
    private boolean bES30 = false;
    private boolean bES32 = false;

    protected int screenWidth;
    protected int screenHeight;

    // frame clock, in System.currentTimeMillis() milliseconds
    protected long lastFrameTime;
    protected long startTimeMillis;
    protected long framesCount;
    protected float fps;

    // camera
    protected float angleYaw;
    protected float anglePitch;
    protected float jitterX;
    protected float jitterY;
    protected double cameraTimer;
    protected boolean bRotate = true;
    protected boolean bRandomize = false;
    protected Calendar prevCalendar = null;
    protected float yOffset = 0;
    /**
     * Range that RoseBaseRenderer clamps its accumulated y offset to; 1 is a plain unit range.
     */
    protected float rotationSwipeSize = 1;
    /**
     * Extra zoom added by setCameraFOV; 0 keeps the projection set in onSurfaceChanged.
     */
    protected float m_zoom = 0;

    protected float[] mMMatrix = new float[16];
    protected float[] mVMatrix = new float[16];
    protected float[] mProjMatrix = new float[16];
    protected float[] mMVPMatrix = new float[16];
    protected float[] mOrthoMatrix = new float[16];

    /**
     * Full-screen quad at z = -5, 4 vertices of XYZ, UV (20-byte stride) for a triangle strip.
     */
    protected FloatBuffer mTriangleVerticesVignette;

    public BaseRenderer(Context context, IWallpaper wallpaper) {
        mWallpaper = wallpaper;
        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.setIdentityM(mVMatrix, 0);
        Matrix.setIdentityM(mProjMatrix, 0);
        Matrix.setIdentityM(mMVPMatrix, 0);
        Matrix.setIdentityM(mOrthoMatrix, 0);
        lastFrameTime = getSystemTime();
        startTimeMillis = lastFrameTime;
    }

    protected abstract void createShaders();

    protected abstract void loadModels();

    protected abstract void loadTextures();

    protected abstract void loadGLData();

    protected abstract void drawObjects();

    public abstract void freeGLResources();

    public abstract void setXOffset(float xOffset);

    /**
     * Makes the GLLoader forget its texture names, so the next loads create new textures.
     */
    protected void clearCache() {
        glLoader.cleanUpGPUTextures();
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        // The version is read from the current context, so it is only known on the GL thread.
        int major = OpenGLHelper.getOpenGLVersionMajor();
        int minor = OpenGLHelper.getOpenGLVersionMinor();
        bES3 = major >= 3;
        bES30 = major >= 3;
        bES32 = major > 3 || (major == 3 && minor >= 2);

        glLoader.setContext(mWallpaper.getContext());
        // A new context holds none of the textures loaded before.
        clearCache();

        createShaders();
        loadModels();
        loadTextures();
        loadGLData();

        float[] trianglesDataVignette = {
                // X, Y, Z, U, V
                -1.0f, -1.0f, -5.0f, 0.f, 0.f,
                1.0f, -1.0f, -5.0f, 1.f, 0.f,
                -1.0f, 1.0f, -5.0f, 0.f, 1.f,
                1.0f, 1.0f, -5.0f, 1.f, 1.f,
        };
        mTriangleVerticesVignette = ByteBuffer.allocateDirect(trianglesDataVignette.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTriangleVerticesVignette.put(trianglesDataVignette).position(0);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        screenWidth = width;
        screenHeight = height;
        // Full-screen quads span x, y in [-1, 1] whatever the aspect; the planes keep z = -5 (and
        // models around z = 0) inside the view volume.
        Matrix.orthoM(mOrthoMatrix, 0, -1, 1, -1, 1, -10, 10);
    }

    protected long getSystemTime() {
        return System.currentTimeMillis();
    }

    /**
     * Sleeps until TARGET_FRAME_TIME has passed since the start of this frame (lastFrameTime).
     */
    protected void syncFPS() {
        long wait = lastFrameTime + TARGET_FRAME_TIME - getSystemTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    protected GLLoader getGLLoader() {
        return glLoader;
    }

    protected boolean isES3() {
        return bES3;
    }

    protected boolean isES30() {
        return bES30;
    }

    protected boolean isES32() {
        return bES32;
    }

    public void setTexture2D(int unit, int textureID, int samplerLocation) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        GLES20.glUniform1i(samplerLocation, unit);
    }

    /**
     * GLLoader's rule: every queued error is logged, GL_INVALID_FRAMEBUFFER_OPERATION only logged,
     * any other throws.
     */
    public void checkGlError(String op) {
        glLoader.checkGlError(op);
    }

    protected void bindBuffers(FullModel fullModel) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fullModel.getBufferCoordsID());
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, fullModel.getBufferIndecesID());
    }

    public void unbindBuffers() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    protected void unloadTexture(int textureID) {
        GLES20.glDeleteTextures(1, new int[] { textureID }, 0);
    }

    /**
     * Tells the driver the colour of the bound framebuffer need not be kept. ES 3 only.
     */
    protected void invalidateColorAttachment() {
        if (!isES3())
            return;
        GLES30.glInvalidateFramebuffer(GLES30.GL_FRAMEBUFFER, 1, new int[] { GLES30.GL_COLOR_ATTACHMENT0 }, 0);
    }

    /**
     * Model matrix T·Rx·Ry·Rz·S (angles in degrees, translation in world space), and
     * mMVPMatrix = mProjMatrix·mVMatrix·mMMatrix.
     */
    public void calculateMVPMatrix(float xPos, float yPos, float zPos, float xAngle, float yAngle, float zAngle, float xScale, float yScale, float zScale) {
        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.translateM(mMMatrix, 0, xPos, yPos, zPos);
        rotateMatrix(mMMatrix, 0, xAngle, 1.0f, 0.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, yAngle, 0.0f, 1.0f, 0.0f);
        rotateMatrix(mMMatrix, 0, zAngle, 0.0f, 0.0f, 1.0f);
        Matrix.scaleM(mMMatrix, 0, xScale, yScale, zScale);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
    }

    /**
     * Camera-facing quad: the rotation of V·T·S is replaced by a uniform scale, then the quad is
     * spun by angle degrees about the view axis.
     */
    protected void calculateMVPMatrixForSprite(float translateX, float translateY, float translateZ,
                                               float scaleX, float scaleY, float scaleZ, float angle) {
        Matrix.setIdentityM(mMMatrix, 0);
        Matrix.translateM(mMMatrix, 0, translateX, translateY, translateZ);
        Matrix.scaleM(mMMatrix, 0, scaleX, scaleY, scaleZ);

        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
        resetMatrixRotations(mMVPMatrix);
        rotateMatrix(mMVPMatrix, 0, angle, 0.0f, 0.0f, 1.0f);
        Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
    }

    /**
     * Replaces the upper 3x3 with the length of column 0 times identity; keeps the translation.
     * That length is scaleX when the view only rotates and translates; the Y and Z scales are
     * dropped.
     */
    protected void resetMatrixRotations(float[] matrix) {
        final float dx = (float) Math.sqrt(matrix[0] * matrix[0] + matrix[1] * matrix[1] + matrix[2] * matrix[2]);
        matrix[0] = dx;
        matrix[1] = 0.0f;
        matrix[2] = 0.0f;
        matrix[4] = 0.0f;
        matrix[5] = dx;
        matrix[6] = 0.0f;
        matrix[8] = 0.0f;
        matrix[9] = 0.0f;
        matrix[10] = dx;
        matrix[3] = 0.0f;
        matrix[7] = 0.0f;
        matrix[11] = 0.0f;
        matrix[15] = 1.0f;
    }

    /**
     * Post-multiplies m by a rotation of angle degrees about (x, y, z), in place.
     */
    protected void rotateMatrix(float[] m, int offset, float angle, float x, float y, float z) {
        Matrix.rotateM(m, offset, angle, x, y, z);
    }

    /**
     * Perspective projection with a vertical field of view of fov degrees.
     */
    protected void setFOV(float[] matrix, float fov, float aspect, float zNear, float zFar) {
        Matrix.perspectiveM(matrix, 0, fov, aspect, zNear, zFar);
    }

    public float[] getModelMatrix() {
        return mMMatrix;
    }

    public float[] getMVPMatrix() {
        return mMVPMatrix;
    }

    public float[] getViewMatrix() {
        return mVMatrix;
    }

    public float[] getOrthoMatrix() {
        return mOrthoMatrix;
    }

    /**
     * Draws nothing here. Subclasses that show a vignette override it and draw the full-screen
     * quad of mTriangleVerticesVignette with their own diffuse shader.
     */
    protected void drawVignette() {
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public void setVRMode(boolean bVRMode) {
        this.bVRMode = bVRMode;
    }

    /**
     * Called before the GL thread pauses. Nothing to release here.
     */
    public void pause() {
    }

    /**
     * Restarts the frame clock, so the first frame after a pause does not see the whole pause
     * as elapsed time.
     */
    public void resume() {
        lastFrameTime = getSystemTime();
    }

    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Scenes that tilt with the launcher override this.
     */
    public void setTilt(boolean value) {
    }

    /**
     * Scenes that rotate override this.
     */
    public void setRotationDirection(int direction) {
    }

    public void setRandomize(boolean bRandomize) {
        this.bRandomize = bRandomize;
    }
}
