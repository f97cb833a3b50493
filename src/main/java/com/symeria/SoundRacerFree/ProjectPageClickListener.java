/*
 * When the preference is clicked, opens a fixed web page with an ACTION_VIEW intent, so the system
 * picks the viewer. It returns true, marking the click as handled.
 */
package com.symeria.SoundRacerFree;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class ProjectPageClickListener implements Preference.OnPreferenceClickListener {

	final PrefsActivity settingsActivity;

	ProjectPageClickListener (PrefsActivity activity)
	{
		this.settingsActivity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Uri uri = Uri.parse("http://www.project-site.example/?p=514");
		settingsActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}
}
