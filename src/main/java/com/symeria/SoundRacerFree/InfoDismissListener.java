/*
 * Dismisses the information dialog when its OK button is pressed; the button index is ignored.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class InfoDismissListener implements DialogInterface.OnClickListener{
	final InfoClickListener owner;
	InfoDismissListener(InfoClickListener owner){
		this.owner = owner;
	}
	public void onClick(DialogInterface dialog,int which) {
		dialog.dismiss();
	}
	
}
