/*
 * Reuses the parent's lightmap blend, tiles the base texture by a diffuseScale factor and adds a
 * procedural sparkle. The vertex stage also passes the object-space position and a view-rotated
 * position. The fragment stage hashes these with the base texture's red value into a glitter mask,
 * weighted so it shows mostly where the lightmap's red channel is low. fillUniformsAttributes
 * extends the parent's lookups with two extra uniforms, whose handles are protected fields here
 * rather than private.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LightmapSnowShader extends LightmapShader {
    /**
     * view_matrix is declared mat3 in this vertex stage, so the matrix uploaded through this
     * handle must be 3x3, unlike the mat4 of the same name in VertexLitShader.
     */
    protected int view_matrix;
    protected int diffuseScale;

    public int getView_matrix() {
        return view_matrix;
    }

    public int getDiffuseScale() {
        return diffuseScale;
    }

    public LightmapSnowShader() {
        super();
    }

    public LightmapSnowShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        // Only the base texture coordinates are multiplied by diffuseScale, so a scale of 4.0 maps
        // 0..1 to 0..4, while lightmap coordinates stay unscaled. Multiplying rm_Vertex.xyz by a
        // mat3 drops any translation.
        vertexShaderCode =
            "uniform mat4 view_proj_matrix;\n" +
            "uniform mat3 view_matrix;\n" +
            "\n" +
            "varying vec2  vTexCoord;\n" +
            "varying vec2  vTexCoordLm;\n" +
            "varying vec3  vViewVec;\n" +
            "varying vec3  vObjPos;\n" +
            "\n" +
            "attribute vec2 rm_TexCoordLm;\n" +
            "attribute vec2 rm_TexCoordDiffuse;\n" +
            "attribute vec4 rm_Vertex;\n" +
            "uniform float diffuseScale;\n" +
            "/*UNIFORMS*/\n" +

            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   gl_Position = view_proj_matrix * rm_Vertex;\n" +
            "   vTexCoordLm = rm_TexCoordLm;\n" +
            "   vTexCoord = rm_TexCoordDiffuse * diffuseScale;\n" +
            "   vViewVec = view_matrix * rm_Vertex.xyz;\n" +
            "   vObjPos = rm_Vertex.xyz;\n" + 
            "   /*POST_VERTEX*/;\n" + 
            "}\n";

        // fract puts each component in [0,1), and fp*(1-fp) is 0 at the ends and 0.25 at 0.5, so
        // glitter is non-zero only when the three products sum below 1/11. For example, fp =
        // (0.02, 0.01, 0.03) sums to about 0.0586 and gives glitter of about 0.355. pow(1.35 -
        // lightmap red, 22) is 1 at red 0.35, about 2.9 at red 0.3, and near zero at red 1.0. The
        // scalar sum is added to all four output channels.
        fragmentShaderCode =
            "precision mediump float;\n" +
            "uniform sampler2D baseMap;\n" +
            "uniform sampler2D lightMap;\n" +
            "uniform vec4 diffuse;\n" +
            "uniform vec4 ambient;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vTexCoordLm;\n" +
            "varying vec3 vViewVec;\n" +
            "varying vec3 vObjPos;\n" +
            "/*UNIFORMS*/\n" +

            "\n" +
            "void main(void)\n" +
            "{\n" +
            "    vec4 lmColor = texture2D(lightMap, vTexCoordLm);\n" +
            "    vec4 finalColor = mix(ambient, diffuse, lmColor.r * 2.0);\n" +
            "    vec4 baseColor = texture2D(baseMap, vTexCoord);\n" +
            "    //float noisy = texture2D(baseMap, vTexCoord * 1.01).x;\n" +
            "    float noisy = baseColor.x;\n" +
            "    vec3 fp = vec3(fract(2.7 * vObjPos + 5.0 * noisy + 0.15 * vViewVec));\n" +
            "    fp *= (1.0 - fp);\n" +
            "    float glitter = clamp(1.0 - 11.0 * (fp.x + fp.y + fp.z), 0.0, 1.0);\n" + 
            "    float glittering = glitter;// * pow(specBase, 1.5);\n" + 
            "    gl_FragColor = finalColor * baseColor + 0.75 * glittering * pow(1.35 - lmColor.x, 22.0);\n" + 
            "    /*POST_FRAGMENT*/;\n" + 
            "    //gl_FragColor = vec4(pow(1.35 - lmColor.x, 22.0));\n" +
            "    //gl_FragColor *= 0.001; gl_FragColor += vec4(vViewVec.x, vViewVec.y, vViewVec.z, 1.0);\n" +
            "    //gl_FragColor = vec4(noisy);\n" +
            "    //gl_FragColor *= 0.001; gl_FragColor += vec4(glittering);\n" +
            "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        // The parent lookups run first, so every LightmapShader handle is also filled for this
        // shader.
        super.fillUniformsAttributes();
        view_matrix = getUniform("view_matrix");
        diffuseScale = getUniform("diffuseScale");
    }
}
