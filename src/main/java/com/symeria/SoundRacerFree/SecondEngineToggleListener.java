package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;
import android.widget.Toast;

/*
 * Function Name: onClick
 * Description: callback when the engine toggle button is selected. This does much the same
 * as the engine toggle in EngineSoundActivity2
 */
class SecondEngineToggleListener implements View.OnClickListener {
	final MainActivity owner;

	SecondEngineToggleListener(MainActivity owner) {
		this.owner = owner;
	}

	public void onClick(final View v) {
		// Turning on starts the second service, registers for UI updates, waits, then starts the
		// sound at the media volume.
		if (owner.startToggle.isChecked()) {
			owner.startService(owner.serviceIntent);

			owner.registerReceiver(owner.rpmReceiver, new IntentFilter(
					"com.symeria.updateui"));
			try {
				// Blocks the UI thread for 900 ms before the sound starts.
				Thread.sleep(900);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			AudioManager audio = (AudioManager) owner
					.getSystemService(Context.AUDIO_SERVICE);
			float currentVolume = audio
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audio
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// For example, media volume 10 of 15 gives 10/15 × 0.99 = 0.66.
			owner.volume = (currentVolume / maxVolume) * (0.99f);

			owner.playEngineSound(owner.volume);

			owner.rpmTarget = 900;
			// Sends the 900 idle target at rampRate 20. active is set afterwards, and the seek
			// bar and ticker check it before sending.
			owner.rampRate = 20;
			owner.sendRpmCommand();
			owner.active = true;

		} else {

			owner.stopService(owner.serviceIntent);
			owner.resetDisplay();
			// active is cleared after the reset, so RpmTicker stops ramping on its next tick.
			owner.active = false;
			Toast.makeText(owner.getApplicationContext(), "ENGINE IS OFF...",
					Toast.LENGTH_SHORT).show();
		}

	}
}
