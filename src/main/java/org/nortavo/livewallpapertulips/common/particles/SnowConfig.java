package org.nortavo.livewallpapertulips.common.particles;

/**
 * Snow settings: the periods of the fall, of the scene rotation and of the sprite spin, in
 * milliseconds, and the number of sprites in one row of the texture atlas.
 */
public class SnowConfig extends ParticlesConfig {
    public float snowFallSpeed;
    public float snowRotateSpeed;
    public float spriteRotateSpeed;
    public int spritesCount;
}
