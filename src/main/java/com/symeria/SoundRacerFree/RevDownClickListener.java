/*
 * Rev-down button handler for the tabbed engine screen. Above 2000 target rpm, it divides
 * targetRpm by rateFactor, floors the result at 900, sets loopSleep to 5 and moves gearState from
 * an x1 or x2 state to the x3 state with the same tens digit. The tens groups 1 to 5 all behave
 * the same way. States 61 and 62, and every unlisted gearState, are left unchanged.
 */
package com.symeria.SoundRacerFree;

import android.view.View;

class RevDownClickListener implements View.OnClickListener {

    final EngineSoundActivity3 activity;

    RevDownClickListener(EngineSoundActivity3 activity) {
        this.activity = activity;
    }

    public void onClick(View v) 
    {
        // At or below 2000 rpm a click does nothing, so each division starts from a value above
        // 2000.
        if (activity.targetRpm > 2000)
        {
        	 
            // States come in pairs, such as 11/12 and 21/22, and both states of a pair lead to the
            // same x3 state. A value with no case, such as 0 when the engine is off, falls through
            // unchanged.
            switch(activity.gearState)
            {
                case 11:
                	// For example, 3900 rpm with rateFactor 1.3 becomes 3000. The result is
                	// truncated to int and floored at the idle value of 900.
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    // With rateFactor 1.3, 2100 gives 1615, well above the floor. Starting above
                    // 2000, the floor is reached only when rateFactor exceeds about 2.22.
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    // Each handled case sets loopSleep to 5, replacing the start-up value of 20
                    // that is set when the engine is switched on.
                    activity.loopSleep = 5;
                    activity.gearState = 13; 
                    break; 
                case 12:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 13; 
                	break;
                // This step is the same as for 11/12, except that it ends in 23.
                case 21:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 23; 
                    break; 
                case 22:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 23; 
                	break;
                // This step is the same as for 11/12, except that it ends in 33.
                case 31:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 33; 
                    break; 
                case 32:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 33; 
                	break;
                // This step is the same as for 11/12, except that it ends in 43.
                case 41:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 43; 
                    break; 
                case 42:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 43; 
                	break;
                // This step is the same as for 11/12, except that it ends in 53.
                case 51:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 53; 
                    break; 
                case 52:
                	activity.targetRpm = (int) (activity.targetRpm / activity.rateFactor );
                    if (activity.targetRpm <= 900) {activity.targetRpm = 900;}
                    activity.loopSleep = 5;
                    activity.gearState = 53; 
                	break;
                // The top tens group is matched but never revs down, unlike in rev-up, where 61/62
                // lead to 64.
                case 61:
                	break;
                case 62:
                	break;
            }
        }



    }
}
