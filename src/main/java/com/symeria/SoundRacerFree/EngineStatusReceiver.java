/*
 * Broadcast receiver that passes each intent it receives straight to the activity's onRpmReceived.
 * The filter it listens on is chosen where it is registered.
 */
package com.symeria.SoundRacerFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class EngineStatusReceiver extends BroadcastReceiver {

    final AutoTiltModeActivity activity;

    EngineStatusReceiver(AutoTiltModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        activity.onRpmReceived(intent);

    }
}
