/*
 * Defines an alpha-tested textured shader whose cut-out comes from a separate mask texture rather
 * than the color texture's alpha. Fragments are discarded where the red channel of sAlpha is below
 * 0.5, and the rest take their color from sTexture. It implements IDiffuseShader by returning its
 * own locations under that interface's method names, and adds getSAlpha for the mask sampler.
 * fillUniformsAttributes queries GL directly on programID and throws a RuntimeException if any of
 * the five locations is -1. GL returns -1 for names that are not active in the linked program, so
 * preprocessing that stops using one of these variables makes setup fail.
 */
package org.nortavo.livewallpapertulips.common.rose.shaders;

import android.opengl.GLES20;

import org.nortavo.livewallpapertulips.common.BaseShader;
import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;
import org.nortavo.livewallpapertulips.common.shaders.IDiffuseShader;

public class ExternalATShader extends BaseShader implements IDiffuseShader {
    private int uMVPMatrix;
    private int aPosition;
    private int aTextureCoord;
    private int sTexture;
    private int sAlpha;

    /**
     * The interface names map onto this shader's variables: the view-projection matrix is
     * uMVPMatrix, Rm_Vertex is aPosition and Rm_TexCoord0 is aTextureCoord.
     */
    @Override
    public int getView_proj_matrix() {
        return uMVPMatrix;
    }

    @Override
    public int getRm_Vertex() {
        return aPosition;
    }

    @Override
    public int getRm_TexCoord0() {
        return aTextureCoord;
    }

    @Override
    public int getSTexture() {
        return sTexture;
    }

    /**
     * Not part of IDiffuseShader, so callers must hold this concrete type to bind the mask
     * sampler.
     */
    public int getSAlpha(){
        return sAlpha;
    }

    /**
     * Uses BaseShader's no-argument constructor, so no preprocessing arrays are passed.
     */
    public ExternalATShader(){}

    public ExternalATShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        vertexShaderCode = "" +
                "uniform highp mat4 uMVPMatrix;\n" +
                "attribute highp vec4 aPosition;\n" +
                "attribute highp vec2 aTextureCoord;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "/*UNIFORMS*/\n" +
                "void main() {\n" +
                "  gl_Position = uMVPMatrix * aPosition;\n" +
                "  vTextureCoord = aTextureCoord;\n" +
                "  /*POST_VERTEX*/;\n" +
                "}";
        // Only the mask decides the discard. A mask red value of 0.3 drops the fragment even where
        // the color texture's alpha is 1, and the color texture's own alpha passes through
        // unchanged.
        fragmentShaderCode = "" +
                "precision mediump float;\n" +
                "varying mediump vec2 vTextureCoord;\n" +
                "uniform sampler2D sTexture;\n" +
                "uniform sampler2D sAlpha;\n" +
                "/*UNIFORMS*/\n" +
                "void main() {\n" +
                " vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                " if(texture2D(sAlpha, vTextureCoord).r < 0.5){ discard; }\n" +
                " gl_FragColor = base;\n" +
                "  /*POST_FRAGMENT*/;\n" +
                "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();

        // Each location is fetched from programID and checked right away, so a missing name fails
        // with its own message instead of silently binding to -1.
        uMVPMatrix = GLES20.glGetUniformLocation(programID, "uMVPMatrix");
        checkGlError("glGetUniformLocation uMVPMatrix");
        if (uMVPMatrix == -1) {
            throw new RuntimeException("Could not get attrib location for uMVPMatrix");
        }

        aPosition = GLES20.glGetAttribLocation(programID, "aPosition");
        checkGlError("glGetAttribLocation aPosition");
        if (aPosition == -1) {
            throw new RuntimeException("Could not get attrib location for aPosition");
        }
        aTextureCoord = GLES20.glGetAttribLocation(programID, "aTextureCoord");
        checkGlError("glGetAttribLocation aTextureCoord");
        if (aTextureCoord == -1) {
            throw new RuntimeException("Could not get attrib location for aTextureCoord");
        }

        sTexture = GLES20.glGetUniformLocation(programID, "sTexture");
        checkGlError("glGetUniformLocation sTexture");
        if (sTexture == -1) {
            throw new RuntimeException("Could not get attrib location for sTexture");
        }

        // sAlpha stays active because the discard test reads it. If that test were removed, the
        // lookup would return -1 and this would throw.
        sAlpha = GLES20.glGetUniformLocation(programID, "sAlpha");
        checkGlError("glGetUniformLocation sAlpha");
        if (sAlpha == -1) {
            throw new RuntimeException("Could not get attrib location for sAlpha");
        }
    }
}
