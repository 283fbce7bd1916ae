/*
 * Adds a procedural sparkle on top of VertexLitShader's per-vertex lighting, using the same
 * uniforms and attributes and no new handles. The vertex stage repeats the parent's lighting and
 * also outputs the object-space position and the view-space position. The fragment stage hashes
 * these with the base texture's red value into a mask and adds it to the lit colour.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class VertexLitShaderGlitter extends VertexLitShader {


    public VertexLitShaderGlitter() {
        super();
    }

    public VertexLitShaderGlitter(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    /**
     * Unlike in LightmapSnowShader, view_matrix here is a mat4 and multiplies the full vertex, so
     * vViewVec includes translation as well as rotation.
     */
    @Override
    protected void fillCode() {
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
            "varying vec3 vViewVec;\r\n" + 
            "varying vec3 vObjPos;\r\n" + 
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
            "   vViewVec = (view_matrix * rm_Vertex).xyz;\r\n" + 
            "   vTexCoord = vec2(rm_TexCoord0);\n" +
            "   vObjPos = rm_Vertex.xyz;\r\n" + 
            "   /*POST_VERTEX*/;\n" +
            "}\n";

        // With fp = fract(2.7*pos + 3*noisy + 0.1*view), each fp*(1-fp) term lies in [0, 0.25],
        // and glittering is non-zero only when their sum is below 0.1. For example, fp = (0.01,
        // 0.02, 0.01) sums to about 0.0394, giving about 0.606. The sparkle is added unlit and
        // equally to all four channels, so at full strength it adds 0.75 to red, green, blue and
        // alpha.
        fragmentShaderCode =
            "precision mediump float;\n" +
            "uniform sampler2D baseMap;\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec4 vDiffuseColor;\n" +
            "varying vec3 vViewVec;\n" +
            "varying vec3 vObjPos;\n" +
            "/*UNIFORMS*/\n" + 
            "void main(void)\n" +
            "{\n" +
            "    vec4 colorDiffuse = texture2D(baseMap, vTexCoord);\n" +
            "    float noisy = colorDiffuse.x;\n" +
            "    vec3 fp = vec3(fract(2.7 * vObjPos + 3.0 * noisy + 0.1 * vViewVec));\n" +
            "    fp *= (1.0 - fp);\n" +
            "    float glittering = clamp(1.0 - 10.0 * (fp.x + fp.y + fp.z), 0.0, 1.0);\n" + 
            "    gl_FragColor = vDiffuseColor * colorDiffuse + 0.75 * glittering;\n" + 
            "    /*POST_FRAGMENT*/;\n" + 
            "}\n";
    }

    /**
     * The override only delegates, so every handle comes from VertexLitShader's lookups; the extra
     * varyings need no Java-side handle.
     */
    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
    }
}
