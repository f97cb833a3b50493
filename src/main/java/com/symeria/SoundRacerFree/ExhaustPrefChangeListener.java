/*
 * Preference listener that copies a new string value into the activity's motorcycleRpmFactor and
 * saves it with saveMotorcycleRpmFactor.
 */
package com.symeria.SoundRacerFree;

import android.preference.Preference;

class ExhaustPrefChangeListener implements Preference.OnPreferenceChangeListener {

    final ObdPreferencesActivity activity;

    ExhaustPrefChangeListener(ObdPreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            activity.motorcycleRpmFactor = (String) newValue;
            activity.saveMotorcycleRpmFactor();
        }
        // Values that are not strings are skipped, but the change is still accepted.
        return true;
    }
}
