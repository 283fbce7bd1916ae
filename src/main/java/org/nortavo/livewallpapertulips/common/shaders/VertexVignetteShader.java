/*
 * Draws a screen-space overlay whose vertex colours blend between two uniform colours by a
 * per-vertex weight. fillCode builds the GLSL pair and fillUniformsAttributes stores the handles.
 * drawVignette binds the model, picks one of two vertex layouts and draws with the renderer's
 * orthographic matrix rather than a per-model transform. color0 and color1 are not written here,
 * so they must be set through their handles before drawing.
 */
package org.nortavo.livewallpapertulips.common.shaders;

import android.opengl.GLES20;
import android.opengl.GLES30;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;

public class VertexVignetteShader extends BaseShader {
    private int view_proj_matrix;
    private int rm_Vertex;
    private int rm_AO;
    private int color0;
    private int color1;

    /**
     * Generates vertex and fragment shaders codes.
     */
    @Override
    protected void fillCode() {
        // mix gives color0 at aAO 0 and color1 at aAO 1, and at 0.25 it gives 75 percent color0
        // and 25 percent color1. The blend is done per vertex and then interpolated, so the
        // fragment shader only copies it.
        vertexShaderCode =
                "uniform mat4 view_proj_matrix;\n" +
                        "attribute vec4 rm_Vertex;\n" +
                        "attribute highp float aAO;\n" +
                        "\n" +
                        "uniform vec4 color0;\n" +
                        "uniform vec4 color1;\n" +
                        "varying vec4 vAO;\n" +
                        "void main() {\n" +
                        "  gl_Position = view_proj_matrix * rm_Vertex;\n" +
                        "  vAO = mix(color0, color1, aAO);\n" +
                        "}";
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec4 vAO;\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor = vAO;\n" +
                        "}";
    }

    /**
     * Fills list of uniforms and attributes from shader.
     */
    @Override
    protected void fillUniformsAttributes() {
        view_proj_matrix = getUniform("view_proj_matrix");
        rm_Vertex = getAttrib("rm_Vertex");
        rm_AO = getAttrib("aAO");
        color0 = getUniform("color0");
        color1 = getUniform("color1");
    }

    public int getView_proj_matrix() {
        return view_proj_matrix;
    }

    public int getRm_Vertex() {
        return rm_Vertex;
    }

    public int getRM_AO() {
        return rm_AO;
    }

    public int getColor0() {
        return color0;
    }

    public int getColor1() {
        return color1;
    }

    /**
     * Uses the 36-byte full-float layout.
     */
    public void drawVignette(RendererWithExposedMethods renderer, FullModel pModel) {
        drawVignette(renderer, pModel, false);
    }

    public void drawVignette(RendererWithExposedMethods renderer, FullModel pModel, boolean useHalfFloats) {
        pModel.bindBuffers();

        GLES20.glEnableVertexAttribArray(getRm_Vertex());
        GLES20.glEnableVertexAttribArray(getRM_AO());

        if (useHalfFloats) {
            // Compact records are 8 bytes: three half floats in bytes 0 to 5, then one unsigned
            // byte at byte 6, normalized so 0..255 maps to 0..1, and byte 7 is unread.
            // GL_HALF_FLOAT comes from GLES30, so this path needs a context that accepts it.
            GLES20.glVertexAttribPointer(getRm_Vertex(), 3, GLES30.GL_HALF_FLOAT, false, 8, 0);
            GLES20.glVertexAttribPointer(getRM_AO(), 1, GLES20.GL_UNSIGNED_BYTE, true, 8, 6);
        } else {
            // Full-float records are 36 bytes, or nine floats: the position fills the first three
            // and the weight is the ninth, at byte 32.
            GLES20.glVertexAttribPointer(getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 36, 0);
            GLES20.glVertexAttribPointer(getRM_AO(), 1, GLES20.GL_FLOAT, false, 36, 32);
        }

        GLES20.glUniformMatrix4fv(getView_proj_matrix(), 1, false, renderer.getOrthoMatrix(), 0);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * pModel.getNumIndeces(), GLES20.GL_UNSIGNED_SHORT, 0);
        checkGlError("glDrawElements");
    }
}
