/*
 * Touch handler for a hold-to-accelerate button. Pressing sets accelerating and tints the button,
 * and releasing or cancelling clears both. On a press it also sets shifting and posts
 * autoShiftRunnable on the activity's handler with a 50 ms delay, but only if shifting was not
 * already set; nothing here clears shifting.
 */
package com.symeria.SoundRacerFree;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class TouchHoldListener implements View.OnTouchListener {

    final EngineSoundActivity3 activity;

    TouchHoldListener(EngineSoundActivity3 activity) {
        this.activity = activity;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
          switch(event.getAction()) {
          case MotionEvent.ACTION_DOWN: 
          {
              
              if ((!activity.shifting)) {

                  activity.shifting = true;
                  // Removing any pending copy first keeps at most one autoShiftRunnable queued
                  // from this handler.
                  activity.handler.removeCallbacks(activity.autoShiftRunnable);//Remove prev callbacks if present
                  activity.handler.postDelayed(activity.autoShiftRunnable, 50);
                  }
              
              activity.accelerating = true;
            
              //highlight button
                  Drawable d = v.getBackground();
                  // The colour filter is applied to the view's current background and stays until
                  // clearColorFilter runs on release.
                  d.setColorFilter(0xFFFFBE00, PorterDuff.Mode.MULTIPLY);

                 v.setBackgroundDrawable(d);

             break;
          }
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_UP: 
          {

        	  activity.accelerating = false;
              
        	  //remove highlight from button
        	  Drawable d = v.getBackground();
                  d.clearColorFilter();
                  v.setBackgroundDrawable(d);
             break;
          }
          }
          // Returning true consumes every event, so the view keeps receiving the later events of
          // the gesture, including the release that clears accelerating.
          return true;
    }

}
