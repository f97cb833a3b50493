/*
 * Click handler that opens ModeActivity on top of the engine selection screen, leaving the current
 * activity in place beneath it.
 */
package com.symeria.SoundRacerFree;

import android.content.Intent;
import android.view.View;

class OpenModeClickListener implements View.OnClickListener {

    final EngineSelectActivity activity;


    OpenModeClickListener(EngineSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

        Intent modeIntent = new Intent(activity, ModeActivity.class);
        activity.startActivity(modeIntent);

    }
}
