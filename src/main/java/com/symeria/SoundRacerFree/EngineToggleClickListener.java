/*
 * Starts or stops the engine sound from the on/off toggle: on starts the service, listens for UI
 * update broadcasts, sets volume from the music stream and idles at 900 rpm; off stops the service
 * and resets the display.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;
import android.widget.Toast;

/*
 * Function Name: onClick
 * Description: callback when the "engine on/off" toggle button is pushed
 */

class EngineToggleClickListener implements View.OnClickListener {
	final EngineSoundActivity2 owner;

	EngineToggleClickListener(EngineSoundActivity2 owner) {
		this.owner = owner;
	}

	public void onClick(final View v) {
		if (owner.startToggle.isChecked()) {

			owner.startService(owner.serviceIntent);

			owner.registerReceiver(owner.receiver, new IntentFilter(
					"com.symeria.updateui"));
			try {
				// This sleep runs on the UI thread, holding the click handler for 900 ms before
				// playback starts.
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
			// Example: stream volume 7 of 15 gives 7/15 × 0.99 ≈ 0.462, so the level always stays
			// below 1.
			owner.volume = (currentVolume / maxVolume) * (0.99f);
			owner.playEngineSound(owner.volume);

			owner.rpmTarget = 900;
			owner.loopSleep = 20;
			owner.startRpmService();
			owner.loaded = true;
		} else {

			owner.stopService(owner.serviceIntent);
			owner.state = 0;
			owner.resetDisplay();
			owner.loaded = false;
			Toast.makeText(owner.getApplicationContext(), "ENGINE IS OFF...",
					Toast.LENGTH_SHORT).show();
		}

	}
}
