/*
 * Renders a translucent light-shaft mesh whose opacity grows where the surface faces the viewer.
 * fillCode holds the GLSL pair, and fillUniformsAttributes runs the base lookup and then stores
 * seven handles. drawModel wires the model's 40-byte interleaved records to position, uv and
 * normal, uploads a view matrix and the combined matrix, and draws indexed triangles. shaftColor
 * and diffuseMap are read by the shaders but not set in drawModel, so the caller must set them,
 * with the program current, before drawing.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;

public class LightShaftShader extends BaseShader implements IDrawableShader {


    private int view_proj_matrix;
    private int view_matrix;
    private int rm_Vertex;
    private int rm_TexCoord0;
    private int rm_Normal;
    private int shaftColor;
    private int diffuseMap;

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getView_matrix() {
        return view_matrix;
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    public int getRm_Normal() {
        return rm_Normal;
    }

    public int getShaftColor() {
        return shaftColor;
    }

    public int getDiffuseMap() {
        return diffuseMap;
    }

    /**
     * Generates vertex and fragment shaders codes.
     */
    @Override
    protected void fillCode() {
        // Normals go into view space with w = 0, so the view translation drops out. vViewVec is
        // the negated view-space position, which points from the vertex toward the eye at the
        // view-space origin.
        vertexShaderCode =
                "precision highp float;\r\n" +
                        "uniform mat4 view_proj_matrix;\r\n" +
                        "uniform mat4 view_matrix;\r\n" +
                        "\r\n" +
                        "attribute vec4 rm_Vertex;\r\n" +
                        "attribute vec2 rm_TexCoord0;\r\n" +
                        "attribute vec3 rm_Normal;\r\n" +
                        "\r\n" +
                        "varying vec3 vNormal;\r\n" +
                        "varying vec2 vTexCoord0;\r\n" +
                        "varying vec3 vViewVec;\r\n" +
                        "\r\n" +
                        "void main( void )\r\n" +
                        "{\r\n" +
                        "   gl_Position = view_proj_matrix * rm_Vertex;\r\n" +
                        "\r\n" +
                        "   vTexCoord0 = vec2(rm_TexCoord0);\r\n" +
                        "\r\n" +
                        "   vNormal = normalize(view_matrix * vec4(rm_Normal, 0.0)).xyz;\r\n" +
                        "   vViewVec = -vec3(view_matrix * rm_Vertex);\r\n" +
                        "}";


        // Only the texture's blue channel is used, as an alpha factor, and the output rgb is
        // shaftColor's unchanged. Since pow with exponent 1.0 returns its base, shine is four
        // times the squared cosine, clamped: cosView 0.25 gives 0.0625 * 4 = 0.25, and any cosView
        // of 0.5 or more gives 1.
        fragmentShaderCode =
                "precision highp float;\r\n" +
                        "uniform sampler2D diffuseMap;\r\n" +
                        "uniform vec4 shaftColor;\r\n" +
                        "varying vec2 vTexCoord0;\r\n" +
                        "varying vec3 vNormal;\r\n" +
                        "varying vec3 vViewVec;\r\n" +
                        "\r\n" +
                        "void main()\r\n" +
                        "{\r\n" +
                        "   vec3 normColor = texture2D(diffuseMap,vTexCoord0).rgb;\r\n" +
                        "     \r\n" +
                        "   float cosView = clamp(dot(normalize(vViewVec), vNormal), 0.0, 1.0);\r\n" +
                        "   float shine = clamp(pow(/*1.0 -*/ cosView * cosView, 1.0) * 4.0, 0.0, 1.0);\r\n" +
                        "   //gl_FragColor = vec4(shine);\r\n" +
                        "   gl_FragColor = vec4(shaftColor.r, shaftColor.g, shaftColor.b, normColor.b * shaftColor.a * shine);\r\n" +
                        "}";
    }

    /**
     * Fills list of uniforms and attributes from shader.
     */
    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        view_proj_matrix = getUniform("view_proj_matrix");
        view_matrix = getUniform("view_matrix");
        shaftColor = getUniform("shaftColor");
        diffuseMap = getUniform("diffuseMap");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        rm_Normal = getAttrib("rm_Normal");
    }

    @Override
    public void drawModel(RendererWithExposedMethods renderer, FullModel pModel,
                          float trX, float trY, float trZ,
                          float rotX, float rotY, float rotZ,
                          float scaleX, float scaleY, float scaleZ) {
        pModel.bindBuffers();

        GLES20.glEnableVertexAttribArray(getRm_Vertex());
        GLES20.glEnableVertexAttribArray(getRm_TexCoord0());
        GLES20.glEnableVertexAttribArray(getRm_Normal());

        // Records are 40 bytes, or ten floats: xyz at byte 0, uv at byte 12 and the normal at byte
        // 28. Bytes 20 to 27 lie between uv and normal, and no attribute here reads them.
        GLES20.glVertexAttribPointer(getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 40, 0);
        GLES20.glVertexAttribPointer(getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 40, 12);
        GLES20.glVertexAttribPointer(getRm_Normal(), 3, GLES20.GL_FLOAT, false, 40, 28);

        renderer.calculateMVPMatrix(trX, trY, trZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
        // view_matrix receives the renderer's view matrix alone. The normal and view vector in the
        // shader therefore leave out the translation, rotation and scale passed to
        // calculateMVPMatrix, while gl_Position gets them through the combined matrix.
        GLES20.glUniformMatrix4fv(getView_matrix(), 1, false, renderer.getViewMatrix(), 0);
        GLES20.glUniformMatrix4fv(getView_proj_matrix(), 1, false, renderer.getMVPMatrix(), 0);

        // As in the other shaders, the count is three times getNumIndeces, read as unsigned shorts
        // from the index buffer bound by bindBuffers.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * pModel.getNumIndeces(), GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }
}
