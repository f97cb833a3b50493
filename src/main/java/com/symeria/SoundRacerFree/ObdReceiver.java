/*
 * Turns broadcasts from the OBD and Bluetooth side into changes on the activity's screen: red,
 * yellow or green icons, the message line, the tries progress bar, the shared device list, dialogs
 * and RPM handling. While the activity's obdStopped flag is set, every broadcast only turns the
 * three icons red, whatever its action. Otherwise the intent action picks one branch, and in the
 * message branch the message text picks a further branch. An unknown action does nothing, and an
 * unknown message is shown as it is. StartButtonListener registers this receiver when the engine
 * is switched on and unregisters it when it is switched off.
 */
package com.symeria.SoundRacerFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

class ObdReceiver extends BroadcastReceiver {

	final EngineSoundActivity activity;

	ObdReceiver(EngineSoundActivity activity) 
	{
		super();
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The RPM extra is read for every action but only the rpm branch uses it; for other
		// actions it is usually null.
		String rpmTxt = intent.getStringExtra("RPM");
		// This check comes before the action test, so after a stop even an rpm broadcast cannot
		// turn an icon green.
		if (activity.obdStopped) {
			activity.btIcon.setImageResource(R.drawable.bt_r);
			activity.obdIcon.setImageResource(R.drawable.obd_r);
			activity.carIcon.setImageResource(R.drawable.car_r);

			if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive OBDII_STOP +++++++++++++++++++++++++++");}
		} 
		else {
			/*****************************************************************************//*
			 * INIT
			 *//*****************************************************************************/
			if("com.symeria.SoundRacer.init".equals(action)) {
				String runInit = intent.getStringExtra("RUNNING");
				if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive RUNNING: " + runInit);}
				// Only the presence of the RUNNING extra matters; without it the init broadcast
				// changes nothing.
				if (runInit != null) {
					activity.obdIcon.setImageResource(R.drawable.obd_g);
					activity.messageView.setText("");
					if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive OBDII_INIT_ACTION running: " + runInit);}
				}
			} 
			/*********************************************************************************//*
			 * RPM
			 *//*********************************************************************************/
			else if("com.symeria.SoundRacer.rpm".equals(action)) {
				// The raw text, possibly null, goes to actOnRpmValue, which does the parsing. Each
				// rpm broadcast also turns the OBD and car icons green.
				activity.actOnRpmValue(rpmTxt);
				activity.obdIcon.setImageResource(R.drawable.obd_g);
				activity.carIcon.setImageResource(R.drawable.car_g);
			}
			/*****************************************************************************//*
			 * BT-DEVICE FOUND
			 *//*****************************************************************************/
			else if("com.symeria.SoundRacer.bt.found".equals(action)) {
				String deviceName = intent.getStringExtra("DEVICE_NAME");
				if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive deviceName: " + deviceName);}
				// "ALLpairedDevice" is a marker rather than a device name: it opens picker dialog
				// 1001 instead of being added to the list.
				if ("ALLpairedDevice".equals(deviceName)) {
					if (activity.debugEnabled) {Log.d(activity.logTag,  "OBD2Racer onReceive deviceName, SELECT PAIRED DEVICE");}
					activity.showDialog(1001);
					activity.btIcon.setImageResource(R.drawable.bt_y);
				}
				else {
					// The list is static and shared. Names are appended with no duplicate check,
					// so a device reported twice appears twice unless a clear broadcast comes in
					// between.
					EngineSoundActivity.bluetoothDevices.add(deviceName);
					activity.btIcon.setImageResource(R.drawable.bt_y);
				}
			}
			/*****************************************************************************//*
			 * ABORT
			 *//*****************************************************************************/
			else if("com.symeria.SoundRacer.abort".equals(action)) {
				if (activity.debugEnabled) {Log.d(activity.logTag,  "OBD2Racer onReceive OBDII_BT_ACTION_ABORT");}
				// An abort only opens dialog 1003; the icons and the message line are left
				// unchanged.
				activity.showDialog(1003);
			}
			/*****************************************************************************//*
			 * MESSAGES
			 *//*****************************************************************************/
			else if("com.symeria.SoundRacer.mgs".equals(action)) {
				String msg = intent.getStringExtra("OBD-II MESSAGE");
				if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive OBDII_ACTION_MSG: " + msg);}
				// Matching is on the exact message text, so a sender must use these strings letter
				// for letter.
				if ("NO BLUETOOTH SUPPORT".equals(msg)) {
					activity.messageView.setText(msg);
					activity.btIcon.setImageResource(R.drawable.bt_r);
				}
				else if ("BLUETOOTH AVAILABLE".equals(msg)) {
					activity.messageView.setText(msg);
					activity.btIcon.setImageResource(R.drawable.bt_y);
				}
				else if ("BLUETOOTH CONNECTED".equals(msg)) {
					// A connect message changes only the icon, so the previous message line stays
					// visible.
					activity.btIcon.setImageResource(R.drawable.bt_g);
				}
				else if ("BLUETOOTH NOT ENABLED".equals(msg)) {
					activity.messageView.setText(msg);
					activity.btIcon.setImageResource(R.drawable.bt_r);
				}
				else if ("OBD PROTOCOL ACTIVATED".equals(msg)) {
					activity.messageView.setText(msg);
					activity.obdIcon.setImageResource(R.drawable.obd_y);
				}
				else if ("SEARCHING PROTOCOL".equals(msg)) {
					activity.obdIcon.setImageResource(R.drawable.obd_y);
				}
				else if ("MAIL OBD REPORT".equals(msg)) {
					activity.messageView.setText(msg);
					activity.obdIcon.setImageResource(R.drawable.obd_y);
					activity.carIcon.setImageResource(R.drawable.car_r);
					// The report path resets and hides the progress bar before
					// sendSupportEmail("mail") runs.
					activity.triesProgress.setProgress(0);
					activity.triesProgress.setVisibility(View.INVISIBLE);
					activity.sendSupportEmail("mail");
				}
				else if ("TURN OBD SIGN YELLOW".equals(msg)) {
					activity.obdIcon.setImageResource(R.drawable.obd_y);
					activity.carIcon.setImageResource(R.drawable.car_r);
				}
				else if ("TURN OBD SIGN RED".equals(msg)) {
					activity.obdIcon.setImageResource(R.drawable.obd_r);
					activity.carIcon.setImageResource(R.drawable.car_r);
				}
				else if ("ELM 327 STOPPED".equals(msg)) {
					activity.messageView.setText(msg);
					activity.obdIcon.setImageResource(R.drawable.obd_y);
				}
				else {
					// Any message text not matched above is shown unchanged.
					activity.messageView.setText(msg);
				}
			}
			/*****************************************************************************//*
			 * WORKING PROTOCOL
			 *//*****************************************************************************/
			else if("com.symeria.SoundRacer.working".equals(action)) {
				String msg = intent.getStringExtra("WORKING PROTOCOL");
				if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive OBDII_WORKING_PROTOCOL: " + msg);}
				// Once a protocol works, the tries bar is reset and hidden. The activity's
				// onWorkingProtocol runs, then a toast names the protocol.
				activity.triesProgress.setProgress(0);
				activity.triesProgress.setVisibility(View.INVISIBLE);
				activity.messageView.setText(msg);
				activity.obdIcon.setImageResource(R.drawable.obd_g);
				activity.onWorkingProtocol();
				Toast.makeText(context, "CONNECTED WITH PROTOCOL\n" + msg, Toast.LENGTH_LONG).show();
			}
			/*****************************************************************************//*
			 * TRIED PROGRESS BAR
			 *//*****************************************************************************/
			else if("com.symeria.SoundRacer.tried".equals(action)) {
				activity.triesProgress.setVisibility(View.VISIBLE);
				String readAttemptsTxt = intent.getStringExtra("UPDATE TRIED PROGRESS");
				if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive OBDII_TRIED_PROGRESS: " + readAttemptsTxt);}
				// If the text does not parse, readAttempts keeps its previous value, and that
				// value goes to the bar. For example, "7" sets progress 7, while "x" after "7"
				// leaves it at 7.
				try {
					activity.readAttempts = Integer.parseInt(readAttemptsTxt);
				} catch (NumberFormatException nfe) {
					System.out.println("Could not parse " + nfe);
				}
				activity.triesProgress.setProgress(activity.readAttempts);
			}
			/*****************************************************************************//*
			 * BT-LIST CLEAR
			 *//*****************************************************************************/
			else if("com.symeria.SoundRacer.bt.clear".equals(action)) {
				if (activity.debugEnabled) {Log.d(activity.logTag, "OBD2Racer onReceive OBDII_BT_ACTION_CLEARLIST: " + action);}
				// Clearing empties the static list, and later found broadcasts fill it again from
				// empty.
				EngineSoundActivity.bluetoothDevices.clear();
				activity.btIcon.setImageResource(R.drawable.bt_y);
			}
		}
	}

}
