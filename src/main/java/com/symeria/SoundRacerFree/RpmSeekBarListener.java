package com.symeria.SoundRacerFree;

import android.widget.SeekBar;

class RpmSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity owner;

	RpmSeekBarListener(MainActivity owner) {
		this.owner = owner;
	}

	/* Function Name: onProgressChanged
	Description: called when the user modifies the seekbar. changes the RPM
	when the change is large enough
 */
	public void onProgressChanged(SeekBar seek, int progress,
			boolean fromUser) {
		if (fromUser) {
			owner.rpmRamping = false;
			// Any user drag stops the automatic decay first.
			owner.handler.removeCallbacks(owner.rpmTicker);

			// Ignores moves of 2% of max or less. With a max of 100, moves of up to 2 are ignored.
			if (Math.abs((progress - owner.lastProgress)) <= seek.getMax() * 0.02) {
				// do nothing - this progress change was too insignificant!

			} else {
				owner.rpmRamping = false;
				owner.handler.removeCallbacks(owner.rpmTicker);

				// Maps progress linearly. With the scale of 24.4, progress 40 gives 900 + 976 = 1876.
				owner.rpmTarget = (int) (900 + (progress * owner.rpmScale));
				if (owner.active) {
					owner.rampRate = 10;
					owner.sendRpmCommand();
				}

				owner.updateRpmView();
				// lastProgress comes from rpmValue, not from the raw progress value.
				owner.progressFromRpm = (int) ((owner.rpmValue - 900) / owner.rpmScale);
				owner.lastProgress = owner.progressFromRpm;
			}
		}

	}

	public void onStartTrackingTouch(SeekBar seek) {

	}

	public void onStopTrackingTouch(SeekBar seek) {
		owner.enabled = false;
		// A cancelled Timer accepts no new tasks, so a new Timer is needed before scheduling on it
		// again.
		owner.enableTimer.cancel();
		owner.enableTimer.purge();

		if (owner.active) {
			owner.rpmRamping = true;

			// On release, resumes the decay loop only if the engine is on, as its only chain.
			owner.handler.removeCallbacks(owner.rpmTicker);
			owner.handler.post(owner.rpmTicker);

		} else {

			owner.rpmRamping = false;

		}
	}
}
