package org.nortavo.livewallpapertulips.common;

/**
 * The GL version a renderer's assets were chosen for.
 */
public enum AppBuildVariant {
	Generic,
	GLES30,
	GLES31,
	GLES32
}
