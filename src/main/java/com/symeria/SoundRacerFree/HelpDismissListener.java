/*
 * Dismisses the help dialog when its OK button is pressed; the button index is ignored.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class HelpDismissListener implements DialogInterface.OnClickListener{

	final HelpClickListener owner;
	HelpDismissListener(HelpClickListener owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
	}
	
}
