/*
 * Dialog button handler that closes the dialog whatever button was pressed, and leaves the
 * activity running.
 */
package com.symeria.SoundRacerFree;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {

    final MainActivity2 activity;

    DialogDismissListener(MainActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
