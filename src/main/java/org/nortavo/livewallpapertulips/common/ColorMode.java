package org.nortavo.livewallpapertulips.common;

/**
 * Colour filters the renderers build into their fragment shaders.
 */
public enum ColorMode {
	Normal,
	Grayscale,
	BlackAndWhite,
	Sepia,
	HighContrast,
	LowContrast,
	IsolatedColor,
	Crosshatch
}
