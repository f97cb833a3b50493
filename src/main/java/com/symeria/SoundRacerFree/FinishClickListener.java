/*
 * Finishes the engine sound activity when the view it is set on is clicked.
 */
package com.symeria.SoundRacerFree;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final EngineSoundActivity2 owner;

	FinishClickListener(EngineSoundActivity2 owner) {
		this.owner = owner;
	}

	public void onClick(final View v) {
		owner.finish();
	}
}
