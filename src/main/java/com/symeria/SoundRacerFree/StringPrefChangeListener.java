package com.symeria.SoundRacerFree;

import android.preference.Preference;

/* Function Name: onPreferenceChange
	Description: callback when the protocol preference is changed
 */
	class StringPrefChangeListener implements Preference.OnPreferenceChangeListener {

		final ProtocolPrefsActivity owner;
		
		StringPrefChangeListener(ProtocolPrefsActivity owner) {
			this.owner = owner;
			
		}
		
		/**
		 * The second argument carries the new value. Non-String values are not saved, but
		 * returning true still accepts the change.
		 */
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			if (newValue instanceof String) {
				owner.protocol = (String) newValue;
				owner.saveProtocol();
				
			}
			return true;
		}

	}
