/*
 * Timer task that sets the activity's timerRunning flag to true when it fires.
 */
package com.symeria.SoundRacerFree;

import java.util.TimerTask;

class FlagResetTask extends TimerTask {

    final AutoTiltModeActivity activity;

    FlagResetTask(AutoTiltModeActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.timerRunning = true;
    }
}
