package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Screen brightness for this window: the slider and its value label, wired to
 * BrightnessSeekListener.
 */
public class BrightnessActivity extends Activity {
	String logTag = "TestLogging " + getClass().getSimpleName() + ", ";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brightness);
		TextView valueView = (TextView) findViewById(R.id.txtBrightness);
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarBrightness);
		seekBar.setOnSeekBarChangeListener(new BrightnessSeekListener(this, valueView));
	}
}
