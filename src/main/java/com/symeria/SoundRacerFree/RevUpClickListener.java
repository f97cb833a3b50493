/*
 * Rev-up button handler for the tabbed engine screen. It multiplies targetRpm by rateFactor, caps
 * the result at 6500, sets loopSleep to 5 and moves gearState from an x1 or x2 state to the x4
 * state with the same tens digit. Unlike rev-down, it has no minimum-rpm check. States 11 and 12
 * are matched but change nothing, and unlisted states, such as 0, are ignored.
 */
package com.symeria.SoundRacerFree;

import android.view.View;

class RevUpClickListener implements View.OnClickListener {

    final EngineSoundActivity3 activity;

    RevUpClickListener(EngineSoundActivity3 activity) {
        this.activity = activity;
    }

    public void onClick(View v) 
    {
        switch(activity.gearState)
        {
            // The lowest tens group never revs up, which mirrors rev-down, where the top group
            // 61/62 is the one left unchanged.
            case 11:
                break; 
            case 12:
                break;
            case 21: 
            	// For example, 3000 rpm with rateFactor 1.3 becomes 3899, as the float product just
            	// under 3900 is truncated to int. The result is capped at 6500.
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                // Any product above 6500, for example 5500 with rateFactor 1.3, is cut back to
                // exactly 6500.
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                // Each handled case sets loopSleep to 5, replacing the start-up value of 20 that
                // is set when the engine is switched on.
                activity.loopSleep = 5;
                // Both 21 and 22 lead to 24, and each later pair likewise leads to its own x4
                // state.
                activity.gearState = 24; 
                break; 
            case 22: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 24; 
            	break;
            case 31: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 34; 
                break; 
            case 32: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 34; 
            	break;
            case 41: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 44; 
                break; 
            case 42: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 44; 
            	break;
            case 51: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 54; 
                break; 
            case 52: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 54; 
            	break;
            // Here 61 and 62 do rev up, into 64, even though rev-down leaves them unchanged.
            case 61: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 64; 
            	break;
            case 62: 
            	activity.targetRpm = (int) (activity.targetRpm * activity.rateFactor );
                if (activity.targetRpm >= 6500) {activity.targetRpm = 6500;}
                activity.loopSleep = 5;
                activity.gearState = 64; 
            	break;
        }
        

    }
}
