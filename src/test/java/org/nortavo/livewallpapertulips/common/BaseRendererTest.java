/*
 * Checks the shared renderer base under Robolectric. A GLES20 shadow hands out queued GL errors
 * and a chosen GL_VERSION string. A minimal SceneRenderer records the order in which its load
 * hooks run and builds two shaders. The tests drive it through surface creation, projection setup,
 * frame pacing, matrix composition and GL error checking. The shadow's state is static and
 * outlives each test, so setUp clears it and builds a fresh renderer over the application context
 * before every test.
 */
package org.nortavo.livewallpapertulips.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.example.objLoader.TDModel;

import java.util.ArrayDeque;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.mountains.shaders.TerrainShader;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseRendererTest.ShadowGLES20WithState.class)
public class BaseRendererTest {

    /** Robolectric's GLES20 shadow plus a queue of GL errors and a GL_VERSION string. */
    @Implements(GLES20.class)
    public static class ShadowGLES20WithState extends ShadowGLES20 {
        /**
         * Errors that glGetError returns in first-in, first-out order; a test fills it before the
         * call under test.
         */
        static final ArrayDeque<Integer> errors = new ArrayDeque<>();
        static String version;

        @Implementation
        protected static int glGetError() {
            // Once the queue is used up this reports GL_NO_ERROR, so a caller that keeps reading
            // errors stops after the queued ones.
            return errors.isEmpty() ? GLES20.GL_NO_ERROR : errors.poll();
        }

        @Implementation
        protected static String glGetString(int name) {
            // Returns whatever the test stored, which is null unless a test sets it; the first
            // test stores a 3.2 version string so the renderer reports ES 3.2.
            return version;
        }
    }

    /** The smallest scene: builds two shaders, draws nothing, keeps the frame clock as the scenes do. */
    static class SceneRenderer extends BaseRenderer {
        TerrainShader terrain;
        DiffuseShader plain;
        /**
         * Each overridden load hook appends its name here, so one string comparison checks the
         * whole call order.
         */
        String hooks = "";

        SceneRenderer(IWallpaper wallpaper) {
            super(wallpaper.getContext(), wallpaper);
        }

        @Override
        protected void createShaders() {
            hooks += "shaders ";
            // Only the terrain shader gets entries. The vertex array fills the UNIFORMS marker
            // with one uniform. The fragment array fills that marker with another uniform and the
            // LM_INDEX marker with 1, which the test later finds as lmTexture[1].
            terrain = new TerrainShader(
                    new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", "uniform float v;") },
                    new ShaderPreprocessing[] { new ShaderPreprocessing("/*UNIFORMS*/", "uniform float f;"),
                            new ShaderPreprocessing("/*LM_INDEX*/", "1") });
            plain = new DiffuseShader();
        }

        @Override
        protected void loadModels() {
            hooks += "models ";
        }

        @Override
        protected void loadTextures() {
            hooks += "textures ";
        }

        @Override
        protected void loadGLData() {
            // Records isES32 from inside the last hook, so the string shows what the renderer had
            // read from the version by the time data loading ran.
            hooks += "data:ES3.2=" + isES32();
        }

        @Override
        protected void drawObjects() {
        }

        @Override
        public void freeGLResources() {
        }

        @Override
        public void setXOffset(float xOffset) {
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            // Follows the scenes' frame loop: the time is read before drawing, stored as
            // lastFrameTime after it, and then syncFPS runs.
            long currentFrameTime = getSystemTime();
            drawObjects();
            lastFrameTime = currentFrameTime;
            syncFPS();
        }
    }

    private SceneRenderer renderer;

    @Before
    public void setUp() {
        // Both shadow fields are static, so without this reset a queued error or a version string
        // from one test would reach the next.
        ShadowGLES20WithState.errors.clear();
        ShadowGLES20WithState.version = null;
        final Context context = RuntimeEnvironment.getApplication();
        // The SceneRenderer constructor passes this wallpaper's context and the wallpaper itself
        // to BaseRenderer; a zero surface size and a null test model are enough here.
        renderer = new SceneRenderer(new IWallpaper() {
            @Override public Context getContext() { return context; }
            @Override public int getSurfaceWidth() { return 0; }
            @Override public int getSurfaceHeight() { return 0; }
            @Override public TDModel getModelTest() { return null; }
        });
    }

