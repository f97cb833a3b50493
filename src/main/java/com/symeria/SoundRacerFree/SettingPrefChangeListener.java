/*
 * Preference listener that copies a new string value into the activity's protocolFactor and saves
 * it with saveProtocolFactor.
 */
package com.symeria.SoundRacerFree;

import android.preference.Preference;

class SettingPrefChangeListener implements Preference.OnPreferenceChangeListener {

    final ObdPreferencesActivity activity;

    SettingPrefChangeListener(ObdPreferencesActivity activity) {
        this.activity = activity;
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (newValue instanceof String) {
            activity.protocolFactor = (String) newValue;
            activity.saveProtocolFactor();
        }
        // Values that are not strings are skipped, but the change is still accepted.
        return true;
    }
}
