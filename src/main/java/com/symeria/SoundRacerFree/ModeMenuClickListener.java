/*
 * Click handler that reopens the mode activity's options menu, logging first when debugging is
 * enabled.
 */
package com.symeria.SoundRacerFree;

import android.util.Log;
import android.view.View;

class ModeMenuClickListener implements View.OnClickListener {

    final ModeActivity activity;

    ModeMenuClickListener(ModeActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.debugEnabled) {
            Log.d(activity.logTag, "ModeActivity onCreate openOptionsMenu");
        }
        // Closing before opening makes each click show the menu fresh, even if it was already
        // open.
        activity.closeOptionsMenu();
        activity.openOptionsMenu();

    }
}
