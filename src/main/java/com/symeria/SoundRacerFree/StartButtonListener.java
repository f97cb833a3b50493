/*
 * Switches the engine on or off, depending on the start toggle's state after the click. Switching
 * on clears obdStopped, registers the OBD receiver for eight action values and the RPM receiver,
 * starts the Bluetooth and sound services, turns the icons red, waits, and then starts the engine
 * sound at the media stream volume. Switching off stops OBD and the sound service, unregisters
 * both receivers and resets the display.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class StartButtonListener implements View.OnClickListener {

	final EngineSoundActivity activity;

	StartButtonListener(EngineSoundActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onClick(View v) 
	{
		if (activity.startToggle.isChecked()) {
			activity.obdStopped = false;
			// The service reads this extra at start; it must be false here, because stopObd may
			// have set the intent up for stopping.
			activity.bluetoothServiceIntent.putExtra("OBDII_STOP", false);
			IntentFilter obdFilter = new IntentFilter();
			for (ObdCommandId action : new ObdCommandId[] {ObdCommandId.OBDII_INIT_ACTION,
					ObdCommandId.OBDII_ACTION_RPM, ObdCommandId.OBDII_BT_ACTION_FOUND,
					ObdCommandId.OBDII_BT_ACTION_ABORT, ObdCommandId.OBDII_ACTION_MSG,
					ObdCommandId.OBDII_WORKING_PROTOCOL, ObdCommandId.OBDII_TRIED_PROGRESS,
					ObdCommandId.OBDII_BT_ACTION_CLEARLIST}) {
				obdFilter.addAction(action.getValue());
			}
			// The receiver is registered before the service starts, so broadcasts sent right at
			// service start are not lost.
			activity.registerReceiver(activity.obdReceiver, obdFilter);
			activity.startService(activity.bluetoothServiceIntent);
			activity.triesProgress.setVisibility(View.INVISIBLE);
			activity.btIcon.setImageResource(R.drawable.bt_r);
			activity.obdIcon.setImageResource(R.drawable.obd_r);
			activity.carIcon.setImageResource(R.drawable.car_r);
			activity.startService(activity.soundServiceIntent);
			activity.registerReceiver(activity.rpmReceiver, new IntentFilter("com.symeria.updateui"));
			// pause before setting RPM
			try {
				// This blocks the click handler for 900 ms before the volume is read and the sound
				// starts.
				Thread.sleep(900);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			//------------------------------------------------------------------------------
			// "NORMAL" sound play
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Volume is a 0 to 1 fraction of the music stream; for example 10 of 15 gives 0.667,
			// and times 0.99 gives 0.66.
			float volume = actualVolume / maxVolume;
			activity.volume = volume * 0.99f;
			activity.playEngineSound(activity.volume);
			// The engine starts at 900 RPM with a target of 800, so the RPM moves down toward the
			// target.
			activity.currentRpm = 900;
			activity.loopSleepMs = 20;
			activity.targetRpm = 800;
			activity.resetPending = false;

		} else {
			// stop obd service and sound
			if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer, onCreate startbtn else");}
			if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer startbtn stopOBD ++++++++++++++++++++++++++");}
			activity.stopObd();
			activity.stopService(activity.soundServiceIntent);
			// Both are registered again at each switch-on; onPause may already have removed them.
			try {activity.unregisterReceiver(activity.obdReceiver);} catch (Exception e) {}
			try {activity.unregisterReceiver(activity.rpmReceiver);} catch (Exception e) {}
			activity.resetRpmDisplay();
			activity.messageView.setText(" ");
			// Setting the toggle unchecked also covers calls where the toggle was not what
			// triggered the stop.
			activity.startToggle.setChecked(false);
			activity.resetPending = false;
			Toast.makeText(activity.getApplicationContext(), "ENGINE IS OFF...", Toast.LENGTH_SHORT).show();

		}
	}
}
