/*
 * Finishes the engine selection activity when a dialog button is pressed, whatever its index.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class ExitDismissListener implements DialogInterface.OnClickListener{

	final EngineSelectActivity owner;

	ExitDismissListener(EngineSelectActivity owner){
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which) {
		owner.finish();
		
	}
	
}
