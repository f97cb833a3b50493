package com.symeria.SoundRacerFree;

/* Function Name: run
	Description: handles the periodic RPM updates while ramping. the handler 
	calls this to update the RPM and sound every 50ms
 */
class RpmTicker implements Runnable {
	final MainActivity owner;

	RpmTicker(MainActivity owner) {
		this.owner = owner;
	}

	public void run() {

		if (owner.rpmRamping) {
			// Clamps to 7000, decays by one step, then floors at 900. For example, 7200 with a
			// step of 100 gives 6900.
			if (owner.rpmTarget > 7000) {

				owner.rpmTarget = 7000;
			}
			owner.rpmTarget = owner.rpmTarget - owner.rpmDecayStep;
			if (owner.rpmTarget < 900) {
				owner.rpmTarget = 900;

			}
			// The tick reposts only while rpmValue is at least 900. Below that the ramp halts
			// but rpmRamping stays true.
			if (owner.rpmValue >= 900) {
				owner.rampRate = 1;

				owner.sendRpmCommand();

				if (owner.lastRpm > owner.rpmValue) {

					owner.rpmSeekBar
							.setProgress((int) ((owner.rpmValue - 900) / owner.rpmScale));

				}

				// Ramping ends once RPM settles below 1000 with no change since the last tick.
				if (owner.rpmValue < 1000 && owner.lastRpm == owner.rpmValue) {

					owner.rpmRamping = false;
				}

				if (!owner.active) {

					owner.rpmRamping = false;
				}

				owner.lastRpm = owner.rpmValue;
				owner.handler.postDelayed(owner.rpmTicker, 50);

			}
		}
	}
}
