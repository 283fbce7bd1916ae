/*
 * Supplies the shared About screen with this edition's details: it reports that it is not the full
 * version and gives the package name of the full edition.
 */
package org.nortavo.livewallpapercandlefree;

import org.nortavo.livewallpapertulips.common.AboutActivity;

public class About extends AboutActivity {

    /* (non-Javadoc)
     * @see org.nortavo.livewallpapertulips.common.AboutActivity#isFullVersion()
     */
    @Override
    protected Boolean isFullVersion() {
        return false;
    }

    /* (non-Javadoc)
     * @see org.nortavo.livewallpapertulips.common.AboutActivity#getFullVersionPackageName()
     */
    @Override
    protected String getFullVersionPackageName() {
        return "org.nortavo.livewallpapercandle";
    }
}
