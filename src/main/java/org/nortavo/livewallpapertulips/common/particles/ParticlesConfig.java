package org.nortavo.livewallpapertulips.common.particles;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

/**
 * Settings shared by the particle systems: how many particles, the box they fill (sceneSize
 * centred on the offsets), sprite size as a fraction of the screen height, model scale and tint.
 */
public class ParticlesConfig {
    public int particlesCount;
    public Point3D sceneSize;
    public float offsetX;
    public float offsetY;
    public float offsetZ;
    public float spriteSize;
    public float modelScale;
    public GLColor color;
}
