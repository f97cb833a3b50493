/*
 * Simulates an engine screen: it reads the chosen engine and mode from shared preferences, loads
 * three SoundPool samples, and runs a gear state machine whose RPM targets go to
 * EngineSoundService through startService intents. The actual RPM comes back as a string extra in
 * rpmReceiver's broadcasts. onRpmReceived stores it in currentRpm, prints it and lights the seven
 * rev indicators, and the next updateGearState call derives its new target from that value. A
 * one-second autoShifter loop on the main-thread Handler keeps calling updateGearState with
 * accelerating set while the engine is enabled. Any preference change reloads engine and mode,
 * clears enabled and resets the display.
 */
package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;

public class EngineSoundActivity3 extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Holds the three engine samples; it is created in onCreate and released in onDestroy, so
   * playEngineSound only works between those two callbacks.
   */
  private SoundPool mSoundPool;
	/**
	 * Maps the fixed keys soundIdA, soundIdB and soundIdC (5, 6, 7) to the sample ids returned by
	 * SoundPool.load; playEngineSound looks one up on each play.
	 */
	private HashMap<Integer, Integer> mSoundPoolMap;
  	/**
  	 * Carries no extras and is used only to stop the service in onPause and onDestroy; starting
  	 * goes through fresh intents built in startEngineService.
  	 */
  	Intent serviceIntent;
	/**
	 * Created in onCreate on the main thread, so every Runnable posted to it, autoShifter
	 * included, runs on the UI thread and may touch views.
	 */
	Handler handler;

	TextView modeText;
	TextView txtCounter;
	TextView txtGear;
	TextView txtEngine;
	ImageView engineLogo;
	ToggleButton btnEnable;
	
	String engine;
	String mode;
	
	ImageView indicator1000;
	ImageView indicator2000;
	ImageView indicator3000;
	ImageView indicator4000;
	ImageView indicator5000;
	ImageView indicator6000;
	ImageView indicator7000;
	
	String logTag = "TestLogging " + this.getClass().getSimpleName() + ", " ; 
	/**
	 * autoShifter checks this on every tick and skips the gear step while it is false;
	 * onSharedPreferenceChanged forces it back to false.
	 */
	Boolean enabled = false;
	/**
	 * The RPM the state machine last asked for, sent as the "RPM" extra by startEngineService.
	 */
	Integer targetRpm = 0;
	String label = "";
	/**
	 * The last RPM reported back, or 900 set by the idle state; each new target in updateGearState
	 * is derived from it.
	 */
	Integer currentRpm = 0;
	Integer rpmStep = 30;
	Integer speedLimit = 100;
	/**
	 * Sent as the "loopSleep" extra with each request; updateGearState sets it before every
	 * startEngineService call.
	 */
	Integer loopSleep = 1;
	Boolean started = false;
	
	Integer  rpmOffset = 0;
	Integer lastRpm = 0;
	String lastDisplay = "";
	Integer previousRpm = 0;
	/**
	 * updateGearState uses this flag to choose between a state's rising and falling branch.
	 */
	boolean accelerating = false;
	boolean shifting = false;
	/**
	 * The tens digit is the gear shown (1 to 6) and the units digit the phase: 1 rising, 2
	 * falling, 3 and 4 moving to the next or previous gear; 0 is the idle entry state.
	 */
	int gearState = 0;
	int gear = 0;
	
	Integer volume = 100;
	/**
	 * These are keys into mSoundPoolMap, not SoundPool ids; each playStream field keeps the stream
	 * id returned by the last play of that sample.
	 */
	int soundIdA = 5;
	int playStreamA = 0;
	int soundIdB = 6;
	int playStreamB = 0;
	int soundIdC = 7;
	int playStreamC = 0;
	float engineVolume = 0;
	/**
	 * Passed to every play call; 1.0 plays a sample at normal speed.
	 */
	float rate = 1.0f;

	boolean startPressed = false;
	float rateFactor = 1.3f;

	public String prefsFileName;
	public String packageName;
	/**
	 * MODE_MULTI_PROCESS makes each getSharedPreferences call re-check the file, so values written
	 * by another process show up on the next load.
	 */
	int prefsMode = Context.MODE_MULTI_PROCESS;
	
	// Receiver to listen to RPM broadcasts sent by the sound service
	BroadcastReceiver rpmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The whole intent is passed on; onRpmReceived reads its "sRPM" extra.
			onRpmReceived(intent);
		}
	};
	
	/*
	 * Repeating task that drives the gear state while the hold button is pressed
	 */

	// The hold button's repeating gear task (TouchHoldListener posts it)
	Runnable autoShiftRunnable = new TabbedPeriodicRefreshTask(this);

	/**
	 * Each run posts itself again whether or not enabled is set, so the chain ends only through
	 * handler.removeCallbacks.
	 */
	Runnable autoShifter = new Runnable()		
	{
	public void run()
	{
		// Only handle events while enabled
		if (enabled)
		{
			// Every tick re-asserts acceleration, so a release that cleared accelerating is undone
			// one second later while enabled stays true.
			accelerating = true;
			updateGearState();
		}
		
		// Reschedule this task again in a second
		handler.postDelayed(autoShifter, 1000);	
	}
	};
	
	class EngineButtonListener implements OnClickListener {
	    public void onClick(View v) {
	    	// playEngineSound sleeps on the calling thread, so this click blocks the UI for half a
	    	// second or a second.
	    	playEngineSound(1.0f);
	    }
	}
	
	// //////// class definitions ///////////////////////////////
	
	/*
	 * Listener to handle user actions
	 */
	
	class TabbedEngineToggleListener implements OnClickListener
	{
		public void onClick(View v)
		{
			// Remember the toggle state
			enabled = ((ToggleButton) v).isChecked();
			
			// Enable or disable ?
			if (enabled) {
				// Runs one state step at once; handler.post below only queues autoShifter, which
				// the main loop runs after this click handler returns.
				updateGearState();
				
				// start auto shifting
				handler.post(autoShifter);
				
				// Runs before that first tick, so the sleep inside playEngineSound delays the tick
				// by 0.5 or 1 second.
				playEngineSound(1.0f);
			}
			else {
				// stop auto shifting
				handler.removeCallbacks(autoShifter);
				
				//RESET RPMs
				resetDisplay();
			}
		}
	}
	
	// Listener to handle button clicks
	
	class RevUpClickListener implements OnClickListener
	{
		public void onClick(View v)
		{
			accelerating = true;
			// Each click advances the state machine one step; in a rising state this asks for
			// currentRpm + 150.
			updateGearState();
		}
	}
	
	class RevDownClickListener implements OnClickListener
	{
		public void onClick(View v) {
			accelerating = false;
			// In a rising state a cleared flag only switches to the falling twin; the 200 RPM drop
			// comes on the following step.
			updateGearState();
		}
	}// RevDownClickListener
	
	class TouchHoldListener implements OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Removing first keeps one chain when the toggle's loop is already queued; release
				// drops it, and the toggle's loop goes on while the toggle is on.
				handler.removeCallbacks(autoShifter);
				handler.post(autoShifter);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				handler.removeCallbacks(autoShifter);
				if (enabled) handler.postDelayed(autoShifter, 1000);
				// While enabled, the tick posted above sets accelerating back to true a second
				// later, so this clear holds only until then.
				accelerating = false;
			}
			// Returning true consumes the touch, so the button gets no click from it and only the
			// down and up handling here applies.
			return true;
		}
	} // TouchHoldListener
	
	// //////////// Event handlers /////////////
	
	/*
	 * Receiver for broadcasts sent by EngineSoundService
	 */
	
	void onRpmReceived(Intent intent)
	{
		
		String sRPM = intent.getStringExtra("sRPM");
		// The extra is shown verbatim before parsing, so the counter displays even text that fails
		// to parse.
		txtCounter.setText(sRPM);
		
		try {
			// parseInt throws NumberFormatException for a missing or non-numeric extra; currentRpm
			// then keeps its last value and the indicators are redrawn from it.
			currentRpm = Integer.parseInt(sRPM);
		} catch (NumberFormatException nfe) {
			System.out.println("Could not parse " + nfe);
		}
		
		updateIndicators(currentRpm);
		previousRpm = currentRpm;			
	} // onRpmReceived
	
	/*
	 * Read the selected engine name from the preferences
	 */
	
	private String loadEngineName()
	{
		SharedPreferences prefs = this.getSharedPreferences(prefsFileName, prefsMode);
		
		// An absent key yields "Shelby V8 engine sound", which matches none of the engine names
		// compared elsewhere, so label, sample and indicators all take their fallback branch.
		engine = prefs.getString("engine", "Shelby V8 engine sound");
		
		if (engine == null)
		{
			engine = prefs.getString("engine", "Shelby V8 engine sound");
		}
		
		// The engine field is assigned here as well; onCreate stores the returned value into it
		// again.
		return engine;
	}
	
	/*
	 * Read the selected mode name from the preferences
	 */
	
	private String loadModeName()
	{
		SharedPreferences prefs = this.getSharedPreferences(prefsFileName, prefsMode);
		
		mode = prefs.getString("mode", "Manual");
		
		if (mode == null)
		{
			mode = prefs.getString("mode", "Manual");
		}
		
		// The mode field is assigned here as well as returned, with "Manual" when the key is
		// absent.
		return mode;
	}

	/*
	 * Playback one engine sound from resources
	 */
	
	
	  public void playEngineSound(float volume) { 		  
		  
		  // Names are compared with equals against fixed strings; sample A serves the Lamborghini,
		  // Lexus and Harley-Davidson entries, B the Ferrari, and C everything else.
		  if("Lamborghini V10 engine sound".equals(engine)) {
		  
			  // The float parameter volume shadows the Integer field of the same name; it drives
			  // both channels, with priority 1, loop 0 (play once) and the shared rate.
			  playStreamA = mSoundPool.play(mSoundPoolMap.get(soundIdA), volume,
			  			volume, 1, 0, rate);
			  try {
				// Thread.sleep blocks the caller, the UI thread when called from a click, for half
				// a second before the toast appears.
				Thread.sleep(500);
				Toast.makeText(getApplicationContext(), "Buy full version to get all drive modes",
						Toast.LENGTH_LONG).show();


			  } catch (InterruptedException e) {
					e.printStackTrace();
				}

		  		} 
		  	else if("Lexus V10J engine sound".equals(engine)) {
			  
			  playStreamA = mSoundPool.play(mSoundPoolMap.get(soundIdA), volume,
			  			volume, 1, 0, rate);
			  try {
				Thread.sleep(500);


			  } catch (InterruptedException e) {
					e.printStackTrace();
				}
			  
		  		} 
		  	else if("Ferrari V12 engine sound".equals(engine)) {
			  
			  playStreamB = mSoundPool.play(mSoundPoolMap.get(soundIdB), volume,
			  			volume, 1, 0, rate);
			  try {
				// The Ferrari sample waits a full second, with no toast.
				Thread.sleep(1000);


			  } catch (InterruptedException e) {
					e.printStackTrace();
				}
			  
		  		}
		  	else if("Harley-Davidson engine sound".equals(engine)) {
			  
			  playStreamA = mSoundPool.play(mSoundPoolMap.get(soundIdA), volume, 
			  			volume, 1, 0, rate);
			  try {
				  Thread.sleep(500);	
				  
			  	} catch (InterruptedException e) {
					e.printStackTrace();
				}
		  	}
		  	else {
			  
				  // The fallback covers the default Shelby entry and any unknown name, waiting a
				  // full second before the toast.
				  playStreamC = mSoundPool.play(mSoundPoolMap.get(soundIdC), volume,
				  			volume, 1, 0, rate);
				  try {
						Thread.sleep(1000);
						Toast.makeText(getApplicationContext(), "Buy full version to get all drive modes",
								Toast.LENGTH_LONG).show();


					  } catch (InterruptedException e) {
							e.printStackTrace();
						}
				  
			  } 
}	
	
	/*
	 * Update the display indicators
	 */
	
	public void updateIndicators(Integer rpm)
	{
		// The first pass clears every indicator above the given RPM; the second lights those at or
		// below it. Example with 3500: 7000, 6000 and 5000 are cleared, then 1000 to 4000 are lit,
		// all green for the fallback engine.
		if (rpm <= 6000)
			indicator7000.setImageResource(R.drawable.indicatorempty);
		
		if (rpm <= 5000)
			indicator6000.setImageResource(R.drawable.indicatorempty);
		
		if (rpm <= 4000)
			indicator5000.setImageResource(R.drawable.indicatorempty);
		
		if (rpm <= 3000)
			indicator4000.setImageResource(R.drawable.indicatorempty);
		
		if (rpm <= 2000)
			indicator3000.setImageResource(R.drawable.indicatorempty);
		
		if (rpm <= 1000)
			indicator2000.setImageResource(R.drawable.indicatorempty);
		
		// Only exactly 0 clears the first indicator; a negative value clears 2000 to 7000 but
		// leaves 1000 as it was, since lighting also needs rpm > 0.
		if (rpm == 0)
			indicator1000.setImageResource(R.drawable.indicatorempty);
		
		////////////
		
		if("Lamborghini V10 engine sound".equals(engine))
		{
			// Turn on the relevant indicators
			if (rpm > 0)
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 1000)
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 2000)
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 3000)
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 4000)
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			
			// The Lamborghini, Lexus and Ferrari scales are identical: green up to 5000, yellow
			// above 5000, red above 6000.
			if (rpm > 5000)
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			
			if (rpm > 6000)
				indicator7000.setImageResource(R.drawable.indicatorred);
		}
		else if("Lexus V10J engine sound".equals(engine))
		{
			// Turn on the relevant indicators
			if (rpm > 0)
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 1000)
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 2000)
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 3000)
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 4000)
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 5000)
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			
			if (rpm > 6000)
				indicator7000.setImageResource(R.drawable.indicatorred);
		}
		else if("Ferrari V12 engine sound".equals(engine)){
			// Turn on the relevant indicators
			if (rpm > 0)
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 1000)
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 2000)
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 3000)
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 4000)
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 5000)
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			
			if (rpm > 6000)
				indicator7000.setImageResource(R.drawable.indicatorred);
		}
		else if("Harley-Davidson engine sound".equals(engine)){
			// Turn on the relevant indicators
			if (rpm > 0)
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 1000)
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 2000)
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			
			// The Harley-Davidson scale turns yellow above 3000 and red from above 4000, earlier
			// than the car engines.
			if (rpm > 3000)
				indicator4000.setImageResource(R.drawable.indicatoryellow);
			
			if (rpm > 4000)
				indicator5000.setImageResource(R.drawable.indicatorred);
			
			if (rpm > 5000)
				indicator6000.setImageResource(R.drawable.indicatorred);
			
			if (rpm > 6000)
				indicator7000.setImageResource(R.drawable.indicatorred);
		}
		
		else
		{
			// Turn on the relevant indicators
			if (rpm > 0)
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 1000)
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 2000)
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			
			if (rpm > 3000)
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			
			// The fallback scale turns yellow above 4000 and red above 5000.
			if (rpm > 4000)
				indicator5000.setImageResource(R.drawable.indicatoryellow);
			
			if (rpm > 5000)
				indicator6000.setImageResource(R.drawable.indicatorred);
			
			if (rpm > 6000)
				indicator7000.setImageResource(R.drawable.indicatorred);
		}
	} // updateIndicators
	
	/*
	 * Refresh the label and icon showing the currently selected engine
	 */
	
	public void updateEngineLabel()
	{
		// Update label
		if("Lamborghini V10 engine sound".equals(engine)) {
			// The shown text differs from the stored preference name; the else branch gives the
			// Mustang label and v8 logo to the default Shelby entry and to unknown names.
			txtEngine.setText("Lamborghini engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v10_logo_113x150));
		} else if("Lexus V10J engine sound".equals(engine)) {
			txtEngine.setText("Lexus LFA engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v10j_logo_113x150));
		} else if("Ferrari V12 engine sound".equals(engine)) {
			txtEngine.setText("Ferrari engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v12_logo_113x150));
		} else if("Harley-Davidson engine sound".equals(engine)) {
			txtEngine.setText("Motorcycle engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v2_logo_113x150));
		} else {
			txtEngine.setText("Mustang engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v8_logo_113x150));
		}
	}
	
	/*
	 * Hand the target revolutions over to the service
	 */
	
	public void startEngineService()
	{
		// Start service
		Intent startIntent = new Intent(this, EngineSoundService.class);
		
		// Pass target RPM and loop sleep to the service
		startIntent.putExtra("RPM", Integer.toString(targetRpm));
		startIntent.putExtra("loopSleep", Integer.toString(loopSleep));
		// startService on a running service delivers this intent to it again rather than starting
		// a second instance, so each gear step updates the same service.
		startService(startIntent);
	} // startEngineService
	
	/*
	 * Shift transmission gear
	 */

	public void updateGearState() {
		// This is the same view as the txtGear field set in onCreate.
		TextView gearView = (TextView) findViewById(R.id.txtGear);
		Integer rpmGearStep = 150;
		// Rising steps add 150 per call; falling steps subtract 200 and stop once currentRpm is
		// below 900 + 200 = 1100.
		Integer rpmMinimalStep = 200;

		switch (gearState) {
		// This is the entry state. It sets idle at 900 RPM in gear 1 without contacting the
		// service. The first autoShifter tick then asks for 900 + 150 = 1050 with loopSleep
		// 10.
		case 0:
			targetRpm = 900;
			currentRpm = 900;
			gearState = 11;
			gear = 1;
			gearView.setText(" " + Integer.toString(gear));
			break;
		case 11:
			gear = 1;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating != true)
				gearState = 12;
			if (accelerating == true) {
				// At or above 6500 the target is pinned and the service is not called; below it,
				// e.g. at 6400, the target becomes 6550, so a request can pass 6500 by up to 149.
				if (currentRpm >= 6500)
					targetRpm = 6500;
				if (currentRpm < 6500) {
					targetRpm = currentRpm + rpmGearStep;
					// loopSleep goes to the service as is. Rising phases use ten times the gear
					// (10 in gear 1 up to 60 in gear 6), and falling phases always use 1.
					loopSleep = 10;
					startEngineService();
				}
			}
			break;
		case 12:
			gear = 1;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating == true)
				gearState = 11;
			if (accelerating != true) {
				// Fell below idle speed, restart from idle
				if (currentRpm < 900)
					gearState = 0;
				// Example: currentRpm 1250 gives a target of 1050; once 1050 is reported, 1050 <
				// 1100 stops further requests.
				if (currentRpm >= rpmMinimalStep + 900) {
					targetRpm = currentRpm - rpmMinimalStep;
					loopSleep = 1;
					startEngineService();
				}
			}
			break;
		case 13:
			gear = 1;
			gearView.setText(" " + Integer.toString(gear));
			// Shift phase: while currentRpm stays at least 200 above the target, the same target
			// is resent with loopSleep 1; closer than that, the machine moves to state 21. With
			// target 2000, 2300 resends and 2150 moves on.
			if (currentRpm - rpmMinimalStep < targetRpm)
				gearState = 21;
			if (currentRpm - rpmMinimalStep >= targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 21:
			gear = 2;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating != true)
				gearState = 22;
			if (accelerating == true) {
				if (currentRpm >= 6500)
					targetRpm = 6500;
				// Gear 2 raises only below 6200 while the 6500 pin stays, so from 6200 to 6499
				// neither target nor service changes.
				if (currentRpm < 6200) {
					targetRpm = currentRpm + rpmGearStep;
					loopSleep = 20;
					startEngineService();
				}
			}
			break;
		case 22:
			gear = 2;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating == true)
				gearState = 21;
			// Falling states above gear 1 have no idle fallback; below 1100 they simply send
			// nothing more.
			if (accelerating != true && currentRpm >= rpmMinimalStep + 900) {
				targetRpm = currentRpm - rpmMinimalStep;
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 23:
			gear = 2;
			gearView.setText(" " + Integer.toString(gear));
			if (currentRpm - rpmMinimalStep < targetRpm)
				gearState = 31;
			if (currentRpm - rpmMinimalStep >= targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 24:
			gear = 2;
			gearView.setText(" " + Integer.toString(gear));
			// Downshift phase: while currentRpm + 150 is below the target the request is resent;
			// once within 150 the machine drops to gear 1's falling state. With target 3000, 2800
			// resends and 2900 moves on.
			if ((currentRpm + rpmGearStep) >= targetRpm)
				gearState = 12;
			if ((currentRpm + rpmGearStep) < targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 31:
			gear = 3;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating != true)
				gearState = 32;
			//Increase rpm
			if (accelerating == true) {
				if (currentRpm >= 6500)
					targetRpm = 6500;
				if (currentRpm < 6500) {
					targetRpm = currentRpm + rpmGearStep;
					loopSleep = 30;
					startEngineService();
				}
			}
			break;
		case 32:
			gear = 3;
			// Update gear indicator
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating == true)
				gearState = 31;
			// Acceleration released, slow down
			if (accelerating != true && currentRpm >= rpmMinimalStep + 900) {
				targetRpm = currentRpm - rpmMinimalStep;
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 33:
			gear = 3;
			gearView.setText(" " + Integer.toString(gear));
			if (currentRpm - rpmMinimalStep < targetRpm)
				gearState = 41;
			if (currentRpm - rpmMinimalStep >= targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 34:
			gear = 3;
			gearView.setText(" " + Integer.toString(gear));
			if ((currentRpm + rpmGearStep) >= targetRpm)
				gearState = 22;
			if ((currentRpm + rpmGearStep) < targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 41:
			gear = 4;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating != true)
				gearState = 42;
			//Increase rpm
			if (accelerating == true) {
				if (currentRpm >= 6500)
					targetRpm = 6500;
				if (currentRpm < 6500) {
					targetRpm = currentRpm + rpmGearStep;
					loopSleep = 40;
					startEngineService();
				}
			}
			break;
		case 42:
			gear = 4;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating == true)
				gearState = 41;
			if (accelerating != true && currentRpm >= rpmMinimalStep + 900) {
				targetRpm = currentRpm - rpmMinimalStep;
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 43:
			gear = 4;
			gearView.setText(" " + Integer.toString(gear));
			if (currentRpm - rpmMinimalStep < targetRpm)
				gearState = 51;
			if (currentRpm - rpmMinimalStep >= targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 44:
			gear = 4;
			gearView.setText(" " + Integer.toString(gear));
			// State 44 differs from the other downshift phases: it goes to gear 3, state 31 when
			// accelerating or 32 once within 150 of the target, and resends only while not
			// accelerating.
			if (accelerating == true)
				gearState = 31;
			if (accelerating != true) {
				if ((currentRpm + rpmGearStep) >= targetRpm)
					gearState = 32;
				if ((currentRpm + rpmGearStep) < targetRpm) {
					loopSleep = 1;
					startEngineService();
				}
			}
			break;
		case 51:
			gear = 5;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating != true)
				gearState = 52;
			if (accelerating == true) {
				if (currentRpm >= 6500)
					targetRpm = 6500;
				if (currentRpm < 6500) {
					targetRpm = currentRpm + rpmGearStep;
					loopSleep = 50;
					startEngineService();
				}
			}
			break;
		case 52:
			gear = 5;
			// Update gear indicator
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating == true)
				gearState = 51;
			// Acceleration released, slow down
			if (accelerating != true && currentRpm >= rpmMinimalStep + 900) {
				targetRpm = currentRpm - rpmMinimalStep;
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 53:
			gear = 5;
			gearView.setText(" " + Integer.toString(gear));
			if (currentRpm - rpmMinimalStep < targetRpm)
				gearState = 61;
			if (currentRpm - rpmMinimalStep >= targetRpm)
			{
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 54:
			gear = 5;
			gearView.setText(" " + Integer.toString(gear));
			if ((currentRpm + rpmGearStep) >= targetRpm)
				gearState = 42;
			if ((currentRpm + rpmGearStep) < targetRpm)
			{
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 61:
			gear = 6;
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating != true)
				gearState = 62;
			if (accelerating == true) {
				if (currentRpm >= 6500)
					targetRpm = 6500;
				if (currentRpm < 6500) {
					targetRpm = currentRpm + rpmGearStep;
					loopSleep = 60;
					startEngineService();
				}
			}
			break;
		case 62:
			gear = 6;
			// Update gear indicator
			gearView.setText(" " + Integer.toString(gear));
			if (accelerating == true)
				gearState = 61;
			if (accelerating != true && currentRpm >= rpmMinimalStep + 900) {
				targetRpm = currentRpm - rpmMinimalStep;
				loopSleep = 1;
				startEngineService();
			}
			break;
		case 64:
			gear = 6;
			gearView.setText(" " + Integer.toString(gear));
			// Gear 6 has no phase 3 state; its phase 4 lands in gear 5's falling state.
			if ((currentRpm + rpmGearStep) >= targetRpm)
				gearState = 52;
			if ((currentRpm + rpmGearStep) < targetRpm) {
				loopSleep = 1;
				startEngineService();
			}
			break;
		default:
			// Any other value, 63 included, changes neither state nor display.
			break;
		}
	}

	/*
	 * Set up activity
	 */
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call base class
		super.onCreate(savedInstanceState);
		
		// Set the layout
		setContentView(R.layout.k);
		
		// Create handler
		handler = new Handler();
		
		//stay awake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Set up mode label
		modeText = (TextView) findViewById(R.id.txtMode);
		// The label is fixed text; the mode read from preferences below does not change it.
		modeText.setText("PADDLE");
		
		// Set up text display
		Typeface type = Typeface.createFromAsset(getAssets(), "DIGITALDREAMFAT.ttf");
		txtCounter = (TextView) findViewById(R.id.txtCounter);
		// The asset font is applied only to the RPM counter and the gear readout.
		txtCounter.setTypeface(type);

		// Set up text display
		txtGear = (TextView) findViewById(R.id.txtGear);
		txtGear.setTypeface(type);
		
		packageName = getApplicationContext().getPackageName();
		// The file name comes from the package name, so every load and the change listener below
		// use the same file.
		prefsFileName = packageName + "_SRPREFERENCES";
		
		SharedPreferences settings = getSharedPreferences(prefsFileName, prefsMode);
		settings.registerOnSharedPreferenceChangeListener(this);
		
		// Restore saved engine name preference
		engine = loadEngineName();
		
		// Restore saved mode name preference
		mode = loadModeName();
		
		txtEngine = (TextView) findViewById(R.id.txtEngine);
		engineLogo = (ImageView) findViewById(R.id.imageEngine);
		// Needs txtEngine and engineLogo from the two lookups above; calling it earlier would
		// dereference null.
		updateEngineLabel();

		//loading sounds
		mSoundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
		// SoundPool.load is asynchronous and returns a sample id at once; the map stores those ids
		// under the fixed keys.
		mSoundPoolMap = new HashMap<Integer, Integer>();
		
		mSoundPoolMap.put(soundIdA, mSoundPool.load(this,
				R.raw.ca, 1));
		
		mSoundPoolMap.put(soundIdB, mSoundPool.load(this, R.raw.vu, 1));
		
		mSoundPoolMap.put(soundIdC, mSoundPool.load(this, R.raw.sb, 1)); 
		
		indicator1000 = (ImageView) findViewById(R.id.ImageIndicator1000);
		indicator2000 = (ImageView) findViewById(R.id.ImageIndicator2000);
		indicator3000 = (ImageView) findViewById(R.id.ImageIndicator3000);
		indicator4000 = (ImageView) findViewById(R.id.ImageIndicator4000);
		indicator5000 = (ImageView) findViewById(R.id.ImageIndicator5000);
		indicator6000 = (ImageView) findViewById(R.id.ImageIndicator6000);
		indicator7000 = (ImageView) findViewById(R.id.ImageIndicator7000);
		// targetRpm is still 0 here, so this clears all seven indicators; it must follow the seven
		// lookups.
		updateIndicators(targetRpm);
		
		// Intent for the sound service
		serviceIntent = new Intent(this, EngineSoundService.class);
		
		// Create button
        Button btn = (Button) findViewById(R.id.enginebtn);
        // Blank text leaves only the play logo background visible.
        btn.setText(" ");
        btn.setBackgroundResource(R.drawable.playlogo);
        btn.setOnClickListener(new EngineButtonListener());
        
		// Set onClick event listener on the Toggle button 
		btnEnable = (ToggleButton) findViewById(R.id.startbtn);
		btnEnable.setOnClickListener(new com.symeria.SoundRacerFree.TabbedEngineToggleListener(this));
		
		// Set onClick event listener on the Rev-Up button
		Button revUpBtn = (Button) findViewById(R.id.geardownbtn);
		revUpBtn.setOnClickListener(new com.symeria.SoundRacerFree.RevUpClickListener(this));
		
		// Set onClick event listener on the Rev-Down button
		Button revDownBtn = (Button) findViewById(R.id.gearupbtn);
		revDownBtn.setOnClickListener(new com.symeria.SoundRacerFree.RevDownClickListener(this));
		
		// Set onTouch event listener on the hold button
		Button holdBtn = (Button) findViewById(R.id.autoacceleratorbtn);
		holdBtn.setOnTouchListener(new com.symeria.SoundRacerFree.TouchHoldListener(this));
		
	} // onCreate
	
	/*
	 * Respond to an activity close
	 */
	
	@Override
	public void onDestroy()
	{
		// Call base class
		super.onDestroy();
		
		// Services are matched by component, so this extra-less intent stops the service whatever
		// extras the start intents carried.
		stopService(serviceIntent);
		
		// Removing both runnables keeps queued ticks from running after destroy; release frees the
		// samples, so the pool must not be used afterwards.
		handler.removeCallbacks(autoShifter);
		handler.removeCallbacks(autoShiftRunnable);
		mSoundPool.release();
		
		// clear keepawake
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	} // onDestroy
	
	/*
	 * Respond to an activity pause
	 */
	
	@Override
	public void onPause()
	{
		// Call base class
		super.onPause();
		
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver isn't
			// registered; the empty catch lets onPause go on to stop the service either way.
			unregisterReceiver(rpmReceiver);
		}
		
		catch(Exception e) {
		}
		
		// The service ends on every pause; the next startEngineService call from a gear step
		// starts it again.
		stopService(serviceIntent);
		// The hold button's gear loop stops with the service and starts again in onResume.
		handler.removeCallbacks(autoShiftRunnable);
		
	} // onPause
	
	
	/*
	 * Reset display
	 */
	
	public void resetDisplay(){
		
		// With 0 every indicator is cleared and none lit.
		updateIndicators(0);
		txtCounter.setText("0");
		// gear, gearState and currentRpm are left as they are, so a later enable continues the
		// state machine from where it stopped.
		txtGear.setText("0");
		//uncheck BUTTON 
		btnEnable.setChecked(false);
	}
	
	
	/*
	 * Respond to an activity resume
	 */
	
	@Override
	public void onResume()
	{	
		// Call base class
		super.onResume();
		
		// onResume also follows onCreate, so the toast appears on first launch as well as on every
		// return.
		Toast.makeText(getApplicationContext(), "Buy full version to get all drive modes",
				Toast.LENGTH_LONG).show();
		if (shifting) handler.postDelayed(autoShiftRunnable, 50);
		
	} // onResume
	
	/*
	 * Reload engine and mode when the preferences change
	 */
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Both values are reread whatever key changed, so a change to any key in this file reloads
		// engine and mode.
		SharedPreferences prefs = this.getSharedPreferences(prefsFileName, prefsMode);
		engine = prefs.getString("engine", "Shelby V8 engine sound");
		mode = prefs.getString("mode", "Manual");
		
		updateEngineLabel();
		
		// setChecked in resetDisplay doesn't run the toggle's click listener, so enabled is
		// cleared here; a queued autoShifter keeps reposting itself but does no gear work.
		enabled = false;
		
		resetDisplay();
		
	}
	
}
