package org.nortavo.livewallpapertulips.common.shaders;

import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;

/**
 * A shader that draws a whole model at a given translation, rotation (degrees) and scale.
 */
public interface IDrawableShader {

    void drawModel(RendererWithExposedMethods renderer, FullModel pModel,
                   float trX, float trY, float trZ,
                   float rotX, float rotY, float rotZ,
                   float scaleX, float scaleY, float scaleZ);
}
