/*
 * Draws falling snowflakes as point sprites. Three looping timers drive fall distance, model
 * rotation and in-shader sprite rotation, and updateTimers must run each frame before
 * drawParticles for the motion to advance. For each particle, drawParticles lowers its stored z by
 * the fall timer times the scene depth and wraps it back into the box. It then picks an atlas cell
 * by index and shrinks the sprite near the bottom and top of the box. Blending is enabled and
 * depth writes are turned off only for the duration of the draw, then both are restored.
 */
package org.nortavo.livewallpapertulips.common.particles;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.MathUtils;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredOffsetShader;

public class Snow extends BaseParticleSystem<SnowConfig> {

    private RotatingTimer m_timerSnowFall;
    private RotatingTimer m_timerSnowRotate;
    private RotatingTimer m_timerSpriteRotate;
    /**
     * A float copy that shadows the base class's double PI2, so getTimer()*PI2 stays a float
     * without a cast.
     */
    private static final float PI2 = (float)Math.PI*2;

    public Snow(RendererWithExposedMethods renderer, SnowConfig config){
        super(renderer, config);
        m_timerSnowFall = new RotatingTimer(config.snowFallSpeed);
        m_timerSnowRotate = new RotatingTimer(config.snowRotateSpeed);
        m_timerSpriteRotate = new RotatingTimer(config.spriteRotateSpeed);
        // Positions are generated only once here. Falling is computed per frame from the timer,
        // and the stored coordinates are never moved.
        fillParticles();
    }

    public void updateTimers(long currentTime, long elapsedTime) {
        // Update Snow timer
        m_timerSnowFall.iterate(currentTime, elapsedTime);
        // Update Snow rotation timer
        m_timerSnowRotate.iterate(currentTime, elapsedTime);
        // Update sprite rotation timer
        m_timerSpriteRotate.iterate(currentTime, elapsedTime);
    }

    public void drawParticles(PointSpriteScaledColoredOffsetShader shader, FullModel fmSnowflake) {
        // Enable blending, adjust color for further processing
        GLES20.glEnable(GLES20.GL_BLEND);
        // This screen-style blend computes src + dst*(1-src), so overlapping flakes brighten
        // without exceeding 1 when both inputs are at most 1.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
        GLES20.glDepthMask(false);

        // Setup rendering for snow
        shader.use();
        // Load texture for snow particles
        m_renderer.setTexture2D(0, fmSnowflake.getDiffuseID(), shader.getTex0());
        // Pass dust thickness
        // Set transformation and pass it to shader program
        GLES20.glUniform1f(shader.getuThickness(), particleSpriteSize);
        GLES20.glUniform4f(shader.getColor(), m_config.color.r, m_config.color.g, m_config.color.b, m_config.color.a);
        // The sprite rotation angle in radians, one full turn per timer cycle.
        GLES20.glUniform1f(shader.getURotation(), m_timerSpriteRotate.getTimer()*PI2);

        // Make some rotation depending on timer
        float modelRotation = m_timerSnowRotate.getTimer()*360;
        // With spritesCount 4, each cell is 0.25 of the texture width.
        float spriteWidth = 1.0f/m_config.spritesCount;
        for(int i=0;i< particlesCoordinates.length;++i){
            // With sceneSize.z 10, offsetZ 0, stored z 2 and timer 0.8, z drops to -6. That is
            // below the floor of -5, so it wraps to 4. Only one wrap is applied, so a fall larger
            // than one scene depth would leave z below the box.
            float updatedZ = particlesCoordinates[i].z - m_timerSnowFall.getTimer()* m_config.sceneSize.z;
            if(updatedZ < m_config.offsetZ - 0.5f* m_config.sceneSize.z){
                updatedZ += m_config.sceneSize.z;
            }
            // The offset is (cell start, 0, cell width, 1) across a horizontal strip. For example,
            // particle 6 with 4 sprites uses cell 2, starting at 0.5.
            GLES20.glUniform4f(shader.getSpriteOffset(), spriteWidth*(i % m_config.spritesCount), 0, spriteWidth, 1.0f);
            // Maps the wrapped z to 0 at the floor and 1 at the ceiling of the box. For example, z
            // 4 with offsetZ 0 and depth 10 gives (4 + 5) / 10 = 0.9.
            float relativeHeight = (updatedZ + 0.5f* m_config.sceneSize.z - m_config.offsetZ)/ m_config.sceneSize.z;
            // A rising step over 0 to 0.2 multiplied by a falling step over 0.8 to 1, so flakes
            // shrink toward zero size as they reach either end of the box.
            float scale = MathUtils.smoothstep(0.0f,0.2f, relativeHeight) * (1.0f - MathUtils.smoothstep(0.8f, 1.0f, relativeHeight));
            // This replaces the thickness uploaded before the loop with the per-particle scaled
            // size.
            GLES20.glUniform1f(shader.getuThickness(), particleSpriteSize*scale);
            // x and y are the stored values, while z is the wrapped falling height.
            drawPointSpritesVBOTranslatedRotatedScaled(shader, fmSnowflake, particlesCoordinates[i].x, particlesCoordinates[i].y, updatedZ, -modelRotation, modelRotation, -modelRotation, m_config.modelScale, m_config.modelScale, m_config.modelScale);
        }

        // Clear resources
        GLES20.glDisable(GLES20.GL_BLEND);
        // Restores depth writes so opaque geometry drawn afterwards updates the depth buffer
        // again.
        GLES20.glDepthMask(true);
    }
}
