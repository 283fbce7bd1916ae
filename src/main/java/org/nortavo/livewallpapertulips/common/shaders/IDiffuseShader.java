package org.nortavo.livewallpapertulips.common.shaders;

/**
 * A textured shader: MVP matrix, position and texture coordinate attributes, and one sampler.
 */
public interface IDiffuseShader {

    int getView_proj_matrix();

    int getRm_Vertex();

    int getRm_TexCoord0();

    int getSTexture();

    void use();
}
