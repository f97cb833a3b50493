package com.symeria.SoundRacerFree;

/* Function Name: run
	Description: updates gear and re-runs every .1 second via a handler
 */
class PeriodicRefresher implements Runnable {
	final EngineSoundActivity2 owner;

	PeriodicRefresher(EngineSoundActivity2 owner) {
		this.owner = owner;
	}

	public void run() {
		if (owner.loaded) {
			owner.stepGear();
		}
		// Reposts itself every 100 ms even while not loaded. Only handler.removeCallbacks stops
		// the loop.
		owner.handler.postDelayed(this, 100);
	}
}
