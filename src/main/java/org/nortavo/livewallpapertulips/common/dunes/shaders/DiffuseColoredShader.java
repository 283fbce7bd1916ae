/*
 * Adds a vec4 colour uniform that scales each texel, and keeps the parent's UNIFORMS and
 * POST_FRAGMENT markers so shader preprocessing can still insert code.
 */
package org.nortavo.livewallpapertulips.common.dunes.shaders;

import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

/**
 * Diffuse shader whose texture is multiplied by the color uniform.
 */
public class DiffuseColoredShader extends DiffuseShader {

    /**
     * Holds the uniform's location, not a colour value.
     */
    private int color;

    @Override
    protected void fillCode() {
        super.fillCode();

        // Replaces the parent's fragment shader; the vertex shader is the parent's.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform vec4 color;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord) * color;\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        // The location is looked up after super so the parent's locations are filled too; callers
        // can pass it to glUniform4f with a GLColor's r, g, b and a.
        color = getUniform("color");
    }

    /**
     * Stays 0 until fillUniformsAttributes has run.
     */
    public int getColor() {
        return color;
    }
}
