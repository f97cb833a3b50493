/*
 * Handles the cancel button of dialog 1001 by closing the dialog and telling the user that no
 * adapter was picked.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener {

	final EngineSoundActivity activity;

	DialogCancelListener(EngineSoundActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.removeDialog(1001);
		activity.messageView.setText("NO ADAPTER PICKED");
	}
}
