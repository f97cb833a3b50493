/*
 * Click handler that forwards every click on its view to the mode activity's shareApp.
 */
package com.symeria.SoundRacerFree;

import android.view.View;

class ModeButtonClickListener implements View.OnClickListener {


    final ModeActivity activity;

    ModeButtonClickListener(ModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.shareApp();
    }
}
