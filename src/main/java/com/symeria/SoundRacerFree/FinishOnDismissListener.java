/*
 * Dialog button handler that finishes the owning activity whatever button is pressed; it does not
 * dismiss the dialog itself.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class FinishOnDismissListener implements DialogInterface.OnClickListener {

    final EngineSelectActivity activity;

    FinishOnDismissListener(EngineSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
