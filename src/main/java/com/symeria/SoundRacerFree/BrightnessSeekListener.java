/*
 * Turns a seek bar's progress into the activity window's screen brightness and shows the value in
 * a text view. Each progress change rescales, clamps, displays and applies the value; the touch
 * start and stop callbacks do nothing.
 */
package com.symeria.SoundRacerFree;

import android.util.Log;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {

    final BrightnessActivity activity;
    private final TextView backLightValueView;

    BrightnessSeekListener(BrightnessActivity activity, TextView valueView) {
        this.activity = activity;
        this.backLightValueView = valueView;
    }


    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Progress is read as a percentage: 75 gives 0.75, while 5 gives 0.05 and is raised to the
        // 0.1 floor.
        float backLightValue = progress / 100f;

        if (backLightValue < 0.1f) {
            backLightValue = 0.1f;
        }

        backLightValueView.setText(String.valueOf(backLightValue));
        // The new brightness takes effect only when the changed attributes are set back on the
        // window.
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = backLightValue;
        activity.getWindow().setAttributes(layoutParams);

        Log.d(activity.logTag, "ScreenBrightness2 onCreate BackLightValue: " + backLightValue);

    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
