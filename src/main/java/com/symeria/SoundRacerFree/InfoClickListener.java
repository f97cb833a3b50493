/*
 * Shows the information title and text from string resources in an alert dialog with the logo and
 * an OK button that dismisses it.
 */
package com.symeria.SoundRacerFree;

import android.app.AlertDialog;
import android.preference.Preference;

/* Function Name: onPreferenceClick
	Description: callback when the user presses the "information" preferences menu
 */
class InfoClickListener implements Preference.OnPreferenceClickListener {
	final PrefsActivity2 owner;

	InfoClickListener(PrefsActivity2 owner) {
		this.owner = owner;
	}

	public boolean onPreferenceClick(Preference preference) {

		String infoTitle = owner.getResources().getString(R.string.infoTitle);
		String infoText = owner.getResources().getString(R.string.infoText);
		AlertDialog.Builder b = new AlertDialog.Builder(owner);
		b.setIcon(R.drawable.srlogo).setTitle(infoTitle)
				.setMessage(infoText).setPositiveButton("OK", new InfoDismissListener(this))
				.show();
		// Returning true tells the framework the click is consumed.
		return true;

	}

}
