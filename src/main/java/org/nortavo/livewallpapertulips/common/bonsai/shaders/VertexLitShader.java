/*
 * Computes lighting per vertex for a textured mesh and exposes the GLSL handles needed to draw it.
 * The vertex stage moves both the light direction and the normal into view space with view_matrix
 * and raises the clamped cosine between them to diffuseExponent. It then mixes ambient toward
 * diffuse by that value times diffuseCoef, and the interpolated colour tints the base texture per
 * fragment. The handles are protected, so the leaves and glitter subclasses reuse both these
 * lookups and the same vertex lighting.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class VertexLitShader extends BaseShader {
    /**
     * Each field holds the handle that getUniform or getAttrib returned for the GLSL symbol of the
     * same name.
     */
    protected int rm_Normal;
    protected int rm_TexCoord0;
    protected int baseMap;
    protected int view_matrix;
    protected int view_proj_matrix;
    protected int rm_Vertex;
    protected int ambient;
    protected int diffuse;
    protected int lightDir;
    protected int diffuseCoef;
    protected int diffuseExponent;

    public VertexLitShader() {
        super();
    }

    public VertexLitShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    public int getLightDir() {
        return lightDir;
    }

    public int getView_matrix() {
        return view_matrix;
    }

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getDiffuse() {
        return diffuse;
    }

    public int getAmbient() {
        return ambient;
    }

    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRm_Normal() {
        return rm_Normal;
    }

    public int getBaseMap() {
        return baseMap;
    }

    public int getDiffuseCoef() {
        return diffuseCoef;
    }

    public int getDiffuseExponent() {
        return diffuseExponent;
    }
    
    @Override
    protected void fillCode() {
        // The normal is extended with w = 0, so view_matrix translation never reaches it; lightDir
        // keeps its own w, which must be 0 for a pure direction. With diffuseExponent 2 and a
        // cosine of 0.5, d = 0.25, and with diffuseCoef 1 the colour lies a quarter of the way
        // from ambient to diffuse. Faces turned away (cosine of 0 or less) get pure ambient.
        vertexShaderCode =
            "// vertex-lit for trunk\n" +
            "// ambient = RGBA 206, 206, 205, 255\n" +
            "// diffuse = RGBA 105, 125, 152, 255\n" +
            "// lightDir - normalized light direction\n" +
            "// lightDir = 0.57735, -0.57735, -0.57735, 0.0\n" +
            "\n" + 
            "uniform vec4 lightDir;\n" +
            "uniform mat4 view_matrix;\n" +
            "uniform mat4 view_proj_matrix;\n" +
            "uniform vec4 diffuse;\n" +
            "uniform vec4 ambient;\n" +
            "uniform float diffuseCoef;\n" +
            "uniform float diffuseExponent;\n" +
            "\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec4 vDiffuseColor;\n" +
            "\n" +
            "attribute vec2 rm_TexCoord0;\n" +
            "attribute vec4 rm_Vertex;\n" +
            "attribute vec3 rm_Normal;\n" +
            "/*UNIFORMS*/\n" + 
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   gl_Position = view_proj_matrix * rm_Vertex;\n" + 
            "\n" + 
            "   vec3 vLightVec = (view_matrix * lightDir).xyz;\n" +
            "   vec3 vNormal = normalize( view_matrix * vec4(rm_Normal, 0.0)).xyz;\n" +
            "   float d = pow(max(0.0, dot(normalize(vNormal), normalize(vLightVec))), diffuseExponent);\n" +
            "   vDiffuseColor = mix(ambient, diffuse, d * diffuseCoef);\n" + 
            "\n" + 
            "   vTexCoord = vec2(rm_TexCoord0);\n" +
            "   /*POST_VERTEX*/;\n" + 
            "}\n";

        // Lighting is already in vDiffuseColor, so this stage only samples baseMap and multiplies,
        // and the output alpha is the product of both alphas.
        fragmentShaderCode =
            "precision mediump float;\n" +
            "uniform sampler2D baseMap;\n" +
            "\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec4 vDiffuseColor;\n" +
            "/*UNIFORMS*/\n" + 
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   gl_FragColor = vDiffuseColor * texture2D(baseMap, vTexCoord);\n" +
            "   /*POST_FRAGMENT*/;\n" + 
            "}\n";
    }

    /**
     * The super call runs first. Each name must match its vertex or fragment declaration exactly,
     * and subclasses that reuse this method rely on their own GLSL keeping these names.
     */
    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        view_matrix = getUniform("view_matrix");
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        rm_Normal = getAttrib("rm_Normal");

        ambient = getUniform("ambient");
        diffuse = getUniform("diffuse");
        baseMap = getUniform("baseMap");
        lightDir = getUniform("lightDir");

        diffuseCoef = getUniform("diffuseCoef");
        diffuseExponent = getUniform("diffuseExponent");
    }
}
