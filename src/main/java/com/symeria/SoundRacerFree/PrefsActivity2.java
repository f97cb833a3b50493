/*
 * Builds the main settings screen from R.xml.p and wires click listeners to the help, credentials,
 * info and disclaimer entries, each listener receiving this activity. It opens the same
 * "_SRPREFERENCES" file as the main screen, reads "checkboxWelcome" and registers itself for
 * changes, but its change callback does nothing.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

@SuppressWarnings("deprecation")
public class PrefsActivity2 extends PreferenceActivity implements OnSharedPreferenceChangeListener{
	
	public String packageName;
	public String prefsFileName;
	String versionName;
	String versionSuffix;
	
	Boolean welcomeChecked;
	String logTag = "TestLogging " + this.getClass().getSimpleName() + ", " ; 
	Boolean debugEnabled = false; 
	
	/**
	 * Same multi-process mode as the other activities, so reads see values written by another
	 * process.
	 */
	int prefsMode = Context.MODE_MULTI_PROCESS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    if (debugEnabled) {
    	      Log.d(logTag, "PrefsActivity onCreate");
        }
	   
	    packageName = getApplicationContext().getPackageName();
	    prefsFileName = packageName + "_SRPREFERENCES";
	    
	    if (debugEnabled) {
    	      Log.d(logTag, "ModeActivity onCreate PREF_FILE_NAME: " + prefsFileName);
        }

        SharedPreferences appPrefs = getSharedPreferences(prefsFileName, prefsMode);

        // Defaults to true when the key has never been stored.
        welcomeChecked = appPrefs.getBoolean("checkboxWelcome",true);
        appPrefs.registerOnSharedPreferenceChangeListener(this);

	    // Must run before the findPreference calls below, which return entries defined in this
	    // XML.
	    addPreferencesFromResource(R.xml.p);
	    if (debugEnabled) {
	      Log.d(logTag, "PrefsActivity onCreate addPreferencesFromResource");
	    }
	    
	    //preference custom click listener 
	    android.preference.Preference myHelpPref = findPreference("helpPref");
	    // Each lookup assumes the key exists in R.xml.p; a missing key would make the setter call
	    // fail on null.
	    myHelpPref.setOnPreferenceClickListener(new HelpClickListener(this));
			

	   //preference custom click listener 
	    android.preference.Preference myCredentialsPref = findPreference("credentialsPref");
	    myCredentialsPref.setOnPreferenceClickListener(new CredentialsClickListener(this));

	    android.preference.Preference myInfoPref = findPreference("infoPref");
	    myInfoPref.setOnPreferenceClickListener(new InfoClickListener(this));
		
	    //disclaimer
	    android.preference.Preference myDisclaimerPref = findPreference("disclaimerPref");
	    myDisclaimerPref.setOnPreferenceClickListener(new DisclaimerClickListener(this));
	        	    
	}
	
		//update preferences
		public void onSharedPreferenceChanged(SharedPreferences appSettings,
                String key) {
      }
	
}
