/*
 * Lights leaves per vertex like VertexLitShader and adds an alpha-test cutout driven by a second
 * texture. The vertex stage is identical to the parent's, so the same lighting uniforms apply. The
 * fragment stage multiplies the lit colour by the base texture and discards fragments whose
 * alphaMap red value is below 0.5. The extra sampler handle is fetched after the inherited ones.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class VertexLitLeavesShader extends VertexLitShader {
    /**
     * Handle of the alphaMap sampler uniform. It must be set to a texture unit other than
     * baseMap's whenever the mask lives in a different texture from the base image.
     */
    protected int alphaMap;

    public VertexLitLeavesShader() {
        super();
    }

    public VertexLitLeavesShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    public int getAlphaMap() {
        return alphaMap;
    }

    @Override
    protected void fillCode() {
        // Only these strings differ from the parent. The lighting uniforms and attributes keep the
        // parent's names, so the inherited lookups in VertexLitShader still match them.
        vertexShaderCode =
            "// this is for leaves. same as vertex-lit for trunk, but with removed multiplication by 2.0 for subtle shadows\n" +
            "// multiplication can be uncommented and adjusted to 1.5 etc.\n" +
            "\n" +
            "// alphaMap added\n" +
            "\n" + 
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
            "}";

        fragmentShaderCode =
            "precision mediump float;\n" +
            "uniform sampler2D baseMap;\n" +
            "uniform sampler2D alphaMap;\n" +
            "\n" +
            "varying vec2  vTexCoord;\n" +
            "varying vec4 vDiffuseColor;\n" +
            "/*UNIFORMS*/\n" + 
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   gl_FragColor = vDiffuseColor * texture2D(baseMap, vTexCoord);\n" +
            "   /*POST_FRAGMENT*/;\n" + 
            "   if(texture2D(alphaMap, vTexCoord).r < 0.5) {discard;}\n" +
            "}";
    }

    /**
     * Inherited handles are filled first; alphaMap is the only name this class adds.
     */
    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        alphaMap = getUniform("alphaMap");
    }
}
