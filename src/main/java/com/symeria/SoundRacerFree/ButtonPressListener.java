package com.symeria.SoundRacerFree;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

class ButtonPressListener implements View.OnTouchListener {
	final EngineSoundActivity2 owner;

	ButtonPressListener(EngineSoundActivity2 owner) {
		this.owner = owner;
	}

	/*
	 * Function Name: onTouch
	 * Description: callback when the user presses the accelerator button. this 
	 * triggers gear changes, but we make sure not to start the timer if it's 
	 * already been started
	 */
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The braking flag marks the refresh loop as started, so it is scheduled only on the
			// first press. removeCallbacks first leaves at most one pending run.
			if (!owner.braking) {
				owner.braking = true;
				owner.handler.removeCallbacks(owner.refreshTask);
				owner.handler.postDelayed(owner.refreshTask, 50);
			}
			owner.accelerating = true;
			Drawable btnImg = view.getBackground();
			// The opaque ARGB colour is multiplied over the background to show the pressed state.
			btnImg.setColorFilter(0xFFFFBE00,
					PorterDuff.Mode.MULTIPLY);
			view.setBackgroundDrawable(btnImg);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			owner.accelerating = false;
			btnImg = view.getBackground();
			btnImg.clearColorFilter();
			view.setBackgroundDrawable(btnImg);
			break;
		case MotionEvent.ACTION_MOVE:
			// not currently used
			break;
		default:
			break;
		}
		// Consuming ACTION_DOWN is what makes ACTION_UP or ACTION_CANCEL arrive here, which is
		// needed to clear accelerating.
		return true;
	}
}
