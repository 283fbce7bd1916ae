package org.nortavo.livewallpapertulips.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the about text, a button to the full version's store page (free editions only)
 * and a button to the web site.
 */
public abstract class AboutActivity extends Activity {

	protected abstract Boolean isFullVersion();

	protected abstract String getFullVersionPackageName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.about_title);
		((TextView) findViewById(R.id.about_content)).setText(R.string.about_value);

		View btnFullVersion = findViewById(R.id.btnFullVersion);
		if (isFullVersion()) {
			btnFullVersion.setVisibility(View.GONE);
		} else {
			btnFullVersion.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl("market://details?id=" + getFullVersionPackageName());
				}
			});
		}

		findViewById(R.id.btnWebSite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(getString(R.string.site_url));
			}
		});
	}

	private void openUrl(String url) {
		// As in MainActivity, a missing store or browser leaves the screen as it is.
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
		}
	}
}
