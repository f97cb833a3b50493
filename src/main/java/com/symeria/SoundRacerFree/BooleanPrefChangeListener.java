/*
 * Copies a new Boolean preference value into the welcome activity's welcomeChecked field and has
 * that activity save it; values of any other type are ignored.
 */
package com.symeria.SoundRacerFree;

import android.preference.Preference;

class BooleanPrefChangeListener implements Preference.OnPreferenceChangeListener {

		final WelcomePrefsActivity owner;
		

		BooleanPrefChangeListener(WelcomePrefsActivity owner) {
			this.owner = owner;
			
			
		}
		
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			if (newValue instanceof Boolean) {
				owner.welcomeChecked = (Boolean) newValue;
				owner.saveWelcomeScreen();
				
			}
			return true;
		}

	}
