/*
 * Plain holder for a loaded model and its shadow animation, along with the integer IDs and index
 * count the renderer uses to draw them.
 */
package org.nortavo.livewallpapercandlefree;

import org.nortavo.livewallpapertulips.common.AnimationContainer;
import org.nortavo.livewallpapertulips.common.ModelContainer;

public class FullModel {
		public ModelContainer model;
		public AnimationContainer shadow;
		public int textureID;
		public int shadowID;
		public int lightMapID;
		public int bufferCoordsID;
		public int bufferIndecesID;
		public int numIndeces;
	}
