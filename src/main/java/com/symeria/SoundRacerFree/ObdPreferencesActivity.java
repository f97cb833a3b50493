/*
 * Shows the OBD settings screen: on creation it loads a preference layout, reads four list values
 * from a named preferences file, attaches a change listener to each list, and fills four read-only
 * summaries with the stored adapter name, adapter version, protocol and RPM read rate. Fields hold
 * the current list values, and each save method writes whatever its field holds at that moment
 * back to the same file and commits.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class ObdPreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	String logTag = "TestLogging " + this.getClass().getSimpleName() + ", ";
	public String packageName;
	public String prefsName;
	/**
	 * With debugEnabled false the Log.d calls below are skipped.
	 */
	Boolean debugEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set preferences activity gui
		addPreferencesFromResource(R.xml.o);

		packageName = this.getApplicationContext().getPackageName();
		// Every read and write in this class uses this file name, for example
		// "com.symeria.SoundRacerFree_SRPREFERENCES". It must be set before any of the getters
		// below run.
		prefsName = packageName + "_" + "SRPREFERENCES";

		// This activity is registered as a change listener on the file, so
		// onSharedPreferenceChanged runs after changes made through it.
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Spinning list
		protocol = prefs.getString("protocol", "0");

		// findPreference returns null when the layout has no entry with this key, and the cast
		// fails if the entry is not a ListPreference; either stops onCreate with an exception.
		Preference protocolList = (ListPreference) getPreferenceManager().findPreference(
				"protocol");

		protocolList.setOnPreferenceChangeListener(new SoundPrefChangeListener(this));

		// Get the list preferences

		engineRpmFactor = prefs.getString("engineRPMFactor2", "1.5");

		// Same precondition as the protocol list: the layout must hold a ListPreference keyed
		// engineRPMFactor2.
		Preference engineFactorList = (ListPreference) getPreferenceManager()
				.findPreference("engineRPMFactor2");

		engineFactorList.setOnPreferenceChangeListener(new ThemePrefChangeListener(this));

		// Get motorcycle rpm factor

		motorcycleRpmFactor = prefs.getString("motorcycleRPMFactor2", "1.0");

		Preference motorcycleFactorList = (ListPreference) getPreferenceManager()
				.findPreference("motorcycleRPMFactor2");

		motorcycleFactorList.setOnPreferenceChangeListener(new ExhaustPrefChangeListener(this));
		
		//Get the protocol factor
		
		protocolFactor = prefs.getString("protocolFactor", "10");
		
				
		Preference protocolFactorList = (ListPreference) getPreferenceManager().findPreference("protocolFactor");
		
		protocolFactorList.setOnPreferenceChangeListener(new SettingPrefChangeListener(this));
				
		final Preference namePref = getPreferenceManager()
				.findPreference("namePref");

		// getLastRemoteDevice returns null when nothing is stored, and string concatenation then
		// shows the text null.
		namePref.setSummary("OBD-II adapter name: " + getLastRemoteDevice());

		final Preference versionPref = getPreferenceManager()
				.findPreference("versionPref");

		versionPref.setSummary("OBD-II adapter version: " + getElmVersion());

		final Preference protocolPref = getPreferenceManager()
				.findPreference("protocolPref");
		// Stored codes 1 to 9 and A to C map to protocol names; anything else, including the
		// default text and code 0, shows "Not retrieved yet". Example: a stored "6" gives "ISO
		// 15765–4 (CAN 11/500)".
		String obdProtocol = getLastObdProtocol();
		if (obdProtocol == null)
			obdProtocol = "Not retrieved yet";
		else if ("6".equals(obdProtocol))
			obdProtocol = "ISO 15765\u20134 (CAN 11/500)";
		else if ("7".equals(obdProtocol))
			obdProtocol = "ISO 15765\u20134 (CAN 29/500)";
		else if ("8".equals(obdProtocol))
			obdProtocol = "ISO 15765\u20134 (CAN 11/250)";
		else if ("9".equals(obdProtocol))
			obdProtocol = "ISO 15765\u20134 (CAN 29/250)";
		else if ("A".equals(obdProtocol))
			obdProtocol = "SAE J1939 (CAN 29/250)";
		else if ("B".equals(obdProtocol))
			obdProtocol = "User1 (CAN 11/125)";
		else if ("C".equals(obdProtocol))
			obdProtocol = "User2 (CAN 11/50)";
		else if ("1".equals(obdProtocol))
			obdProtocol = "SAE J1850 PWM";
		else if ("2".equals(obdProtocol))
			obdProtocol = "SAE J1850 VPW";
		else if ("5".equals(obdProtocol))
			obdProtocol = "ISO 14230\u20134 (KWP FAST)";
		else if ("4".equals(obdProtocol))
			obdProtocol = "ISO 14230\u20134 (KWP 5BAUD)";
		else if ("3".equals(obdProtocol))
			obdProtocol = "ISO 9141\u20132";
		else
			obdProtocol = "Not retrieved yet";
		protocolPref.setSummary("OBD-II protocol: " + obdProtocol);

		final Preference ratePref = getPreferenceManager()
				.findPreference("ratePref");

		// The rate is shown exactly as stored, as a string.
		ratePref.setSummary("Latest averaged RPM read rate: "
				+ getLastRpmReadRate());

	}

	// shared preferences
	String protocol;
	String engineRpmFactor;
	String motorcycleRpmFactor;
	String protocolFactor;
	/**
	 * Initialized at construction, so it is already set when onCreate runs even though it is
	 * declared below it.
	 */
	int prefsMode = Context.MODE_MULTI_PROCESS;

	/**
	 * Reads the stored adapter name with no default, so it returns null until one is written under
	 * LAST_REMOTE_DEVICE_NAME.
	 */
	private String getLastRemoteDevice() {
		if (debugEnabled)
			Log.d(logTag, "OBDService getLastUsedRemoteBTDevice");
		// Each getter fetches the file again; with MODE_MULTI_PROCESS this call may reload it, so
		// values written from another process can appear.
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		String lastRemoteDevice = prefs.getString(
				"LAST_REMOTE_DEVICE_NAME", null);
		if (debugEnabled)
			Log.d(logTag, "OBDService getDevicePrefs lastRemoteDevice: "
					+ lastRemoteDevice);

		return lastRemoteDevice;
	}

	/**
	 * Returns "Not retrieved yet" until ELM_VERSION is stored.
	 */
	private String getElmVersion() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		String elmVersion = prefs.getString(
				"ELM_VERSION", "Not retrieved yet");
		if (debugEnabled)
			Log.d(logTag, "OBDService getElmVersion elmVersion: " + elmVersion);
		return elmVersion;
	}

	/**
	 * The default text has no match in onCreate's code table, so it also displays as "Not
	 * retrieved yet".
	 */
	private String getLastObdProtocol() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		String lastProtocol = prefs.getString(
				"LAST_OBD_PROTOCOL",
				"Not retrieved yet");
		if (debugEnabled)
			Log.d(logTag, "OBDService getLastUsedObdProtocol lastProtocol: "
					+ lastProtocol);
		return lastProtocol;
	}

	private String getLastRpmReadRate() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		String lastReadRate = prefs.getString(
				"LAST_RPM_READ_RATE",
				"Not retrieved yet");
		if (debugEnabled)
			Log.d(logTag, "OBDService getLastRpmReadRate lastReadRate: "
					+ lastReadRate);
		return lastReadRate;
	}

	/**
	 * Writes the current protocol field under "protocol"; commit blocks until the write finishes
	 * and its result is ignored.
	 */
	public void saveProtocol() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("protocol", protocol);
		prefsEditor.commit();
	}

	public void saveEngineRpmFactor() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("engineRPMFactor", engineRpmFactor);
		prefsEditor.commit();
	}

	public void saveMotorcycleRpmFactor() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("motorcycleRPMFactor", motorcycleRpmFactor);
		prefsEditor.commit();
	}
	
	public void saveProtocolFactor() {
		SharedPreferences prefs = getSharedPreferences(prefsName, prefsMode);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("PROTOCOL_FACTOR", protocolFactor);		
		prefsEditor.commit();
		if (debugEnabled)
			Log.d(logTag, "OBDActivity setSelectedprotocol selectedProtocolValueInList: "
					+ protocol);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String value) {
	}

}
