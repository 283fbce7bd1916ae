package org.nortavo.livewallpapertulips.common.shaders.animation;

/**
 * A morph-target shader: two frame positions blended by m.
 */
public interface IBaseAnimatedShader {

    int getRm_Vertex1();

    int getRm_Vertex2();

    int getM();
}
