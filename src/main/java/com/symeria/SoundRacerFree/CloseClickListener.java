/*
 * Closes the main activity when the view it is set on is clicked.
 */
package com.symeria.SoundRacerFree;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final MainActivity owner;

	CloseClickListener(MainActivity owner) {
		this.owner = owner;
	}

	public void onClick(final View v) {
		owner.finish();
	}
}
