/*
 * Dismisses the disclaimer dialog when its OK button is pressed; the button index is ignored.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class DisclaimerDismissListener implements DialogInterface.OnClickListener{
final DisclaimerClickListener owner;
DisclaimerDismissListener(DisclaimerClickListener owner){
	this.owner = owner;
}
	public void onClick(DialogInterface dialog,int which) {
			dialog.dismiss();
	}
	
}
