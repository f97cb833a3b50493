/*
 * Shows the protocol choice screen from R.xml.lp and reads the stored "protocol" value, defaulting
 * to "0", into the protocol field. A StringPrefChangeListener holding this activity is attached to
 * the "protocol" list, and saveProtocol writes the field back to the shared "_SRPREFERENCES" file.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class ProtocolPrefsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	
	public String packageName;
	public String prefsFileName;
	
    String logTag = "TestLogging " + this.getClass().getSimpleName() + ", " ; 
	String protocol;
	
	int prefsMode = Context.MODE_MULTI_PROCESS;
	
	/**
	 * Writes whatever protocol currently holds; commit writes synchronously and its success result
	 * is ignored.
	 */
	public void saveProtocol() {

		//values are new or default
		SharedPreferences appSettings = getSharedPreferences(prefsFileName, prefsMode);
		SharedPreferences.Editor appSettingsEditor = appSettings.edit();
	
		appSettingsEditor.putString("protocol", protocol);

		// Commit the edits!
		appSettingsEditor.commit();

	}
	
    protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);

		  // Has to come before the findPreference lookup below, which searches the entries this
		  // XML adds.
		  addPreferencesFromResource(R.xml.lp);
		  
	      packageName = getApplicationContext().getPackageName();
		  prefsFileName = packageName + "_SRPREFERENCES";

		  
	      SharedPreferences appPrefs = getSharedPreferences(prefsFileName,prefsMode);
  		  appPrefs.registerOnSharedPreferenceChangeListener(this);

  		  protocol = appPrefs.getString("protocol","0");

          // The "protocol" entry must be a ListPreference, otherwise the cast fails.
          ListPreference myListPref = (ListPreference)getPreferenceManager().findPreference("protocol");
          myListPref.setOnPreferenceChangeListener(new StringPrefChangeListener(this));
		  
		 }
	
	//update preferences
	public void onSharedPreferenceChanged(SharedPreferences appSettings,
            String key) {
  }
	 
	}
