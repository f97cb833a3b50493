/*
 * Shows the help title and text from string resources in an alert dialog with the logo and an OK
 * button that dismisses it.
 */
package com.symeria.SoundRacerFree;

import android.app.AlertDialog;
import android.preference.Preference;

/* Function Name: onPreferenceClick
	Description: callback when the user presses the "help" preferences menu
 */
class HelpClickListener implements Preference.OnPreferenceClickListener {
	final PrefsActivity2 owner;

	HelpClickListener(PrefsActivity2 owner) {
		this.owner = owner;
	}

	public boolean onPreferenceClick(Preference preference) {
		String helpTitle = owner.getResources().getString(R.string.helpTitle);
		String helpText = owner.getResources().getString(R.string.helpText);
		AlertDialog.Builder b = new AlertDialog.Builder(owner);
		b.setIcon(R.drawable.srlogo).setTitle(helpTitle)
				.setMessage(helpText).setPositiveButton("OK", new HelpDismissListener(this))
				.show();
		// Returning true tells the framework the click is consumed.
		return true;
	}

}
