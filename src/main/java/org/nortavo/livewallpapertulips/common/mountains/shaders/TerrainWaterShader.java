/*
 * Extends the terrain shader with a specular sun highlight on water, keeping the same lightmap
 * tint and fog. The vertex stage also passes on a position transformed by model_matrix. The
 * fragment stage computes a reflection highlight from that position, the camera and the sun, and
 * adds it where the lightmap's blue channel marks water. fillUniformsAttributes runs the parent's
 * lookups first and then fetches five more handles, which the getters expose.
 */
package org.nortavo.livewallpapertulips.common.mountains.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class TerrainWaterShader extends TerrainShader {
    protected int model_matrix;
    protected int viewPos;
    protected int lightPos;
    protected int lightColor;
    protected int specularStrength;

    public int getModel_matrix() {
        return model_matrix;
    }

    public int getViewPos() {
        return viewPos;
    }

    public int getLightPos() {
        return lightPos;
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getSpecularStrength() {
        return specularStrength;
    }

    public TerrainWaterShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        // Both sources are replaced below, so the terrain strings built by the parent are not used
        // by this shader.
        super.fillCode();

        // gl_Position still comes from view_proj_matrix alone, while FragPos uses model_matrix.
        // Lighting therefore happens in the space model_matrix maps to, and viewPos and lightPos
        // must be given in that same space.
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
            "uniform mat4 model_matrix;\n" +
            "varying vec3 FragPos;\n" +
            "\n" +
            "const float ZERO = 0.0;\n" +
            "const float ONE = 1.0;\n" +
            "\n" +
            "void main() {\n" +
            "    gl_Position = view_proj_matrix * rm_Vertex;\n" +
            "    vTextureCoord = rm_TexCoord0;\n" +
            "    vFogAmount = clamp((length(gl_Position) - fogStartDistance) / fogDistance, ZERO, ONE);\n" +
            "\n" +
            "    FragPos = vec3(model_matrix * rm_Vertex);\n" +
            "}";

        // The normal is fixed at +Z, so every fragment is lit as a flat surface facing Z. With
        // SPECULAR_POWER 12, a view-to-reflection cosine of 0.9 gives 0.9^12 ≈ 0.28 before it is
        // scaled by specularStrength and lightColor, and a negative cosine clamps to 0. The
        // lightmap's blue value then blends plain diffuse toward diffuse plus highlight: 0 leaves
        // plain terrain and 1 adds the full highlight. Fog is mixed in last, so it also covers the
        // highlight.
        fragmentShaderCode =
            "precision highp float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sLM;\n" +
            "uniform sampler2D sGradient;\n" +
            "\n" +
            "varying float vFogAmount;\n" +
            "uniform vec4 uFogColor;\n" +
            "\n" +
            "uniform vec3 viewPos; // Camera position\n" +
            "uniform vec3 lightPos; // Sun position\n" +
            "uniform vec4 lightColor; // Sun color\n" +
            "uniform float specularStrength;\n" +
            "varying vec3 FragPos;\n" +
            "/*UNIFORMS*/\n" +
            "\n" +
            "const float SPECULAR_POWER = 12.0;\n" +
            "const float ZERO = 0.0;\n" +
            "const vec3 NORMAL = vec3(0.0, 0.0, 1.0);\n" +
            "\n" +
            "void main() {\n" +
            "    vec3 viewDir = normalize(viewPos - FragPos);\n" +
            "    vec3 lightDir = normalize(lightPos - FragPos);\n" +
            "    vec3 reflectDir = reflect(-lightDir, NORMAL);\n" +
            "    float spec = pow(max(dot(viewDir, reflectDir), ZERO), SPECULAR_POWER);\n" +
            "    vec4 specularColor = specularStrength * spec * lightColor;\n" +
            "\n" +
            "    vec4 lmTexture = texture2D(sLM, vTextureCoord);\n" +
            "    float lmAmount = lmTexture[/*LM_INDEX*/];\n" +
            "    vec4 lm = texture2D(sGradient, vec2(lmAmount, ZERO));\n" +
            "    vec4 diffuse = texture2D(sTexture, vTextureCoord);\n" +
            "    diffuse *= lm;\n" +
            "    vec4 waterColor = specularColor + diffuse;\n" +
            "    float water = lmTexture.b;\n" +
            "    gl_FragColor = mix(diffuse, waterColor, water);\n" +
            "    gl_FragColor = mix(gl_FragColor, uFogColor, vFogAmount);\n" +
            "    /*POST_FRAGMENT*/;\n" +
            "}";

    }

    @Override
    protected void fillUniformsAttributes() {
        // The parent's lookups run first, so the fog, lightmap and gradient handles are also set
        // for this shader. The names below match uniforms declared in the water sources.
        super.fillUniformsAttributes();

        model_matrix = getUniform("model_matrix");
        viewPos = getUniform("viewPos");
        lightPos = getUniform("lightPos");
        lightColor = getUniform("lightColor");
        specularStrength = getUniform("specularStrength");
    }
}
