package org.nortavo.livewallpapertulips.common;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A GL program built at construction: the subclass fills the GLSL code, the preprocessing entries
 * replace their markers in it, the program is compiled and linked, and the subclass then reads its
 * uniform and attribute locations.
 */
public abstract class BaseShader {
    protected static final String TAG = "BaseShader";

    protected String vertexShaderCode;
    protected String fragmentShaderCode;
    protected int programID;

    public BaseShader() {
        this(null, null);
    }

    /**
     * Vertex entries apply to the vertex code and fragment entries to the fragment code; either
     * array may be null.
     */
    public BaseShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        fillCode();
        vertexShaderCode = preprocess(vertexShaderCode, preprocessingVertex);
        fragmentShaderCode = preprocess(fragmentShaderCode, preprocessingFragment);
        programID = createProgram(vertexShaderCode, fragmentShaderCode);
        fillUniformsAttributes();
    }

    protected abstract void fillCode();

    protected void fillUniformsAttributes() {
    }

    private static String preprocess(String code, ShaderPreprocessing[] preprocessing) {
        if (preprocessing != null) {
            for (ShaderPreprocessing entry : preprocessing) {
                code = code.replace(entry.getMarker(), entry.getReplacement());
            }
        }
        return code;
    }

    private int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + shaderType + ": " + log + "\n" + source);
        }
        return shader;
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, pixelShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        return program;
    }

    /**
     * Returns -1 when the program has no such active uniform.
     */
    protected int getUniform(String name) {
        return GLES20.glGetUniformLocation(programID, name);
    }

    /**
     * Returns -1 when the program has no such active attribute.
     */
    protected int getAttrib(String name) {
        return GLES20.glGetAttribLocation(programID, name);
    }

    public void use() {
        GLES20.glUseProgram(programID);
    }

    protected void checkGlError(String op) {
        // Drains every queued GL error; GL_INVALID_FRAMEBUFFER_OPERATION is only logged.
        for (int error = GLES20.glGetError(); error != GLES20.GL_NO_ERROR; error = GLES20.glGetError()) {
            Log.e(TAG, op + ": glError " + error);
            if (error != GLES20.GL_INVALID_FRAMEBUFFER_OPERATION) {
                throw new RuntimeException(op + ": glError " + error);
            }
        }
    }
}
