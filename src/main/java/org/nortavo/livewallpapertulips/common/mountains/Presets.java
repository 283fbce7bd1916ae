package org.nortavo.livewallpapertulips.common.mountains;

import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.Point3D;

/**
 * The mountains' times of day, indexed 0 night, 1 day, 2 dusk, 3 dawn, and the sun colour used
 * in the grayscale and sepia colour modes.
 */
public class Presets {

	public static GLColor colorSunGrayscale = new GLColor(200, 200, 200);

	public static TimeOfDayPreset[] presets = {
			// night: a pale moon high in the sky, short dark fog, no birds
			new TimeOfDayPreset() {{
				sky = "sky-night";
				lm = "lm-night";
				lmGradient = "gradient-night";
				lmFlip = false;
				birds = false;
				fogColor = new GLColor(20, 26, 40);
				fogStartDistance = 1000;
				fogDistance = 9000;
				distantFogColor = new GLColor(25, 30, 45);
				distantFogStartDistance = 4000;
				distantFogDistance = 12000;
				sunColor = new GLColor(150, 160, 190);
				sunTranslation = new Point3D(-8000, 20000, 9000);
				sunScale = new Point3D(60, 60, 60);
				sunStrength = 0.2f;
				cloudsColor = new GLColor(40, 45, 60);
				decoColor = new GLColor(20, 20, 25);
			}},
			// day: the sun high, long bluish haze
			new TimeOfDayPreset() {{
				sky = "sky-day";
				lm = "lm-day";
				lmGradient = "gradient-day";
				lmFlip = false;
				birds = true;
				fogColor = new GLColor(170, 190, 210);
				fogStartDistance = 2000;
				fogDistance = 14000;
				distantFogColor = new GLColor(180, 200, 220);
				distantFogStartDistance = 6000;
				distantFogDistance = 18000;
				sunColor = new GLColor(255, 250, 235);
				sunTranslation = new Point3D(6000, 25000, 14000);
				sunScale = new Point3D(100, 100, 100);
				sunStrength = 0.6f;
				cloudsColor = new GLColor(200, 200, 205);
				decoColor = new GLColor(30, 30, 30);
			}},
			// dusk: a low orange sun in the west
			new TimeOfDayPreset() {{
				sky = "sky-dusk";
				lm = "lm-dusk";
				lmGradient = "gradient-dusk";
				lmFlip = false;
				birds = true;
				fogColor = new GLColor(200, 140, 110);
				fogStartDistance = 1500;
				fogDistance = 12000;
				distantFogColor = new GLColor(210, 150, 120);
				distantFogStartDistance = 5000;
				distantFogDistance = 15000;
				sunColor = new GLColor(255, 170, 100);
				sunTranslation = new Point3D(15000, 25000, 2500);
				sunScale = new Point3D(140, 140, 140);
				sunStrength = 0.8f;
				cloudsColor = new GLColor(190, 130, 110);
				decoColor = new GLColor(40, 25, 20);
			}},
			// dawn: a low pink sun in the east, so the lightmap's other side is lit
			new TimeOfDayPreset() {{
				sky = "sky-dawn";
				lm = "lm-dawn";
				lmGradient = "gradient-dawn";
				lmFlip = true;
				birds = false;
				fogColor = new GLColor(180, 160, 170);
				fogStartDistance = 1500;
				fogDistance = 12000;
				distantFogColor = new GLColor(190, 170, 180);
				distantFogStartDistance = 5000;
				distantFogDistance = 15000;
				sunColor = new GLColor(255, 200, 160);
				sunTranslation = new Point3D(-15000, 25000, 2500);
				sunScale = new Point3D(140, 140, 140);
				sunStrength = 0.7f;
				cloudsColor = new GLColor(180, 150, 160);
				decoColor = new GLColor(35, 30, 35);
			}} };
}
