/*
 * Renders the same lightmap blend as LightmapShader but takes the output alpha from a per-vertex
 * rm_AO attribute instead of from the colours. The attribute passes through the varying vAO, is
 * interpolated across each triangle, and is written into gl_FragColor.a after the colour is
 * computed. fillUniformsAttributes adds that one attribute handle to the inherited ones.
 */
package org.nortavo.livewallpapertulips.common.bonsai.shaders;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class LightmapVertexAlphaShader extends LightmapShader {
    /**
     * Handle of the float attribute rm_AO, exposed through getRm_AO.
     */
    private int rm_AO; // vertex alpha

    public LightmapVertexAlphaShader() {
        super();
    }

    public LightmapVertexAlphaShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        vertexShaderCode =
            "uniform mat4 view_proj_matrix;\n" +
            "\n" +
            "varying vec2  vTexCoord;\n" +
            "varying vec2  vTexCoordLm;\n" +
            "varying float vAO;\n" +
            "\n" +
            "attribute vec2 rm_TexCoordLm;\n" +
            "attribute vec2 rm_TexCoordDiffuse;\n" +
            "attribute vec4 rm_Vertex;\n" +
            "attribute float rm_AO;\n" +
            "/*UNIFORMS*/\n" + 
            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   gl_Position = view_proj_matrix * rm_Vertex;\n" +
            "   vTexCoordLm = rm_TexCoordLm;\n" +
            "   vTexCoord = rm_TexCoordDiffuse;\n" + 
            "   vAO = rm_AO;\n" + 
            "   /*POST_VERTEX*/;\n" + 
            "}\n";

        // Assigning vAO to alpha after the colour overwrites the alpha from the ambient/diffuse
        // mix and the base texture, so neither affects it. For example, vertices with 1.0 and 0.0
        // give 0.5 midway along their edge.
        fragmentShaderCode =
            "precision mediump float;\n" +
            "uniform sampler2D baseMap;\n" +
            "uniform sampler2D lightMap;\n" +
            "uniform vec4 diffuse;\n" +
            "uniform vec4 ambient;\n" +
            "\n" +
            "varying vec2 vTexCoord;\n" +
            "varying vec2 vTexCoordLm;\n" +
            "varying float vAO;\n" + 
            "/*UNIFORMS*/\n" +

            "\n" +
            "void main(void)\n" +
            "{\n" +
            "   vec4 lmColor = texture2D(lightMap, vTexCoordLm);\n" +
            "   vec4 finalColor = mix(ambient, diffuse, lmColor.r * 2.0);\n" + 
            "   gl_FragColor = finalColor * texture2D(baseMap, vTexCoord);\n" +
            "   gl_FragColor.a = vAO;\n" + 
            "   /*POST_FRAGMENT*/;\n" +
            "}";
    }

    public int getRm_AO() {
        return rm_AO;
    }

    /**
     * The super call runs first, so the inherited handles are filled before rm_AO is looked up.
     */
    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        rm_AO = getAttrib("rm_AO");
    }
}
