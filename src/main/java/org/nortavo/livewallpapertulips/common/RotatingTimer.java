/*
 * Keeps a progress value that iterate advances by elapsed time divided by interval. When looping
 * it wraps into [0, 1); otherwise it stops at 1.
 */
package org.nortavo.livewallpapertulips.common;

public class RotatingTimer {
	
	private double timer;
	private float interval;
	private boolean isLooping = false;
	
	
	public RotatingTimer(float useInterval)
	{
		interval = useInterval;
		timer = 0;
		isLooping = true;
	}

	
	public RotatingTimer(float useInterval, boolean looping)
	{
		interval = useInterval;
		timer = 0;
		isLooping = looping;
	}
	
	
	public float getTimer()
	{
		return (float)timer;
	}
	
	public float iterate(long currTime, long lastTime)
	{
		// With an interval of 2000, 500 elapsed adds 0.25, so 0.9 becomes 0.15 when looping and
		// 1.0 when not.
		timer += ((double) currTime - lastTime) / interval;
		
		if (isLooping)
			timer %= 1.0f;
		else if (timer > 1.0f)
			timer = 1.0f;		
		
		return (float)timer;
	}
	
	
	public void reset()
	{
		timer = 0.0f;		
	}
	
	
	public void setTimer(double newTimerValue)
	{
		// Values outside [0, 1] are ignored and the timer is left unchanged.
		if (newTimerValue <= 1.0f && newTimerValue >= 0.0f)
			timer = newTimerValue;
	}
	
	
	public void setInterval(float newIntervalValue)
	{
			interval = newIntervalValue;
	}
}
