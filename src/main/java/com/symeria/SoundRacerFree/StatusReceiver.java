/*
 * Passes every broadcast it receives to the engine sound activity's handleRpmIntent without
 * inspecting it first.
 */
package com.symeria.SoundRacerFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StatusReceiver extends BroadcastReceiver {
	final EngineSoundActivity2 owner;

	StatusReceiver(EngineSoundActivity2 owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.handleRpmIntent(intent);
	}

}
