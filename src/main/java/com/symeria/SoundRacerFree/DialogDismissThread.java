package com.symeria.SoundRacerFree;

import android.util.Log;

/*
 * Class Name: DialogDismissThread
 * Description: this thread waits a certain amount of time then kills the 
 * loading dialog
 */
class DialogDismissThread extends Thread {
	final EngineSoundActivity2 owner;

	DialogDismissThread(EngineSoundActivity2 owner) {
		this.owner = owner;
	}

	public void run() {
		try {
			sleep(4500);
		} catch (Exception e) {
			if (owner.started)
				Log.e("tag", e.getMessage());
		}

		// Runs after 4.5 s, or earlier if the sleep is interrupted. The error is logged only when
		// owner.started is true.
		owner.progressDialog.dismiss();
	}
}
