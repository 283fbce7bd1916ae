/*
 * Holds the GLSL for point sprites that draw tex0 tinted by color and fetches their uniform
 * handles: fillCode fills both shader sources, and fillUniformsAttributes adds tex0, uThickness
 * and color to the aPosition and uMvp handles that the parent looks up.
 */
package org.nortavo.livewallpapertulips.common.shaders;

/**
 * Point sprites uThickness pixels wide, textured with tex0 and tinted by color. The size does not
 * shrink with distance, and 0 hides the sprite.
 */
public class PointSpriteScaledColoredShader extends PointSpriteShader {

    private int tex0;
    private int uThickness;
    private int color;

    @Override
    protected void fillCode() {
        // uMvp takes aPosition straight to clip space, and each vertex becomes one square point
        // uThickness pixels wide, so 32.0 gives a 32 by 32 pixel sprite.
        vertexShaderCode =
                "uniform mat4 uMvp;\n" +
                        "uniform float uThickness;\n" +
                        "attribute vec4 aPosition;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_Position = uMvp * aPosition;\n" +
                        "  gl_PointSize = uThickness;\n" +
                        "  /*POST_VERTEX*/;\n" +
                        "}";
        // gl_PointCoord runs from 0 to 1 across the point, so the whole texture covers each
        // sprite; a subclass that replaces this source must still declare tex0 and color for the
        // lookups below.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "uniform sampler2D tex0;\n" +
                        "uniform vec4 color;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(tex0, gl_PointCoord) * color;\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        // The parent's lookups come first; without this call aPosition and uMvp keep their default
        // of 0.
        super.fillUniformsAttributes();
        tex0 = getUniform("tex0");
        uThickness = getUniform("uThickness");
        color = getUniform("color");
    }

    public int getTex0() {
        return tex0;
    }

    public int getuThickness() {
        return uThickness;
    }

    public int getColor() {
        return color;
    }
}
