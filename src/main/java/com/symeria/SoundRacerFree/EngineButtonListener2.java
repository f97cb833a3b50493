package com.symeria.SoundRacerFree;

import android.view.View;

/**
 * The play-logo engine button: plays the selected engine's sample once at full volume.
 */
class EngineButtonListener2 implements View.OnClickListener {

	final EngineSoundActivity activity;

	EngineButtonListener2(EngineSoundActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		activity.playEngineSound(1.0f);
	}
}
