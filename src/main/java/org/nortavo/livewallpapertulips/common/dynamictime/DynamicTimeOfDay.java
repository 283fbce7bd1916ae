package org.nortavo.livewallpapertulips.common.dynamictime;

import java.util.Calendar;

/**
 * Time of day taken from the local clock (dawn 5-8 h, day 8-18 h, dusk 18-21 h, night otherwise),
 * unless setTimeOfDay fixes it. The resolved value is cached, so getDynamicTimeOfDay is cheap and
 * only updateTimeOfDay reads the clock again.
 */
public class DynamicTimeOfDay {
	
	private TimeOfDay fixedTimeOfDay = null;
	private TimeOfDay currentTimeOfDay;
	
	public DynamicTimeOfDay() {
		currentTimeOfDay = resolve();
	}
	
	public TimeOfDay getDynamicTimeOfDay() {
		return currentTimeOfDay;
	}
	
	/**
	 * Fixes the time of day; null follows the clock again. Takes effect at once.
	 */
	public void setTimeOfDay(TimeOfDay timeOfDay) {
		fixedTimeOfDay = timeOfDay;
		currentTimeOfDay = resolve();
	}
	
	/**
	 * Resolves the time of day again and returns true if it differs from the previous one.
	 */
	public boolean updateTimeOfDay() {
		TimeOfDay resolved = resolve();
		boolean changed = resolved != currentTimeOfDay;
		currentTimeOfDay = resolved;
		return changed;
	}
	
	private TimeOfDay resolve() {
		if (fixedTimeOfDay != null)
			return fixedTimeOfDay;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		if (hour >= 5 && hour < 8)
			return TimeOfDay.Dawn;
		if (hour >= 8 && hour < 18)
			return TimeOfDay.Day;
		if (hour >= 18 && hour < 21)
			return TimeOfDay.Dusk;
		return TimeOfDay.Night;
	}
}