    @Test
    public void rendererBuildsPreprocessedShadersSetsItsProjectionsAndKeepsItsFrameClock() {
        // Set before onSurfaceCreated, because the assertions below expect the version to have
        // been read during it; isES32, isES3 and isES30 must all hold for 3.2.
        ShadowGLES20WithState.version = "OpenGL ES 3.2 test";
        renderer.onSurfaceCreated(null, null);

        assertEquals("shaders models textures data:ES3.2=true", renderer.hooks);
        assertTrue(renderer.isES3() && renderer.isES30());
        // Vertex entries go to the vertex code, fragment entries to the fragment code; markers
        // without an entry, and all markers of null arrays, stay as comments.
        String vertex = renderer.terrain.vertexShaderCode;
        String fragment = renderer.terrain.fragmentShaderCode;
        assertTrue(vertex.contains("uniform float v;") && !vertex.contains("uniform float f;"));
        assertTrue(fragment.contains("uniform float f;") && !fragment.contains("uniform float v;"));
        assertTrue(fragment.contains("lmTexture[1];") && fragment.contains("/*POST_FRAGMENT*/"));
        assertTrue(renderer.plain.vertexShaderCode.contains("/*UNIFORMS*/"));
        assertTrue(renderer.plain.fragmentShaderCode.contains("/*POST_FRAGMENT*/"));

        // An 800x400 landscape surface; only the ortho matrix is checked after this call.
        renderer.onSurfaceChanged(null, 800, 400);
        // The full-screen quad at z = -5 reaches the screen's corner, inside the depth range.
        float[] corner = new float[4];
        // Dividing by w gives normalised device coordinates. x and y of 1 mean the top right
        // corner. |z| below 1 means the quad at z = -5 lies between the near and far planes.
        Matrix.multiplyMV(corner, 0, renderer.getOrthoMatrix(), 0, new float[] { 1, 1, -5, 1 }, 0);
        assertEquals(1, corner[0] / corner[3], 1e-6f);
        assertEquals(1, corner[1] / corner[3], 1e-6f);
        assertTrue(Math.abs(corner[2] / corner[3]) < 1);

        // syncFPS holds each frame to at least 33 ms from its start.
        long start = System.currentTimeMillis();
        // Two frames held to at least 33 ms each need at least 66 ms of wall time; the bound only
        // limits from below, so a slow machine cannot fail it.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        assertTrue(System.currentTimeMillis() - start >= 66);
    }

    @Test
    public void mvpIsProjectionTimesViewTimesModelWithTheTranslationOutermost() {
        // The eye is at z = 10, looking at the origin with Y up.
        Matrix.setLookAtM(renderer.mVMatrix, 0, 0, 0, 10, 0, 0, 0, 0, 1, 0);
        Matrix.perspectiveM(renderer.mProjMatrix, 0, 45, 1.5f, 1, 100);

        // As the trace below shows, the first three arguments translate, the next three rotate in
        // degrees, and the last three scale.
        renderer.calculateMVPMatrix(1, 2, 3, 90, 0, 0, 2, 2, 2);

        // (0, 1, 0) is scaled to 2, turned 90 degrees about X onto +Z, then moved by (1, 2, 3).
        float[] point = new float[4];
        // The trace runs (0, 1, 0) → scaled by 2 → (0, 2, 0) → turned 90 degrees about X, so +Y
        // goes to +Z → (0, 0, 2) → moved by (1, 2, 3) → (1, 2, 5).
        Matrix.multiplyMV(point, 0, renderer.getModelMatrix(), 0, new float[] { 0, 1, 0, 1 }, 0);
        assertArrayEquals(new float[] { 1, 2, 5, 1 }, point, 1e-5f);

        float[] viewModel = new float[16];
        float[] expected = new float[16];
        // The expected matrix is built as P × (V × M) from the renderer's own matrices, so the
        // test pins the order of the products rather than particular numbers.
        Matrix.multiplyMM(viewModel, 0, renderer.mVMatrix, 0, renderer.mMMatrix, 0);
        Matrix.multiplyMM(expected, 0, renderer.mProjMatrix, 0, viewModel, 0);
        assertArrayEquals(expected, renderer.getMVPMatrix(), 1e-5f);
    }

    @Test
    public void glErrorsAreDrainedAndOnly1286IsTolerated() {
        // Two copies of 1286 are queued; checkGlError must read both without throwing and leave
        // the queue empty.
        ShadowGLES20WithState.errors.addAll(Arrays.asList(1286, 1286));
        renderer.checkGlError("tolerated");
        assertTrue(ShadowGLES20WithState.errors.isEmpty());

        // A tolerated 1286 ahead of GL_INVALID_OPERATION (1282): the first code is passed over,
        // and the second makes checkGlError throw with the label and the code in its message.
        ShadowGLES20WithState.errors.addAll(Arrays.asList(1286, GLES20.GL_INVALID_OPERATION));
        try {
            renderer.checkGlError("draw");
            // Reached only when no exception was thrown, which fails the test.
            fail();
        } catch (RuntimeException e) {
            assertEquals("draw: glError 1282", e.getMessage());
        }
    }
}
