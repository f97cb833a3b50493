package com.symeria.SoundRacerFree;

import android.view.View;

/**
 * The play-logo engine button: plays the selected engine's sample once at full volume.
 */
class EngineButtonClickListener implements View.OnClickListener {

    final AutoTiltModeActivity activity;

    EngineButtonClickListener(AutoTiltModeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        activity.playEngineSound(1.0f);
    }
}
