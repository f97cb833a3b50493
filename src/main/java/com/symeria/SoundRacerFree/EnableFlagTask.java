package com.symeria.SoundRacerFree;

import java.util.TimerTask;

class EnableFlagTask extends TimerTask {
	final MainActivity owner;

	EnableFlagTask(MainActivity owner) {
		this.owner = owner;
	}

	public void run() {
		// Runs on the Timer thread. It only sets enabled, which onStopTrackingTouch clears.
		owner.enabled = true;
	}
}
