/*
 * Preference listener that copies a new string value into the activity's protocol and saves it
 * with saveProtocol.
 */
package com.symeria.SoundRacerFree;

import android.preference.Preference;

class SoundPrefChangeListener implements Preference.OnPreferenceChangeListener {

    final ObdPreferencesActivity activity;

    SoundPrefChangeListener(ObdPreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            activity.protocol = (String) newValue;
            activity.saveProtocol();
        }
        // Values that are not strings are skipped, but the change is still accepted.
        return true;
    }
}
