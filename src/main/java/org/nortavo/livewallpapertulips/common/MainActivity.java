/*
 * Launcher activity that only hands the user to a wallpaper picker and then closes. On a
 * television UI it starts the class from getTvPreferencesClass instead and finishes at once.
 * Otherwise, on API 16 and above it opens the system live-wallpaper screen with this package's
 * wallpaper service preselected. Below API 16 it opens the generic chooser with a toast naming the
 * app. The activity finishes when the picker returns a result, or when no picker can be started.
 */
package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.app.UiModeManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public abstract class MainActivity extends Activity {

	/**
	 * Matched in onActivityResult, so only the picker's result finishes this activity.
	 */
	private int REQUEST_CODE = 1;
	
	// wallpaper service to be selected
	protected abstract Class<?> getWallpaperClass();
	
	// TV preferences
	protected Class<?> getTvPreferencesClass() {
		return getClass();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			startActivity(new Intent(this, getTvPreferencesClass()));
			finish();
			return;
		}

		Resources resources = getResources();
		Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			String pkg = getPackageName();
			String cls = getWallpaperClass().getCanonicalName();
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName(pkg, cls));
		} else {
			Toast.makeText(
					this,
					String.format(resources.getString(R.string.select_wallpaper),
							resources.getString(R.string.app_name)),
							Toast.LENGTH_LONG).show();
			intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		}
		// If no picker exists, the activity closes.
		try {
			startActivityForResult(intent, REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE) {
			finish();
		}
	}
}
