/*
 * Exercises Dust and Snow through a minimal renderer whose clock the test sets. onSurfaceChanged
 * passes the surface height to each system and starts lastFrameTime. Each onDrawFrame advances the
 * particle timers from lastFrameTime to now and lets each system draw with the shared patch model.
 * calculateMVPMatrix is overridden to record each translation before the base runs, so the tests
 * check where sprites were placed without reading GL output. A system built from a null config
 * stays null and is skipped in every frame.
 */
package org.nortavo.livewallpapertulips.common.particles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.objLoader.TDModel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredOffsetShader;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredShader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParticlesTest {

    /**
     * Draws dust and snow each frame on a clock the test sets, and records where each sprite is
     * placed.
     */
    static class ParticlesRenderer extends BaseRenderer implements RendererWithExposedMethods {
        Dust dust;
        Snow snow;
        PointSpriteScaledColoredShader dustShader;
        PointSpriteScaledColoredOffsetShader snowShader;
        FullModel patch;
        /**
         * This fake clock in milliseconds is what getSystemTime returns. Tests add to it between
         * frames, so the elapsed time is exact.
         */
        long now = 1000;
        /**
         * Cleared at the start of each frame, so it holds only that frame's placements, dust first
         * and then snow.
         */
        final List<Point3D> placed = new ArrayList<>();

        ParticlesRenderer(IWallpaper wallpaper, DustConfig dustConfig, SnowConfig snowConfig) {
            super(wallpaper.getContext(), wallpaper);
            // A null config leaves that system out of surface changes and frames.
            dust = dustConfig == null ? null : new Dust(this, dustConfig);
            snow = snowConfig == null ? null : new Snow(this, snowConfig);
        }

        @Override
        protected long getSystemTime() {
            return now;
        }

        @Override
        public void calculateMVPMatrix(float x, float y, float z, float ax, float ay, float az, float sx, float sy, float sz) {
            // Only the translation is recorded; the base still builds the matrices.
            placed.add(new Point3D(x, y, z));
            super.calculateMVPMatrix(x, y, z, ax, ay, az, sx, sy, sz);
        }

        @Override
        protected void createShaders() {
            dustShader = new PointSpriteScaledColoredShader();
            snowShader = new PointSpriteScaledColoredOffsetShader();
        }

        @Override
        protected void loadGLData() {
            // Created in the data hook that runs during onSurfaceCreated; both systems draw each
            // particle with it.
            patch = new FullModel(mWallpaper.getContext(), "models/particles_20");
        }

        @Override
        public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int width, int height) {
            super.onSurfaceChanged(gl, width, height);
            // Starts the frame clock at the current fake time, so the first frame's elapsed time
            // is exactly what the test adds to now.
            lastFrameTime = getSystemTime();
            // The systems size their sprites from the height. With spriteSize 0.1, the dust test
            // expects 0.1 × 800 = 80.
            if (dust != null) dust.updateScreenSize(height);
            if (snow != null) snow.updateScreenSize(height);
        }

        @Override
        public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
            long t = getSystemTime();
            placed.clear();
            if (dust != null) {
                // Timers move from lastFrameTime to t before drawing, so the positions drawn
                // belong to this frame.
                dust.updateTimers(t, lastFrameTime);
                dust.drawParticles(dustShader, patch);
            }
            if (snow != null) {
                snow.updateTimers(t, lastFrameTime);
                snow.drawParticles(snowShader, patch);
            }
            // The next frame measures its elapsed time from here.
            lastFrameTime = t;
        }

        @Override protected void loadModels() {}
        @Override protected void loadTextures() {}
        @Override protected void drawObjects() {}
        @Override public void freeGLResources() {}
        @Override public void setXOffset(float xOffset) {}
    }

    /**
     * A 480x800 portrait surface, the same size start passes to onSurfaceChanged.
     */
    private static IWallpaper wallpaper() {
        final Context context = RuntimeEnvironment.getApplication();
        return new IWallpaper() {
            @Override public Context getContext() { return context; }
            @Override public int getSurfaceWidth() { return 480; }
            @Override public int getSurfaceHeight() { return 800; }
            @Override public TDModel getModelTest() { return null; }
        };
    }

    /**
     * The surface is created before it is sized, so shaders and the patch exist before the systems
     * get the height.
     */
    private static ParticlesRenderer start(DustConfig dust, SnowConfig snow) {
        ParticlesRenderer renderer = new ParticlesRenderer(wallpaper(), dust, snow);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 480, 800);
        return renderer;
    }

    @Test
    public void dustIsDrawnAsOneSpritePerParticleInsideItsBox() {
        // A 2 × 4 × 6 box moved to x = 10 by offsetX, so every placement must fall in (9, 11] ×
        // (-2, 2] × (-3, 3].
        DustConfig config = new DustConfig() {{
            dustSpeed = 10000;
            dustFlickerSpeed = 5000;
            particlesCount = 6;
            sceneSize = new Point3D(2f, 4f, 6f);
            offsetX = 10;
            color = new GLColor(255, 128, 0);
            spriteSize = 0.1f;
            modelScale = 1f;
        }};
        ParticlesRenderer renderer = start(config, null);
        // 40 ms of elapsed time, short against the 10000 ms dust period.
        renderer.now += 40;
        renderer.onDrawFrame(null);

        assertEquals(80f, renderer.dust.particleSpriteSize, 1e-3f);
        // Each of the six particles calls calculateMVPMatrix once.
        assertEquals(6, renderer.placed.size());
        for (Point3D p : renderer.placed) {
            assertTrue(p.x > 9 && p.x <= 11);
            assertTrue(p.y > -2 && p.y <= 2);
            assertTrue(p.z > -3 && p.z <= 3);
        }
    }

    @Test
    public void fallingSnowWrapsBackIntoItsBox() {
        SnowConfig config = new SnowConfig();
        config.snowFallSpeed = 1000;
        config.snowRotateSpeed = 8000;
        config.spriteRotateSpeed = 3000;
        config.spritesCount = 4;
        config.particlesCount = 50;
        // A 10 × 10 × 100 box raised by offsetZ = 50, so z spans 0..100. snowFallSpeed gives one
        // fall through it per 1000 ms.
        config.sceneSize = new Point3D(10f, 10f, 100f);
        config.offsetZ = 50;
        config.color = new GLColor(255, 255, 255);
        config.spriteSize = 0.05f;
        config.modelScale = 1f;
        ParticlesRenderer renderer = start(null, config);

        // Half a fall period: every flake has dropped 50 units, and those that left the bottom
        // come back at the top.
        renderer.now += 500;
        renderer.onDrawFrame(null);

        assertEquals(50, renderer.placed.size());
        for (int i = 0; i < 50; i++) {
            // particlesCoordinates holds each flake's starting z. A start of 50 or more drops to
            // start - 50. A lower start passes the bottom and wraps to start + 50; for example, 30
            // goes to -20 and wraps to 80.
            float start = renderer.snow.particlesCoordinates[i].z;
            float z = renderer.placed.get(i).z;
            assertTrue(z >= 0 && z <= 100);
            assertEquals(start >= 50 ? start - 50 : start + 50, z, 1e-3f);
        }
    }
}
