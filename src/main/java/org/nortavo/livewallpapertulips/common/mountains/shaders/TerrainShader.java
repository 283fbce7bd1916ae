/*
 * Builds a GLSL program that draws terrain tinted by a lightmap and faded into distance fog, on
 * top of DiffuseShader. fillCode supplies the vertex and fragment source. fillUniformsAttributes
 * looks up the extra uniforms by name and keeps their handles in fields, which the getters expose
 * to drawing code. The sources still hold placeholder comments (UNIFORMS, LM_INDEX,
 * POST_FRAGMENT), and the empty LM_INDEX subscript is not valid GLSL until it is filled in.
 */
package org.nortavo.livewallpapertulips.common.mountains.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.DiffuseShader;

/**
 * Terrain shader
 */
public class TerrainShader extends DiffuseShader {
    protected int fogDistance;
    protected int fogStartDistance;
    protected int sLM;
    protected int sGradient;
    protected int uFogColor;

    public int getFogDistance() {
        return fogDistance;
    }
    public int getFogStartDistance() { return fogStartDistance; }
    public int getsLM() { return sLM; }
    public int getsGradient() { return  sGradient; }
    public int getuFogColor() { return  uFogColor; }

    public TerrainShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        // The parent's code runs first, and then both source strings are assigned below, replacing
        // whatever the parent set.
        super.fillCode();

        // Fog grows linearly with the length of the clip-space position. With fogStartDistance 10
        // and fogDistance 40, a length of 30 gives (30 - 10) / 40 = 0.5, and any length past 50
        // clamps to 1. fogDistance must be nonzero because it is the divisor.
        vertexShaderCode =
            "uniform mat4 view_proj_matrix;\n" +
            "attribute vec4 rm_Vertex;\n" +
            "attribute vec2 rm_TexCoord0;\n" +
            "varying vec2 vTextureCoord;\n" +
            "\n" +
            "uniform float fogDistance;\n" +
            "uniform float fogStartDistance;\n" +
            "varying float vFogAmount;\n" +
            "/*UNIFORMS*/\n" +
            "\n" +
            "const float ZERO = 0.0;\n" +
            "const float ONE = 1.0;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = view_proj_matrix * rm_Vertex;\n" +
            "    vTextureCoord = rm_TexCoord0;\n" +
            "    vFogAmount = clamp((length(gl_Position) - fogStartDistance) / fogDistance, ZERO, ONE);\n" +
            "}";

        // The lightmap channel picked by LM_INDEX becomes the horizontal coordinate into the first
        // row of the gradient texture, and that gradient colour multiplies the diffuse texel
        // before fog is mixed in.
        fragmentShaderCode =
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sLM;\n" +
            "uniform sampler2D sGradient;\n" +
            "\n" +
            "varying float vFogAmount;\n" +
            "uniform vec4 uFogColor;\n" +
            "/*UNIFORMS*/\n" +
            "\n" +
            "const float ZERO = 0.0;\n" +
            "\n" +
            "void main() {\n" +
            "    vec4 lmTexture = texture2D(sLM, vTextureCoord);\n" +
            "    float lmAmount = lmTexture[/*LM_INDEX*/];\n" +
            "    vec4 lm = texture2D(sGradient, vec2(lmAmount, ZERO));\n" +
            "    vec4 diffuse = texture2D(sTexture, vTextureCoord);\n" +
            "    diffuse *= lm;\n" +
            "    gl_FragColor = mix(diffuse, uFogColor, vFogAmount);\n" +
            "    /*POST_FRAGMENT*/;\n" +
            "}";

    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        // Each name must match a uniform declared in the sources above.
        fogDistance = getUniform("fogDistance");
        fogStartDistance = getUniform("fogStartDistance");
        sLM = getUniform("sLM");
        sGradient = getUniform("sGradient");
        uFogColor = getUniform("uFogColor");
    }
}
