/*
 * Shows the disclaimer title and text from string resources in an alert dialog with the app logo
 * and an OK button that only dismisses it.
 */
package com.symeria.SoundRacerFree;

import android.app.AlertDialog;
import android.preference.Preference;

/* Function Name: onPreferenceClick
	Description: callback when the user presses the "disclaimer" preferences menu
 */
class DisclaimerClickListener implements Preference.OnPreferenceClickListener {
	final PrefsActivity2 owner;

	DisclaimerClickListener(PrefsActivity2 owner) {
		this.owner = owner;
	}

	public boolean onPreferenceClick(Preference preference) {
		String disclaimerTitle = owner.getResources().getString(
				R.string.disclaimerTitle);
		String disclaimerText = owner.getResources().getString(
				R.string.disclaimerText);
		AlertDialog.Builder b = new AlertDialog.Builder(owner);
		b.setIcon(R.drawable.srlogo).setTitle(disclaimerTitle)
				.setMessage(disclaimerText)
				.setPositiveButton("OK", new DisclaimerDismissListener(this)).show();
		// Returning true marks the click as handled, so the framework takes no further action for
		// it.
		return true;
	}
}
