/*
 * Closes the credits dialog when its OK button is pressed, whichever button index arrives.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class CredentialsDismissListener implements DialogInterface.OnClickListener{

	final CredentialsClickListener owner;
	CredentialsDismissListener(CredentialsClickListener owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
	}
	
}
