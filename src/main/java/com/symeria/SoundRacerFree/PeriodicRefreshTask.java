/*
 * Reposts itself every 100 ms on the activity's handler, even while idle, and runs the gear state
 * machine only when tiltReady is set.
 */
package com.symeria.SoundRacerFree;

class PeriodicRefreshTask implements Runnable {

    final AutoTiltModeActivity activity;

    PeriodicRefreshTask(AutoTiltModeActivity activity) {
        this.activity = activity;
    }

    public void run() {
        if (activity.tiltReady) {
            activity.runGearStateMachine();
        }
        activity.handler.postDelayed(this, 100);
    }
}
