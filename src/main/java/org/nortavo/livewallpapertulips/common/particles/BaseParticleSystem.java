/*
 * Holds the shared state and drawing helper for point-sprite particle systems: a config, the
 * renderer that supplies the MVP matrix and GL error checks, a sprite size scaled to the screen,
 * and an array of particle positions. Subclasses call fillParticles once, which leaves
 * particlesCoordinates null until it runs, and call updateScreenSize when the surface size
 * changes. They activate a shader and set its uniforms before calling
 * drawPointSpritesVBOTranslatedRotatedScaled once per particle.
 */
package org.nortavo.livewallpapertulips.common.particles;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.particles.shaders.PointSpriteShader;

public class BaseParticleSystem<Config extends ParticlesConfig> {
    protected static final double PI2 = Math.PI * 2;
    protected Config m_config;
    protected RendererWithExposedMethods m_renderer;
    protected float particleSpriteSize = 0;
    protected Point3D[] particlesCoordinates;

    public BaseParticleSystem(RendererWithExposedMethods renderer, Config config){
        m_renderer = renderer;
        m_config = config;
    }

    /**
     * Each coordinate is uniform inside a box of sceneSize centred on the offsets, because 0.5 -
     * random() lies in (-0.5, 0.5]. For example, sceneSize.x 10 and offsetX 2 give x in (-3, 7]. A
     * particlesCount of 0 yields an empty array.
     */
    protected void fillParticles() {
        particlesCoordinates = new Point3D[m_config.particlesCount];

        for(int i=0;i<m_config.particlesCount;++i){
            particlesCoordinates[i] = new Point3D(
                    (float)((0.5-Math.random()) * m_config.sceneSize.x) + m_config.offsetX,
                    (float)((0.5-Math.random()) * m_config.sceneSize.y) + m_config.offsetY,
                    (float)((0.5-Math.random()) * m_config.sceneSize.z) + m_config.offsetZ);
        }
    }

    /**
     * spriteSize is a fraction of the screen height. For example, height 1920 and spriteSize 0.02
     * give 38.4. Until this is called the size stays 0.
     */
    public void updateScreenSize(int height) {
        particleSpriteSize = height * m_config.spriteSize;
    }

    protected void bindBuffers(FullModel fullModel) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, fullModel.getBufferCoordsID());
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, fullModel.getBufferIndecesID());
    }

    /**
     * Only the position attribute is enabled. The 20-byte stride steps over the two
     * texture-coordinate floats in each vertex, and the indices bound here are drawn as GL_POINTS.
     */
    protected void drawPointSpritesVBOTranslatedRotatedScaled(PointSpriteShader spriteShader, FullModel fullModel, float posX, float posY, float posZ, float rotationX, float rotationY, float rotationZ, float scaleX, float scaleY, float scaleZ) {
        // Make sure we are operating on the correct index buffers
        bindBuffers(fullModel);

        // Sprite vertex "space" consists of 5 floats (4 bytes each): XYZ of the coordinate, and ST of the texture coordinate
        final int SPRITES_VERTEX_STRIDE = (3 + 2) * 4;

        // Enable relevant attributes
        GLES20.glEnableVertexAttribArray(spriteShader.getaPosition());

        // Load XYZ data
        GLES20.glVertexAttribPointer(spriteShader.getaPosition(), 3, GLES20.GL_FLOAT, false, SPRITES_VERTEX_STRIDE, 0);

        // Apply transformation
        m_renderer.calculateMVPMatrix(posX, posY, posZ, rotationX, rotationY, rotationZ, scaleX, scaleY, scaleZ);
        // The MVP matrix is recomputed and uploaded on every call, so each particle gets its own
        // translation while sharing the same buffers.
        GLES20.glUniformMatrix4fv(spriteShader.getuMvp(), 1, false, m_renderer.getMVPMatrix(), 0);

        // Draw - use indices from previous load
        GLES20.glDrawElements(GLES20.GL_POINTS, fullModel.getNumIndeces() * 3, GLES20.GL_UNSIGNED_SHORT, 0);
        m_renderer.checkGlError("Dust glDrawElements");
    }
}
