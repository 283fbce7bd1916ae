package org.nortavo.livewallpapertulips.common.shaders;

import org.nortavo.livewallpapertulips.common.dunes.shaders.DiffuseColoredShader;

/**
 * Coloured diffuse shader for soft particles: the fragment fades out where it comes close to the
 * scene depth stored in sDepth, so flat sprites do not cut hard edges into the geometry.
 */
public class SoftDiffuseColoredShader extends DiffuseColoredShader implements IDepthReadShader {

    /**
     * Declarations and softFade(). Both depths are
     * linearised to 0..1 between cameraRange's near and far planes, in terms of near / far so that
     * no value outgrows mediump; the fade goes from 0 to 1 over transitionSize of that range.
     */
    static final String SOFT_FADE_CODE =
            "uniform sampler2D sDepth;\n" +
                    "uniform vec2 cameraRange;\n" +
                    "uniform vec2 invViewportSize;\n" +
                    "uniform float transitionSize;\n" +
                    "\n" +
                    "float linearDepth(float depth) {\n" +
                    "  float r = cameraRange.x / cameraRange.y;\n" +
                    "  float z = depth * 2.0 - 1.0;\n" +
                    "  return (2.0 * r / (1.0 + r - z * (1.0 - r)) - r) / (1.0 - r);\n" +
                    "}\n" +
                    "\n" +
                    "float softFade() {\n" +
                    "  float sceneDepth = linearDepth(texture2D(sDepth, gl_FragCoord.xy * invViewportSize).r);\n" +
                    "  return clamp((sceneDepth - linearDepth(gl_FragCoord.z)) / transitionSize, 0.0, 1.0);\n" +
                    "}\n";

    private int sDepth;
    private int cameraRange;
    private int invViewportSize;
    private int transitionSize;

    @Override
    protected void fillCode() {
        super.fillCode();

        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform vec4 color;\n" +
                        SOFT_FADE_CODE +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(sTexture, vTextureCoord) * color * softFade();\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}";
    }

    @Override
    protected void fillUniformsAttributes() {
        super.fillUniformsAttributes();
        sDepth = getUniform("sDepth");
        cameraRange = getUniform("cameraRange");
        invViewportSize = getUniform("invViewportSize");
        transitionSize = getUniform("transitionSize");
    }

    @Override
    public int getCameraRange() {
        return cameraRange;
    }

    @Override
    public int getInvViewportSize() {
        return invViewportSize;
    }

    @Override
    public int getTransitionSize() {
        return transitionSize;
    }

    @Override
    public int getsDepth() {
        return sDepth;
    }
}
