package org.nortavo.livewallpapertulips.common.particles;

/**
 * Dust settings: the periods of the dust rotation and of its flicker, in milliseconds.
 */
public class DustConfig extends ParticlesConfig {
    public float dustSpeed;
    public float dustFlickerSpeed;
}
