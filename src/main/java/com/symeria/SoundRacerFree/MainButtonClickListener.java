/*
 * Click handler that forwards every click on its view to the main activity's shareApp.
 */
package com.symeria.SoundRacerFree;

import android.view.View;

class MainButtonClickListener implements View.OnClickListener {

    final MainActivity2 activity;


    MainButtonClickListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.shareApp();
    }
}
