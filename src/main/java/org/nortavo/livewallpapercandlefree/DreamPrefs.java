/*
 * Reuses the settings screen but loads the daydream settings resource instead of the wallpaper
 * one.
 */
package org.nortavo.livewallpapercandlefree;

public class DreamPrefs extends Prefs {

    /* (non-Javadoc)
     * @see org.nortavo.livewallpapercandlefree.Prefs#getSettingsResource()
     */
    @Override
    protected int getSettingsResource() {
        return R.xml.dreamsettings;
    }

}
