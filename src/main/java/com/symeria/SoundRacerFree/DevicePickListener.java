/*
 * Handles a tap on an entry of the device list. It takes the entry's text as the device name,
 * stores it through setPickedDevice, sets the Bluetooth icon to yellow and closes dialog 1001,
 * which is the dialog ObdReceiver opens for picking a paired device.
 */
package com.symeria.SoundRacerFree;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DevicePickListener implements AdapterView.OnItemClickListener {

	final EngineSoundActivity activity;

	DevicePickListener(EngineSoundActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		String deviceName = (String) ((TextView) view).getText();
		if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onCreateDialog, Item name: " + deviceName);}
		activity.setPickedDevice(deviceName);
		if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onCreateDialog, getPickedDevice: " + activity.getPickedDevice());}
		activity.btIcon.setImageResource(R.drawable.bt_y);
		activity.removeDialog(1001);
	}
}
