package org.nortavo.livewallpapertulips.common.dynamictime;

/**
 * The four lighting moods of a day.
 */
public enum TimeOfDay {
	Day,
	Night,
	Dawn,
	Dusk
}
