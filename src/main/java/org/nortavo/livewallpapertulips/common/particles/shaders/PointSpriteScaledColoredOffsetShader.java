package org.nortavo.livewallpapertulips.common.particles.shaders;

/**
 * Point sprites that show one cell of a texture atlas, turned by uRotation radians about the
 * sprite's centre. spriteOffset is the cell as (u, v, width, height) in texture space.
 */
public class PointSpriteScaledColoredOffsetShader extends PointSpriteScaledColoredShader {

    private int uRotation;
    private int spriteOffset;

    @Override
    protected void fillCode() {
        super.fillCode();

        // Corners turned outside the cell are clamped to its edge rather than reading the
        // neighbouring cells.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "uniform sampler2D tex0;\n" +
                        "uniform vec4 color;\n" +
                        "uniform float uRotation;\n" +
                        "uniform vec4 spriteOffset;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  vec2 p = gl_PointCoord - 0.5;\n" +
                        "  float c = cos(uRotation);\n" +
                        "  float s = sin(uRotation);\n" +
                        "  p = clamp(vec2(c * p.x - s * p.y, s * p.x + c * p.y) + 0.5, 0.0, 1.0);\n" +
                        "  gl_FragColor = texture2D(tex0, spriteOffset.xy + p * spriteOffset.zw) * color;\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        uRotation = getUniform("uRotation");
        spriteOffset = getUniform("spriteOffset");
    }

    public int getURotation() {
        return uRotation;
    }

    public int getSpriteOffset() {
        return spriteOffset;
    }
}
