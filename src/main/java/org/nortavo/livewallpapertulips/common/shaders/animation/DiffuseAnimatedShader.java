/*
 * Draws a textured mesh animated by blending two stored keyframes on the GPU. Each vertex record
 * holds one position per frame and then a uv pair. drawModel points two position attributes at the
 * chosen frames inside that record and uploads the combined matrix and a clamped blend factor. The
 * vertex shader then mixes the two positions before projecting. Handles come from
 * fillUniformsAttributes, and the caller binds the texture and makes the program current.
 */
package org.nortavo.livewallpapertulips.common.shaders.animation;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.FullModel;
import org.nortavo.livewallpapertulips.common.MathUtils;
import org.nortavo.livewallpapertulips.common.RendererWithExposedMethods;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;

public class DiffuseAnimatedShader extends BaseShader implements IBaseAnimatedShader, IDiffuseShader, IDrawableAnimatedShader {
    private int maPosition1Handle;
    private int maPosition2Handle;
    private int maTextureHandle;
    private int muMVPMatrixHandle;

    private int msTextureHandle;
    private int mMHandle;

    public DiffuseAnimatedShader() {
        super();
    }

    public DiffuseAnimatedShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        // mix(aPosition1, aPosition2, m) returns the first frame at m 0 and the second at m 1.
        // Each attribute gets three floats, so w is filled with 1 and stays 1 after mixing.
        vertexShaderCode =
                "uniform highp mat4 uMVPMatrix;\n" +
                        "attribute highp vec4 aPosition1;\n" +
                        "attribute highp vec4 aPosition2;\n" +
                        "uniform float m;\n" +
                        "attribute highp vec2 aTextureCoord;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "/*UNIFORMS*/\n" +
                        "void main() {\n" +
                        "  gl_Position = uMVPMatrix * mix(aPosition1, aPosition2, m);\n" +
                        "  vTextureCoord = aTextureCoord;\n" +
                        "}\n";
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "/*UNIFORMS*/\n" +
                        "void main() {\n" +
                        "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                        "  gl_FragColor = base;\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        maPosition1Handle = getAttrib("aPosition1");
        maPosition2Handle = getAttrib("aPosition2");
        maTextureHandle = getAttrib("aTextureCoord");
        muMVPMatrixHandle = getUniform("uMVPMatrix");

        msTextureHandle = getUniform("sTexture");
        mMHandle = getUniform("m");
    }

    @Override
    public int getRm_Vertex2() {
        return maPosition2Handle;
    }

    @Override
    public int getView_proj_matrix() {
        return muMVPMatrixHandle;
    }

    /**
     * getRm_Vertex and getRm_Vertex1 both return the first-frame handle, so code written against
     * IDiffuseShader binds the first keyframe.
     */
    @Override
    public int getRm_Vertex() {
        return maPosition1Handle;
    }

    @Override
    public int getRm_Vertex1() {
        return maPosition1Handle;
    }

    @Override
    public int getRm_TexCoord0() {
        return maTextureHandle;
    }

    @Override
    public int getSTexture() {
        return msTextureHandle;
    }

    @Override
    public int getM() {
        return mMHandle;
    }

    @Override
    public void drawModel(RendererWithExposedMethods renderer, FullModel pModel,
                          int frames, int positionIndex1, int positionIndex2,
                          float m,
                          float trX, float trY, float trZ,
                          float rotX, float rotY, float rotZ,
                          float scaleX, float scaleY, float scaleZ) {
        pModel.bindBuffers();

        final int FSIZE = 4;
        // each record holds one xyz position per frame followed by uv
        final int positionsSize = frames * 3;
        // Stride is in bytes: with frames 4, positionsSize is 12 floats and stride is (12 + 2) * 4
        // = 56.
        final int stride = (positionsSize + 2) * FSIZE;

        GLES20.glEnableVertexAttribArray(getRm_Vertex1());
        GLES20.glEnableVertexAttribArray(getRm_Vertex2());
        GLES20.glEnableVertexAttribArray(getRm_TexCoord0());

        // Frame offsets are index * 12 bytes. With frames 4, positionIndex1 1 and positionIndex2 2
        // give offsets 12 and 24, and uv starts at 12 * 4 = 48. Both indices need to be below
        // frames, because an index equal to frames would point at the uv pair.
        GLES20.glVertexAttribPointer(getRm_Vertex1(), 3, GLES20.GL_FLOAT, false, stride, positionIndex1 * 3 * FSIZE);
        GLES20.glVertexAttribPointer(getRm_Vertex2(), 3, GLES20.GL_FLOAT, false, stride, positionIndex2 * 3 * FSIZE);
        GLES20.glVertexAttribPointer(getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, stride, positionsSize * FSIZE);

        renderer.calculateMVPMatrix(trX, trY, trZ, rotX, rotY, rotZ, scaleX, scaleY, scaleZ);
        GLES20.glUniformMatrix4fv(getView_proj_matrix(), 1, false, renderer.getMVPMatrix(), 0);

        // The clamp means an out-of-range m such as 1.3 uploads 1, so the blend never extrapolates
        // past the second keyframe.
        GLES20.glUniform1f(getM(), MathUtils.clamp(m, 0.0f, 1.0f));

        // The count is three times getNumIndeces, read as unsigned shorts from the index buffer
        // bound by bindBuffers.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * pModel.getNumIndeces(), GLES20.GL_UNSIGNED_SHORT, 0);

        checkGlError("glDrawElements");
    }
}
