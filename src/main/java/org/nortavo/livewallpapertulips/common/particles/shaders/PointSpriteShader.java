package org.nortavo.livewallpapertulips.common.particles.shaders;

/**
 * The particle systems' point sprite shader type. The code and getters are those of
 * org.nortavo.livewallpapertulips.common.shaders.PointSpriteScaledColoredShader.
 */
public abstract class PointSpriteShader extends org.nortavo.livewallpapertulips.common.shaders.PointSpriteScaledColoredShader {
}
