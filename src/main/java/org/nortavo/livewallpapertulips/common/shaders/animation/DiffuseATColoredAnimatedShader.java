/*
 * Reuses the parent's morphing vertex shader and draw path but swaps in a fragment shader that
 * cuts out texels and tints the rest with a colour uniform. That uniform's handle is looked up
 * after the parent's.
 */
package org.nortavo.livewallpapertulips.common.shaders.animation;

import org.nortavo.livewallpapertulips.common.ShaderPreprocessing;

public class DiffuseATColoredAnimatedShader extends DiffuseAnimatedShader {

    private int color;

    public DiffuseATColoredAnimatedShader() {
        super();
    }

    public DiffuseATColoredAnimatedShader(ShaderPreprocessing[] preprocessingVertex, ShaderPreprocessing[] preprocessingFragment) {
        super(preprocessingVertex, preprocessingFragment);
    }

    @Override
    protected void fillCode() {
        // super sets both sources and only the fragment source is replaced afterwards, so the
        // vertex shader stays the parent's.
        super.fillCode();
        // Texels with alpha below 0.5 are discarded, which gives hard edges. Alpha 0.4 is dropped,
        // while 0.6 is kept and multiplied component-wise by color, alpha included.
        fragmentShaderCode =
                "precision mediump float;\n" +
                        "varying mediump vec2 vTextureCoord;\n" +
                        "uniform sampler2D sTexture;\n" +
                        "uniform vec4 color;\n" +
                        "/*UNIFORMS*/\n" +
                        "void main() {\n" +
                        "  vec4 base = texture2D(sTexture, vTextureCoord);\n" +
                        "  if(base.a < 0.5) {\n" +
                        "    discard;\n" +
                        "  } else {\n" +
                        "    gl_FragColor = base * color;\n" +
                        "  }\n" +
                        "  /*POST_FRAGMENT*/;\n" +
                        "}\n";
    }

    @Override
    protected void fillUniformsAttributes() {
        // super runs first so that the parent's attribute and uniform handles are filled before
        // the extra lookup.
        super.fillUniformsAttributes();

        color = getUniform("color");
    }

    public int getColor() {
        return color;
    }
}
