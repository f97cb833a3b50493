/*
 * Broadcast receiver for the tabbed engine screen that passes each intent it receives straight to
 * the activity's onRpmReceived. The filter is chosen where it is registered.
 */
package com.symeria.SoundRacerFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class TabbedEngineStatusReceiver extends BroadcastReceiver {

    final EngineSoundActivity3 activity;

    TabbedEngineStatusReceiver(EngineSoundActivity3 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        activity.onRpmReceived(intent);
        
    }
}
