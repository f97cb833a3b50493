/*
 * Preference listener that copies a new string value into the activity's engineRpmFactor and saves
 * it with saveEngineRpmFactor.
 */
package com.symeria.SoundRacerFree;

import android.preference.Preference;

class ThemePrefChangeListener implements Preference.OnPreferenceChangeListener {

    final ObdPreferencesActivity activity;

    ThemePrefChangeListener(ObdPreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            activity.engineRpmFactor = (String) newValue;
            activity.saveEngineRpmFactor();
        }
        // Values that are not strings are skipped, but the change is still accepted.
        return true;
    }
}
