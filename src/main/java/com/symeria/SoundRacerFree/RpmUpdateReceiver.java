/*
 * Forwards each received broadcast intent unchanged to the main activity's updateRpmFromService;
 * it does no filtering of its own.
 */
package com.symeria.SoundRacerFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RpmUpdateReceiver extends BroadcastReceiver {
	final MainActivity owner;

	RpmUpdateReceiver(MainActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		owner.updateRpmFromService(intent);
	}

}
