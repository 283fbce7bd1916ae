package org.nortavo.livewallpapertulips.common.shaders;

import org.nortavo.livewallpapertulips.common.BaseShader;

/**
 * Base of the point sprite shaders: each vertex at aPosition, transformed by uMvp, is drawn as one
 * GL_POINTS sprite. Subclasses supply the code.
 */
public abstract class PointSpriteShader extends BaseShader {

    private int aPosition;
    private int uMvp;

    @Override
    protected void fillUniformsAttributes() {
        aPosition = getAttrib("aPosition");
        uMvp = getUniform("uMvp");
    }

    public int getaPosition() {
        return aPosition;
    }

    public int getuMvp() {
        return uMvp;
    }
}
