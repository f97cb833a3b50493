/*
 * Click handler that reopens the main activity's options menu, logging first when debugging is
 * enabled.
 */
package com.symeria.SoundRacerFree;

import android.util.Log;
import android.view.View;

class MainMenuClickListener implements View.OnClickListener {

    final MainActivity2 activity;

    MainMenuClickListener(MainActivity2 activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        if (activity.debugEnabled) {
            Log.d(activity.logTag, "MainActivity onCreate openOptionsMenu");
        }
        // Closing before opening makes each click show the menu fresh, even if it was already
        // open.
        activity.closeOptionsMenu();
        activity.openOptionsMenu();

    }
}
