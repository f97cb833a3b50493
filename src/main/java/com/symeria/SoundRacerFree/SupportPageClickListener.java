/*
 * On a click of this preference, starts an ACTION_VIEW intent for a fixed support web page. It
 * returns true so that no other handling follows for the click.
 */
package com.symeria.SoundRacerFree;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

class SupportPageClickListener implements Preference.OnPreferenceClickListener {

	final PrefsActivity settingsActivity;

	SupportPageClickListener (PrefsActivity activity)
	{
		this.settingsActivity = activity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Uri uri = Uri.parse("http://www.project-site.example/?p=98");
		settingsActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		return true;
	}
}
