/*
 * On a preference click, reads the app's version name and code, writes them into fields on the
 * owning preferences activity, and shows them in an alert dialog ahead of the credits text.
 */
package com.symeria.SoundRacerFree;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;

/* Function Name: onPreferenceClick
	Description: callback when the user presses the "credits" menu item
 */
class CredentialsClickListener implements Preference.OnPreferenceClickListener {
	final PrefsActivity2 owner;

	CredentialsClickListener(PrefsActivity2 owner) {
		this.owner = owner;
	}

	public boolean onPreferenceClick(Preference preference) {

//building version suffix string
		try {
			PackageInfo packageInfo = owner.getPackageManager().getPackageInfo(
					owner.getPackageName(), 0);
			// Example: versionCode 12 gives versionSuffix " Code 12", which is appended straight
			// after the version name in the dialog message.
			owner.versionSuffix = " Code " + packageInfo.versionCode;
			owner.versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// On lookup failure versionSuffix keeps whatever value it held before, so the message
			// still ends with it.
			owner.versionName = "Cannot load Version!";
		}

		String credentialsTitle = owner.getResources().getString(
				R.string.credentialsTitle);
		String credentialsText = owner.getResources().getString(
				R.string.credentialsText);
		credentialsText = "SoundRacer Version: " + owner.versionName
				+ owner.versionSuffix + credentialsText;
		AlertDialog.Builder b = new AlertDialog.Builder(owner);
		b.setIcon(R.drawable.srlogo).setTitle(credentialsTitle)
				.setMessage(credentialsText).setPositiveButton("OK", new CredentialsDismissListener(this))
				.show();
		return true;
	}

}
