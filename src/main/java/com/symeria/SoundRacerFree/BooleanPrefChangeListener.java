package com.symeria.SoundRacerFree;

import android.preference.Preference;

class BooleanPrefChangeListener implements Preference.OnPreferenceChangeListener {

		final WelcomePrefsActivity owner;
		

		BooleanPrefChangeListener(WelcomePrefsActivity owner) {
			this.owner = owner;
			
			
		}
		
		/**
		 * The second argument carries the new value. Non-Boolean values are not saved, but the
		 * change is still accepted.
		 */
		public boolean onPreferenceChange(Preference pref, Object oldVal) {
			if (oldVal instanceof Boolean) {
				Boolean newVal = (Boolean) oldVal;
				owner.welcomeChecked = newVal;
				owner.saveWelcomeScreen();
				
			}
			return true;
		}

	}
