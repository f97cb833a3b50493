package com.symeria.SoundRacerFree;

import android.util.Log;

/*
 * Class Name: SecondDialogDismissThread
 * Description: this thread waits for a predetermined amount of time, then dismisses
 * the loading dialog
 */
class SecondDialogDismissThread extends Thread {
	final MainActivity owner;

	SecondDialogDismissThread(MainActivity owner) {
		this.owner = owner;
	}

	/* Function Name: run
	   Description: causes the thread to wait for 4.5 seconds, 
	   then dismisses the dialog
	 */
	public void run() {
		try {
			sleep(4500);
		} catch (Exception e) {
			if (owner.debugEnabled)
				Log.e("tag", e.getMessage());
		}
		// Runs whether or not the sleep finished. The error is logged only when owner.debugEnabled
		// is true.
		owner.loadingDialog.dismiss();
	}
}
