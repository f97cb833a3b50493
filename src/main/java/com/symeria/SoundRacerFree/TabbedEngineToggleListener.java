package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.View;
import android.widget.Toast;

class TabbedEngineToggleListener implements View.OnClickListener {

    final EngineSoundActivity3 activity;

    TabbedEngineToggleListener(EngineSoundActivity3 activity) {
        this.activity = activity;
    }

    /**
     * Same on/off flow as the auto-tilt toggle, but using engineVolume and enabled.
     */
    public void onClick(View v) 
    {
        // checking start ToggleButton status
    	if (activity.btnEnable.isChecked()) 
    	{  

    	    //start the sounds service
    		activity.startService(activity.serviceIntent);

    		// Register broadcast receiver
    		activity.registerReceiver(activity.rpmReceiver, new IntentFilter("com.symeria.updateui"));

            // Pauses 0.9 s between starting the service and starting the engine sound.
            try{Thread.sleep(900);} catch (InterruptedException e) {e.printStackTrace();}

            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // For example, volume 10 of 15 gives 0.67, and the 0.99 factor makes it 0.66 for
            // engineVolume.
            float volume = streamVolumeCurrent / streamVolumeMax;
            activity.engineVolume = volume * .99f; // to adjust the sound
            activity.playEngineSound(activity.engineVolume);

            //reset watch parameters
            activity.targetRpm = 900;
            activity.loopSleep = 20;
            activity.startEngineService();
            // Start-up values: 900 target rpm, loopSleep 20, and gear updates enabled.
            activity.enabled = true;
    		 
    	} 
    	else
    	{

    		activity.stopService(activity.serviceIntent);
    		// Registered again at each switch-on; onPause may already have removed it.
    		try {activity.unregisterReceiver(activity.rpmReceiver);} catch (Exception e) {}
    		
    		// Gear 0 and enabled false leave the periodic task idle while the engine is off.
    		activity.gearState = 0;
    		activity.resetDisplay();
            activity.enabled = false;
    		Toast.makeText(activity.getApplicationContext(),
	                "ENGINE IS OFF...", Toast.LENGTH_SHORT).show();

    	}

    }
}
