package org.nortavo.livewallpapertulips.common.shaders;

/**
 * PointSpriteScaledColoredShader for soft particles: the sprite fades out near the scene depth
 * stored in sDepth, as in SoftDiffuseColoredShader.
 */
public class SoftPointSpriteScaledColoredShader extends PointSpriteScaledColoredShader implements IDepthReadShader {

    private int sDepth;
    private int cameraRange;
    private int invViewportSize;
    private int transitionSize;

    @Override
    protected void fillCode() {
        super.fillCode();

        fragmentShaderCode =
                "precision mediump float;\n" +
                        "uniform sampler2D tex0;\n" +
                        "uniform vec4 color;\n" +
                        SoftDiffuseColoredShader.SOFT_FADE_CODE +
                        "/*UNIFORMS*/\n" +
                        "\n" +
                        "void main() {\n" +
                        "  gl_FragColor = texture2D(tex0, gl_PointCoord) * color * softFade();\n" +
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
