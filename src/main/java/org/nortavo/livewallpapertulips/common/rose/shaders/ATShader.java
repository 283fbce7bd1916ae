/*
 * Defines a GLSL program that transforms positions by uMVPMatrix, passes texture coordinates
 * through, and discards fragments whose texture alpha is below 0.5, so cut-out textures render
 * with hard edges and no blending. fillCode supplies sources with UNIFORMS, POST_VERTEX and
 * POST_FRAGMENT markers for the preprocessing arrays. fillUniformsAttributes stores the four
 * locations that the getters return, and until it runs they read 0.
 */
package org.nortavo.livewallpapertulips.common.rose.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class ATShader extends BaseShader {
    private int uMVPMatrix;
    private int aPosition;
    private int aTextureCoord;
    private int sTexture;

    /**
     * Uses BaseShader's no-argument constructor, so no preprocessing arrays are passed.
     */
    public ATShader() {
    }

    public ATShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    public int getuMVPMatrix() {
        return uMVPMatrix;
    }

    public int getaPosition() {
        return aPosition;
    }

    public int getaTextureCoord() {
        return aTextureCoord;
    }

    public int getsTexture() {
        return sTexture;
    }

    @Override
    protected void fillCode() {
        vertexShaderCode = "" +
            "uniform highp mat4 uMVPMatrix;\n" +
            "attribute highp vec4 aPosition;\n" +
            "attribute highp vec2 aTextureCoord;\n" +
            "varying mediump vec2 vTextureCoord;\n" +
            "/*UNIFORMS*/\n" +
            "void main() {\n" +
            "  gl_Position = uMVPMatrix * aPosition;\n" +
            "  vTextureCoord = aTextureCoord;\n" +
            "  /*POST_VERTEX*/;\n" +
            "}\n";
        // The 0.5 cutoff keeps a texel with alpha 0.5 and drops one with alpha 0.49. The kept
        // texel's alpha is written unchanged.
        fragmentShaderCode = "" +
            "precision mediump float;\n" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "/*UNIFORMS*/\n" +
            "void main() {\n" +
            "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
            "  if(base.a < 0.5){ discard; }\n" +
            "  gl_FragColor = base;\n" +
            "  /*POST_FRAGMENT*/;\n" +
            "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        // The parent's lookups run first, then this shader's four locations are cached for the
        // getters.
        super.fillUniformsAttributes();

        uMVPMatrix = getUniform("uMVPMatrix");
        aPosition = getAttrib("aPosition");
        aTextureCoord = getAttrib("aTextureCoord");
        sTexture = getUniform("sTexture");
    }
}
