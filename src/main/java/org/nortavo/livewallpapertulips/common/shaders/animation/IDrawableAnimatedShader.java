package org.nortavo.livewallpapertulips.common.shaders.animation;

import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;

/**
 * A morph-target shader that draws a model blending frames positionIndex1 and positionIndex2 of
 * its frames by m.
 */
public interface IDrawableAnimatedShader {

    void drawModel(RendererWithExposedMethods renderer, FullModel pModel,
                   int frames, int positionIndex1, int positionIndex2,
                   float m,
                   float trX, float trY, float trZ,
                   float rotX, float rotY, float rotZ,
                   float scaleX, float scaleY, float scaleZ);
}
