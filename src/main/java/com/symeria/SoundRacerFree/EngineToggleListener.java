package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;
import android.widget.Toast;

class EngineToggleListener implements View.OnClickListener {

    final AutoTiltModeActivity activity;

    EngineToggleListener(AutoTiltModeActivity activity) {
        this.activity = activity;
    }

    /**
     * When checked, it starts the service, listens for UI-update broadcasts and resets the run
     * state. When unchecked, it stops the service and clears the gauges.
     */
    public void onClick(View v) {
        // checking engine ToggleButton status
        if (activity.startToggle.isChecked()) {

            // Start background service
            activity.startService(activity.serviceIntent);

            // Register broadcast receiver and listen for rpm updates (and other tracking info).
            activity.registerReceiver(activity.rpmReceiver, new IntentFilter("com.symeria.updateui"));


            try {
                // Pauses 0.9 s between starting the service and starting the engine sound.
                Thread.sleep(900);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Music volume as a fraction of its maximum. For example, 7 of 15 gives about 0.47,
            // which becomes 0.46 after the 0.99 factor.
            float volume = streamVolumeCurrent / streamVolumeMax;
            // to adjust the sound
            activity.volume = volume * 0.99f;
            activity.playEngineSound(activity.volume);

            // reset watch parameters
            activity.rpm = 900;
            // Start-up values: 900 rpm, loopSleep 20, tilt ready and not braking.
            activity.loopSleep = 20;
            activity.startEngineService();
            activity.tiltReady = true;
            activity.braking = false;

        } else {

            activity.stopService(activity.serviceIntent);
            // Registered again at each switch-on; onPause may already have removed it.
            try {activity.unregisterReceiver(activity.rpmReceiver);} catch (Exception e) {}

            // Gear 0 and tiltReady false keep the periodic task from running the gear logic while
            // the engine is off.
            activity.gearState = 0;
            activity.resetGauges();
            activity.tiltReady = false;
            Toast.makeText(
                    activity.getApplicationContext(),
                    "ENGINE IS OFF...",
                    Toast.LENGTH_SHORT).show();

        }
    }


}
