package org.nortavo.livewallpapercandlefree;

import android.preference.PreferenceActivity;

/**
 * Base of the settings screen. The ad network its name refers to is not rebuilt, so it is a
 * plain PreferenceActivity.
 */
public class PreferenceWithAds extends PreferenceActivity {
}
