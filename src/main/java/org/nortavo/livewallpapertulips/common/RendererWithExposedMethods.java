package org.nortavo.livewallpapertulips.common;

/**
 * The renderer methods that shaders, particle systems and overlays call back into.
 */
public interface RendererWithExposedMethods {

    void calculateMVPMatrix(float xPos, float yPos, float zPos, float xAngle, float yAngle, float zAngle, float xScale, float yScale, float zScale);

    float[] getMVPMatrix();

    float[] getViewMatrix();

    float[] getOrthoMatrix();

    void checkGlError(String op);

    void setTexture2D(int unit, int textureID, int samplerLocation);

    void unbindBuffers();
}
