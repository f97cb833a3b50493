/*
 * Presents the app's settings screen, built from the R.xml.t preference resource and backed by a
 * shared preferences file named after the package. onCreate opens that file, reads the welcome
 * checkbox, registers this activity as a change listener, inflates the preferences and wires three
 * link entries to their own click listeners.
 */
package com.symeria.SoundRacerFree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	String logTag = "TestLogging " + getClass().getSimpleName() + ", ";
		public String packageName;
		public String prefsFileName;
		int prefsMode = Context.MODE_MULTI_PROCESS;
		Boolean welcomeChecked;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
    	super.onCreate(savedInstanceState);
    	Log.d(logTag, "PrefsActivity onCreate");

   		//Prefs & shared preferences
   		  packageName = getApplicationContext().getPackageName();
   		  // For a package p the file name is p_SRPREFERENCES.
   		  prefsFileName = packageName + "_SRPREFERENCES";
		  Log.d(logTag, "ModeActivity onCreate PREF_FILE_NAME: " + prefsFileName);
		  SharedPreferences prefs = getSharedPreferences(prefsFileName, prefsMode);
		  // Falls back to true when the key has never been stored.
		  welcomeChecked = prefs.getBoolean("checkboxWelcome", true);
		  prefs.registerOnSharedPreferenceChangeListener(this);
   		  
    	addPreferencesFromResource(R.xml.t);
    	Log.d(logTag, "PrefsActivity onCreate addPreferencesFromResource");
    	
        // The keys looked up here must exist in R.xml.t, because findPreference returns null for
        // an unknown key.
        Preference projectPrefs = findPreference("infoLinkPref");
    	projectPrefs.setOnPreferenceClickListener(new ProjectPageClickListener(this));
    
        Preference supportPrefs = findPreference("siteLinkPref");
        supportPrefs.setOnPreferenceClickListener(new SupportPageClickListener(this));
        
        Preference appsPrefs = findPreference("symeriaLinkPref");
        appsPrefs.setOnPreferenceClickListener(new AppsLinkClickListener(this));
    
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	}


}
