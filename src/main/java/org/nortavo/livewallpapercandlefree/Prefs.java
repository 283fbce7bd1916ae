/*
 * Settings screen and static accessors for the wallpaper's three options. The screen binds its
 * preference widgets to the file named by PREFERENCES and registers itself as a change listener
 * while it exists. The accessors read the same keys with fixed defaults so that the engines and
 * the daydream view get values before the user has saved anything.
 */
package org.nortavo.livewallpapercandlefree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

 public class Prefs extends PreferenceWithAds implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Equal to the application id in BuildConfig, so it names the same file that the engines open
     * with getPackageName().
     */
    public static final String PREFERENCES = "org.nortavo.livewallpapercandlefree";
	public static final String OPT_AUTOROTATE = "autorotate";
	private static final boolean OPT_AUTOROTATE_DEF = true;
	public static final String OPT_SPEED = "speed";
	/**
	 * Kept as a string because the setting is stored as text; getSpeed parses it.
	 */
	private static final String OPT_SPEED_DEF = "4";
    public static final String OPT_INTERACTIVE = "dream_interactive";
	private static final boolean OPT_INTERACTIVE_DEF = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The file name has to be set before the resource is inflated, because otherwise the
		// widgets would read and write the default preference file.
		getPreferenceManager().setSharedPreferencesName(PREFERENCES);
        addPreferencesFromResource(getSettingsResource());
		// Registered here and removed in onDestroy, so the listener is only attached while the
		// screen exists.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	  /** Get the current value of the auto rotate option 
	* @param context */
	public static boolean getAutoRotate(Context context) {
		/* retrieve preferences */
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return prefs.getBoolean(OPT_AUTOROTATE, OPT_AUTOROTATE_DEF);
	}
	
	  /** Get the current value of the auto rotate option */
	public static boolean getAutoRotate(SharedPreferences prefs) {
		// Same lookup as the Context overload, for callers that already hold the preference
		// object.
		return prefs.getBoolean(OPT_AUTOROTATE, OPT_AUTOROTATE_DEF);
	}
	
	  /** Get the current value of the speed option */
	public static int getSpeed(SharedPreferences prefs) {
		/* retrieve preferences */
		return Integer.parseInt(prefs.getString(OPT_SPEED, OPT_SPEED_DEF));
	}

    /**
     * Defaults to false, so the daydream ignores touches until the user turns this option on.
     */
    public static boolean getInteractive(SharedPreferences prefs) {
        return prefs.getBoolean(OPT_INTERACTIVE, OPT_INTERACTIVE_DEF);
    }

    /**
     * Subclasses override this to load a different preference layout; the resource is inflated in
     * onCreate.
     */
    protected int getSettingsResource() {
        return R.xml.settings;
    }

	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
			String key) {
	}
}
