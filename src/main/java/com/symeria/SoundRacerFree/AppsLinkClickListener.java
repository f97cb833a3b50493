/*
 * Opens a fixed web page when the preference it is attached to is clicked, by handing a view
 * intent to the owning preferences activity.
 */
package com.symeria.SoundRacerFree;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class AppsLinkClickListener implements Preference.OnPreferenceClickListener {
	final PrefsActivity activity;

	AppsLinkClickListener(PrefsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		Uri uri = Uri.parse("http://www.vendor.example/apps.html");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
		// Returning true tells the preference framework the click was handled.
		return true;
	}
}
