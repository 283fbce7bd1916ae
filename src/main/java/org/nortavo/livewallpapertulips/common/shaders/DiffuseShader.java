/*
 * Draws a textured mesh with a plain texture lookup and no lighting. fillCode supplies the GLSL
 * pair, and fillUniformsAttributes stores the handles of the named inputs. drawModel then binds
 * the model's buffers, points two attributes into its interleaved data, uploads the combined
 * matrix and issues an indexed draw. The handle fields mean nothing until fillUniformsAttributes
 * has run. Selecting the program and binding the texture are left to the caller, since glUniform
 * writes to whichever program is current.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class DiffuseShader extends BaseShader implements IDiffuseShader, IDrawableShader {

    private int rm_TexCoord0;
    private int rm_Vertex;
    private int view_proj_matrix;
    private int sTexture;

    public DiffuseShader() {
        super();
    }

    public DiffuseShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        // rm_Vertex is declared vec4 but fed only three floats, so OpenGL fills w with 1 and the
        // matrix product applies translation.
        vertexShaderCode =
                "uniform mat4 view_proj_matrix;\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "attribute vec2 rm_TexCoord0;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "  vTextureCoord = rm_TexCoord0;\n" +
                        "  /*POST_VERTEX*/;\n" +
                        "}";
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_TexCoord0 = getAttrib("rm_TexCoord0");
        sTexture = getUniform("sTexture");
    }

    @Override
    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    @Override
    public int getRm_Vertex() {
        return rm_Vertex;
    }

    @Override
    public int getRm_TexCoord0() {
        return rm_TexCoord0;
    }

    @Override
    public int getSTexture() {
        return sTexture;
    }

    @Override
    public void drawModel(RendererWithExposedMethods renderer, FullModel pModel,
                          float trX, float trY, float trZ,
                          float rotX, float rotY, float rotZ,
                          float scaleX, float scaleY, float scaleZ) {
        pModel.bindBuffers();

        GLES20.glEnableVertexAttribArray(getRm_Vertex());
        GLES20.glEnableVertexAttribArray(getRm_TexCoord0());

        // Each vertex record is 20 bytes, or five floats: xyz starts at byte 0 and uv at byte 12,
        // right after the three 4-byte position floats.
        GLES20.glVertexAttribPointer(getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glVertexAttribPointer(getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 20, 12);

        renderer.calculateMVPMatrix(trX, trY, trZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
        GLES20.glUniformMatrix4fv(getView_proj_matrix(), 1, false, renderer.getMVPMatrix(), 0);

        // The count is three times getNumIndeces, so that value is treated as a triangle count:
        // 100 yields 300 unsigned short indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * pModel.getNumIndeces(), GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }
}
