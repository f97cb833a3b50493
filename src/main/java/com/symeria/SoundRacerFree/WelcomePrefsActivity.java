/*
 * Shows the welcome option screen from R.xml.l and reads "checkboxWelcome", defaulting to true,
 * into welcomeChecked. A BooleanPrefChangeListener holding this activity is attached to that
 * checkbox, and saveWelcomeScreen writes the field back to the shared "_SRPREFERENCES" file.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

public class WelcomePrefsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	
	public String packageName;
	public String prefsFileName;
	
    String logTag = "TestLogging " + this.getClass().getSimpleName() + ", " ; 
	Boolean welcomeChecked;
	
	int prefsMode = Context.MODE_MULTI_PROCESS;
	
	/**
	 * Must be called only after onCreate has set welcomeChecked; putBoolean unboxes it, so a null
	 * value would throw.
	 */
	public void saveWelcomeScreen() {

		//values are new or default
		SharedPreferences appSettings = getSharedPreferences(prefsFileName, prefsMode);
		SharedPreferences.Editor appSettingsEditor = appSettings.edit();
	
		appSettingsEditor.putBoolean("checkboxWelcome", welcomeChecked);

		// Commit the edits!
		appSettingsEditor.commit();

	}
	
    protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);

		  addPreferencesFromResource(R.xml.l);
		  
	      packageName = getApplicationContext().getPackageName();
		  prefsFileName = packageName + "_SRPREFERENCES";

		  
	      SharedPreferences appPrefs = getSharedPreferences(prefsFileName,prefsMode);
  		  appPrefs.registerOnSharedPreferenceChangeListener(this);

  		  // getBoolean returns a primitive, so the field is never null after this line.
  		  welcomeChecked= appPrefs.getBoolean("checkboxWelcome",true);

          // The "checkboxWelcome" entry in R.xml.l must be a CheckBoxPreference for this cast to
          // succeed.
          CheckBoxPreference myCheckBoxPref = (CheckBoxPreference)
          getPreferenceManager().findPreference("checkboxWelcome");
          myCheckBoxPref.setOnPreferenceChangeListener(new BooleanPrefChangeListener(this));
		  
		 }
	
	//update preferences
	public void onSharedPreferenceChanged(SharedPreferences appSettings,
            String key) {
  }
	 
	}
