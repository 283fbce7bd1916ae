package org.nortavo.livewallpapertulips.common.mountains;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

/**
 * How the mountains look at one time of day: the sky and terrain lightmap textures
 * (textures/&lt;sky&gt;, textures/&lt;lm&gt;, textures/&lt;lmGradient&gt;.png), the near and distant fog,
 * the sun, the cloud and bird colours and whether birds fly. Distances and positions are scene
 * units (the terrain is drawn at x1000).
 */
public class TimeOfDayPreset {
	public String sky;
	public String lm;
	public String lmGradient;
	/** Reads the other lightmap channel (LM_INDEX 1), lit from the opposite side. */
	public boolean lmFlip;
	public boolean birds;

	public GLColor fogColor;
	public float fogStartDistance;
	public float fogDistance;

	public GLColor distantFogColor;
	public float distantFogStartDistance;
	public float distantFogDistance;

	public GLColor sunColor;
	public Point3D sunTranslation;
	public Point3D sunScale;
	/** Specular strength of the sun on the water. */
	public float sunStrength;

	public GLColor cloudsColor;
	public GLColor decoColor;
}
