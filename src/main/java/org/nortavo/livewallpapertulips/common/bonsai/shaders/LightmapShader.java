/*
 * Supplies GLSL source for a two-texture lightmap material and stores the handle of each attribute
 * and uniform that source declares. The vertex stage transforms rm_Vertex by view_proj_matrix and
 * passes both texture coordinate sets through unchanged. The fragment stage blends ambient toward
 * diffuse by the lightmap's red channel, then multiplies by the base texture. fillCode fills the
 * two code strings, and fillUniformsAttributes looks up names that must match the declarations in
 * those strings; the getters hand the stored handles to drawing code.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LightmapShader extends BaseShader {
    /**
     * These handles are private, so subclasses and drawing code reach them only through the
     * getters. Each holds whatever getUniform or getAttrib returned for the GLSL symbol of the
     * same name.
     */
    private int rm_TexCoordLm;
    private int rm_TexCoordDiffuse;
    private int view_proj_matrix;
    private int rm_Vertex;
    private int baseMap;
    private int lightMap;
    private int ambient;

    public LightmapShader() {
        super();
    }

    /**
     * The two preprocessing arrays go unchanged to BaseShader, one for the vertex stage and one
     * for the fragment stage.
     */
    public LightmapShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    public int getRm_TexCoordLm() {
        return rm_TexCoordLm;
    }

    public int getRm_TexCoordDiffuse() {
        return rm_TexCoordDiffuse;
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getBaseMap() {
        return baseMap;
    }

    public int getLightMap() {
        return lightMap;
    }

    public int getAmbient() {
        return ambient;
    }

    public int getDiffuse() {
        return diffuse;
    }

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    private int diffuse;

    @Override
    protected void fillCode() {
        vertexShaderCode =
            "uniform mat4 view_proj_matrix;\n" +

            "\n" +
            "varying vec2  vTexCoord;\n" +
            "varying vec2  vTexCoordLm;\n" +
            "\n" +
            "attribute vec2 rm_TexCoordLm;\n" +
            "attribute vec2 rm_TexCoordDiffuse;\n" +
            "attribute vec4 rm_Vertex;\n" +
            "/*UNIFORMS*/\n" + 
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   gl_Position = view_proj_matrix * rm_Vertex;\n" +
            "   vTexCoordLm = rm_TexCoordLm;\n" +
            "   vTexCoord = rm_TexCoordDiffuse;\n" + 
            "   /*POST_VERTEX*/;\n" + 
            "}\n";

        // mix(ambient, diffuse, t) is ambient*(1-t)+diffuse*t, with t = 2 * lightmap red. Red 0.25
        // gives the midpoint, red 0.5 gives exactly diffuse, and red 1.0 gives t = 2, which pushes
        // past diffuse to 2*diffuse - ambient. The result then scales the base texture colour per
        // channel, alpha included.
        fragmentShaderCode =
            "precision mediump float;\n" +
            "uniform sampler2D baseMap;\n" +
            "uniform sampler2D lightMap;\n" +
            "uniform vec4 diffuse;\n" +
            "uniform vec4 ambient;\n" +
            "\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vTexCoordLm;\n" +
            "/*UNIFORMS*/\n" + 
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   vec4 lmColor = texture2D(lightMap, vTexCoordLm);\n" +
            "   vec4 finalColor = mix(ambient, diffuse, lmColor.r * 2.0);\n" + 
            "   gl_FragColor = finalColor * texture2D(baseMap, vTexCoord);\n" + 
            "   /*POST_FRAGMENT*/;\n" + 
            "}";
    }

    /**
     * The super call runs first so BaseShader's own lookups are kept. The names here must match
     * the GLSL strings character for character.
     */
    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoordLm = getAttrib("rm_TexCoordLm");
        rm_TexCoordDiffuse = getAttrib("rm_TexCoordDiffuse");

        ambient = getUniform("ambient");
        diffuse = getUniform("diffuse");
        baseMap = getUniform("baseMap");
        lightMap = getUniform("lightMap");
    }
}
