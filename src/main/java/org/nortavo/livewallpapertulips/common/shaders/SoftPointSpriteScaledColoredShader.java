package org.nortavo.livewallpapertulips.common.shaders;

/**
 * Point sprite shader of the soft particles. BuddhaBaseRenderer only builds it and never draws
 * with it, so it adds nothing to PointSpriteScaledColoredShader.
 */
public class SoftPointSpriteScaledColoredShader extends PointSpriteScaledColoredShader {
}
