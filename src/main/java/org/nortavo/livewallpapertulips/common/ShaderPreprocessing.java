package org.nortavo.livewallpapertulips.common;

/**
 * One text replacement applied to a shader's code: every occurrence of the marker, a GLSL comment
 * such as UNIFORMS or POST_FRAGMENT, is replaced by the replacement text.
 */
public class ShaderPreprocessing {
    private String marker;
    private String replacement;

    public ShaderPreprocessing(String marker, String replacement) {
        this.marker = marker;
        this.replacement = replacement;
    }

    public String getMarker() {
        return marker;
    }

    public String getReplacement() {
        return replacement;
    }
}
