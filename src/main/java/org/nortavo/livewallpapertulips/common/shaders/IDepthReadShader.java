package org.nortavo.livewallpapertulips.common.shaders;

/**
 * A shader that reads the scene's depth texture to fade where it meets geometry.
 */
public interface IDepthReadShader {

    /**
     * vec2 of the camera's near and far planes.
     */
    int getCameraRange();

    /**
     * vec2 of 1 / viewport width and 1 / viewport height.
     */
    int getInvViewportSize();

    int getTransitionSize();

    int getsDepth();
}
