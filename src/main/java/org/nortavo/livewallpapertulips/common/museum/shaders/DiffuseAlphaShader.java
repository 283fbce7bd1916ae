/*
 * Builds a texture shader that takes color from sTexture and opacity from the red channel of a
 * second texture, sAlphaTexture, and scales the color by that value. It keeps the parent's vertex
 * code and location lookups, replaces only the fragment source, and then resolves the extra
 * sampler so callers can bind it through getAlphaTexture.
 */
package org.nortavo.livewallpapertulips.common.museum.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

/**
 * Shader with texture and alpha texture.
 */
public class DiffuseAlphaShader extends DiffuseShader {

    private int sAlphaTexture;

    public int getAlphaTexture() {
        return sAlphaTexture;
    }

    public DiffuseAlphaShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        super.fillCode();

        // The multiply comes after the POST_FRAGMENT marker, so anything inserted there is scaled
        // by the mask as well. For example, a mask value of 0.25 on a white texel gives rgb (0.25,
        // 0.25, 0.25) and alpha 0.25.
        fragmentShaderCode = "" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sAlphaTexture;\n" +
            "/*UNIFORMS*/\n" +
            "void main() {\n" +
            "    float alpha = texture2D(sAlphaTexture, vTextureCoord).r;\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "    /*POST_FRAGMENT*/;\n" +
            "    gl_FragColor.rgb *= alpha;\n" +
            "    gl_FragColor.a = alpha;\n" +
            "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        sAlphaTexture = getUniform("sAlphaTexture");
    }
}
