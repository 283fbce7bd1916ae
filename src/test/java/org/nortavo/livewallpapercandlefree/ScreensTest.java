/*
 * Drives the app's activities through Robolectric's full start-up and checks what each one starts
 * or stores. The launcher hands off to the live wallpaper picker, or to the settings on a TV. The
 * settings screens write to the preferences file the wallpaper reads, and About opens the store
 * and the site.
 */
package org.nortavo.livewallpapercandlefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nortavo.livewallpapertulips.common.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The launcher, the two settings screens and About, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The preferences file named by the application id, read back here through Prefs' own getters
	 * in the same way the wallpaper reads it.
	 */
	private static SharedPreferences wallpaperFile() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(BuildConfig.APPLICATION_ID, Context.MODE_PRIVATE);
	}

	@Test
	public void launcherOpensThePickerForThisWallpaperAndClosesOnReturn() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Main asks the picker for a result and names this app's Wallpaper service as the one to
		// preview.
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
		assertEquals(new ComponentName(main, Wallpaper.class),
				picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// Main waits while the picker is open and finishes only once a result comes back, here a
		// cancel.
		assertFalse(main.isFinishing());

		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void launcherOnTvOpensPrefs() {
		UiModeManager uiModeManager = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
		// In television mode the launcher skips the picker, opens Prefs directly and then
		// finishes.
		shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(Prefs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void prefsSaveAutorotateAndSpeedWhereTheWallpaperReadsThem() {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		CheckBoxPreference autorotate = (CheckBoxPreference) prefs.findPreference(Prefs.OPT_AUTOROTATE);
		ListPreference speed = (ListPreference) prefs.findPreference(Prefs.OPT_SPEED);
		// These are the defaults before any change: auto-rotate on and speed "4".
		assertTrue(autorotate.isChecked());
		assertEquals("4", speed.getValue());
		assertEquals(About.class.getName(), prefs.findPreference("about").getIntent().getComponent().getClassName());

		// The click toggles the checkbox off and saves it; setValue saves "8", which getSpeed
		// returns as the int 8.
		autorotate.performClick(prefs.getPreferenceScreen());
		speed.setValue("8");
		assertFalse(Prefs.getAutoRotate(wallpaperFile()));
		assertEquals(8, Prefs.getSpeed(wallpaperFile()));
	}

	@Test
	public void dreamPrefsSaveDreamInteractive() {
		DreamPrefs prefs = Robolectric.buildActivity(DreamPrefs.class).setup().get();
		CheckBoxPreference interactive = (CheckBoxPreference) prefs.findPreference(Prefs.OPT_INTERACTIVE);
		// The dream's interactive option starts off, and one click turns it on in the same file.
		assertFalse(interactive.isChecked());

		interactive.performClick(prefs.getPreferenceScreen());
		assertTrue(Prefs.getInteractive(wallpaperFile()));
	}

	@Test
	public void aboutShowsItsTextAndOpensTheStoreAndTheSite() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(about.getString(R.string.about_title), about.getTitle().toString());
		assertEquals(about.getString(R.string.about_value), ((TextView) about.findViewById(R.id.about_content)).getText().toString());
		View fullVersion = about.findViewById(R.id.btnFullVersion);
		// The full-version button is shown; its click opens a market link to the paid package, and
		// the site button opens site_url.
		assertEquals(View.VISIBLE, fullVersion.getVisibility());

		fullVersion.performClick();
		Intent store = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.nortavo.livewallpapercandle", store.getDataString());

		about.findViewById(R.id.btnWebSite).performClick();
		assertEquals(about.getString(R.string.site_url), shadowOf(about).getNextStartedActivity().getDataString());
	}
}
