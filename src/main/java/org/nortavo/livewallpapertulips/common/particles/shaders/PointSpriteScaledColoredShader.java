package org.nortavo.livewallpapertulips.common.particles.shaders;

/**
 * Point sprites uThickness pixels wide, textured with tex0 and tinted by color (the code is
 * inherited).
 */
public class PointSpriteScaledColoredShader extends PointSpriteShader {
}
