package org.nortavo.livewallpapertulips.common.particles;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.RotatingTimer;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteScaledColoredShader;

/**
 * Dust is drawn as two halves that rotate in opposite directions, with brightness pulsing a
 * quarter cycle apart.
 */
public class Dust extends BaseParticleSystem<DustConfig> {

    private RotatingTimer m_timerDustRotation;
    private RotatingTimer m_timerDustFlicker;

    public Dust(RendererWithExposedMethods renderer, DustConfig config){
        super(renderer, config);
        m_timerDustRotation = new RotatingTimer(config.dustSpeed);
        m_timerDustFlicker = new RotatingTimer(config.dustFlickerSpeed);
        // Needs m_config, which the super constructor has already set.
        fillParticles();
    }

    /**
     * Advances both timers. Call once per frame before drawParticles.
     */
    public void updateTimers(long currentTime, long elapsedTime) {
        // Update Dust timer
        m_timerDustRotation.iterate(currentTime, elapsedTime);
        // Update dust flicker timer
        m_timerDustFlicker.iterate(currentTime, elapsedTime);
    }

    public void drawParticles(PointSpriteScaledColoredShader shader, FullModel fmDustPatch) {
        // Enable blending, adjust color for further processing
        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending, so overlapping patches brighten. Depth writes are off so particles do
        // not hide each other.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDepthMask(false);

        // Color dust
        float dustColor = (float) (0.5f + 0.5f * Math.cos(m_timerDustFlicker.getTimer() * PI2));
        // Both values stay in [0, 1], 90 degrees apart. At timer 0, dustColor is 1 and dustColor2
        // is 0.5.
        float dustColor2 = (float) (0.5f + 0.5f * Math.sin(m_timerDustFlicker.getTimer() * PI2));

        // Setup rendering for dust
        shader.use();
        // Load texture for dust patch
        m_renderer.setTexture2D(0, fmDustPatch.getDiffuseID(), shader.getTex0());
        // Pass dust thickness
        GLES20.glUniform1f(shader.getuThickness(), particleSpriteSize);

        // Set transformation and pass it to shader program
        GLES20.glUniform4f(shader.getColor(), dustColor*m_config.color.r, dustColor*m_config.color.g, dustColor*m_config.color.b, m_config.color.a);

        // Make some rotation depending on timer
        float modelRotation1 = 1*m_timerDustRotation.getTimer() * 360;
        // The opposite sign makes the second half spin the other way.
        float modelRotation2 = -1*m_timerDustRotation.getTimer() * 360;

        // Timer value is used as rotation around three axes
        for (int i=0;i<particlesCoordinates.length; ++i){
            // Draw dust patch as points at all coordinates
            if(i<particlesCoordinates.length/2){
                drawPointSpritesVBOTranslatedRotatedScaled(shader, fmDustPatch, particlesCoordinates[i].x, particlesCoordinates[i].y, particlesCoordinates[i].z, modelRotation1, modelRotation2, modelRotation1, m_config.modelScale, m_config.modelScale, m_config.modelScale);
            }else{
                drawPointSpritesVBOTranslatedRotatedScaled(shader, fmDustPatch, particlesCoordinates[i].x, particlesCoordinates[i].y, particlesCoordinates[i].z, modelRotation2, modelRotation1, modelRotation2, m_config.modelScale, m_config.modelScale, m_config.modelScale);
            }
            // Change pass color
            if(i==particlesCoordinates.length/2){
                // The switch happens after particle length/2 is drawn. That particle still uses
                // dustColor, and dustColor2 applies only from length/2 + 1 onward.
                GLES20.glUniform4f(shader.getColor(), dustColor2*m_config.color.r, dustColor2*m_config.color.g, dustColor2*m_config.color.b, m_config.color.a);
            }
        }

        // Clear resources
        GLES20.glDisable(GLES20.GL_BLEND);
        // Blending is disabled and depth writes re-enabled unconditionally, whatever the state was
        // before.
        GLES20.glDepthMask(true);
    }

}
