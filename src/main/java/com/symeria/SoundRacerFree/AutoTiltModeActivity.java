package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Timer;

public class AutoTiltModeActivity extends Activity implements OnSharedPreferenceChangeListener, SensorEventListener {

	

	String logPrefix = "TestLogging "  + this.getClass().getSimpleName() + ", ";
	
	Boolean isRunning = false;
	Integer rpm = 0;
	String label = "";
	Integer parsedRpm = 0;
	Integer gaugeLength = 30;
	Integer maxGauge = 100;
	Integer loopSleep = 32;
	Boolean tiltActive = false;
	Integer rpmStep = 0;
	Integer lastRpm = 0;
	String lastText = "";
	
	Integer rpmCopy = 0;
	
	boolean accelerating = false;
	boolean braking = false;
	
	
	    Handler   handler;
	    
	    
	    // Soundpool
	    private SoundPool soundPool;
	    private HashMap soundIds;
	    
	    String engineName;
	    String modeName;
	    
	    // ImageViews for the indicators
	    ImageView indicator1000;
	    ImageView indicator2000;
	    ImageView indicator3000;
	    ImageView indicator4000;
	    ImageView indicator5000;
	    ImageView indicator6000;
	    ImageView indicator7000;
	    
	    // TextViews for the engine name, RPM counter, gear and status
	    TextView engineLabel;
	    TextView counterText;
	    TextView gearText;
	    TextView statusText;
	    
	    ImageView engineImage;
	    
	    
	    Intent serviceIntent;
	    ToggleButton startToggle;

	    int gearState = 0;
	    
	    //SoundPool engines
	    int soundKeyV10 = 5;
	    int streamIdV10 = 0;
	    
	    int soundKeyV12 = 6;
	    int streamIdV12 = 0;

	    int soundKeyDefault = 7;
	    int streamIdDefault = 0;
	    
	    
	    
	    int gear = 0;
    
    	
	    
	    // SensorManager
	    
	    
	    ///////////////////////TILT/////////////////////////
	    SensorManager sensorManager;
	    float volume = 0;

	    
	    float rate = 1.0f;
	    
	    
	    Sensor orientationSensor;
	    int accuracy;

	    
	    boolean tiltReady = false;
	    
	    
	    boolean serviceStarted = false;
	    
	    
	    
	    Integer rpmPrevious = 100;
	    
	    
	    Integer loopDelay = 0;
	    
	    float tiltReference = 24.4f;
	    
	    // Throttle percentage shown in the status text
	    int tiltPercent = 0;
	    
	    Integer throttleStep = 250;

	    
	    
	    float loopMultiplier = 10f;
	    
	    

	    /** Shared preferences file name and mode */
	    public String packageName;
	    public String prefsName;
	    int prefsMode = Context.MODE_MULTI_PROCESS;
	    
	    /** Tilt action */
	    boolean listening = false;
	    boolean receiverRegistration = false;
	    
	    float lastTilt = 80.0f;
	    boolean timerRunning = false;
	    Timer rpmTimer = null;
	    private int timerDelay = 200;
	    
		protected void onResume() {
			super.onResume();
			// Mirror of onPause: readings reach onSensorChanged from here on.
			sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
			this.listening = true;

		    
			Toast.makeText(getApplicationContext(), "Buy full version to get all drive modes",Toast.LENGTH_LONG).show();
			
		    }
	    
	    /** Receives RPM updates from the engine sound service. */
	    BroadcastReceiver rpmReceiver = new EngineStatusReceiver(this);
	    Runnable refreshTask = new PeriodicRefreshTask(this);
	    
	    
	    
	    /** Handles an RPM update received from the engine sound service: shows the value and updates the indicators.
	     */
	    void onRpmReceived(Intent intent)	{
			// Extra key written by the engine sound service. It carries a decimal string.
			String rpmStr = intent.getStringExtra("sRPM");       			
	    	counterText.setText( rpmStr );
	    	try {
	    		// If parsing fails, including when the extra is missing, parsedRpm keeps its
	    		// previous value. The indicators and rpmCopy then repeat the last good reading,
	    		// while the counter text still shows the raw string.
	    		parsedRpm = Integer.parseInt(rpmStr);
	    	} catch (NumberFormatException e) {
	    		System.out.println("Could not parse " + e);
	    	}
	    	updateIndicators(parsedRpm);

	    	// update stored rpm value
	    	rpmCopy = parsedRpm;
	    	
	    }
	    
	    /** Checks the SharedPreferences for the user's engine choice and sets the engine name accordingly. 
	     * Default value is Shelby
	     * 
	     * @return engineName
	     */
	    private String loadEngineName() {
	    	SharedPreferences sharedPreferences = getSharedPreferences(this.prefsName, this.prefsMode);
	    	engineName = sharedPreferences.getString("engine", "Shelby V8 engine sound");
	    	if ( engineName == null) {
	    		engineName = sharedPreferences.getString("engine", "Shelby V8 engine sound");
	    	} 
	    	return engineName;
	    }
	    
	    /** Checks the SharedPreferences for the user's mode choice. 
	     * Default value is Manual
	     * 
	     * @return modeName
	     */
	    private String loadMode() {
	    	SharedPreferences sharedPreferences = getSharedPreferences(this.prefsName, this.prefsMode);
	    	modeName = sharedPreferences.getString("mode", "Manual");
	    	// getString returns the default when the key is absent, so a second read gives the
	    	// same result.
	    	if ( modeName == null) {
	    		modeName = sharedPreferences.getString("mode", "Manual");
	    	}
	    	return modeName;
	    }
	    
	    /** Cancels the running timer, if any, and schedules a new FlagResetTask after timerDelay milliseconds.
	     */
	    private void restartRpmTimer() {
	    	if ( rpmTimer != null) {
	    		rpmTimer.cancel();
	    		rpmTimer.purge();
	    	}
	    	
	    	// Cleared before the new task is scheduled, so the flag is false until that task runs.
	    	timerRunning = false;
	    	rpmTimer = new Timer();
	    	// A cancelled Timer cannot schedule again, so each restart creates a new one. Calling
	    	// this on every sensor reading means the task only runs once readings stop for
	    	// timerDelay (200 ms).
	    	rpmTimer.schedule( new FlagResetTask(this), timerDelay);
	    }

	    /** Resets the indicators, the counter and gear texts and unchecks the start toggle.
	     * It is used when settings are changed in the SharedPreferences.
	     */
	    public void resetGauges() {
	    	updateIndicators(0);
	    	
	    	counterText.setText("0");
	    	gearText.setText("0");
            // setChecked does not fire the toggle's click listener, so the listener's action does
            // not run here.
            startToggle.setChecked(false);          
	    	
	    }
	    /** Plays the sample of the selected engine and waits for it.
	     * 
	     * @param loopGain
	     */
	    public void playEngineSound(float loopGain) {
	    	
	    	
	    	// The engine names must match the stored preference values exactly. The same strings
	    	// are compared in updateIndicators and updateEngineLabel, and any other value falls to
	    	// the default branch.
	    	if ( "Lamborghini V10 engine sound".equals(engineName)) {
	    		// soundIds holds the keys put in onCreate, so this must run after onCreate or the
	    		// cast unboxes null. The sixth argument, the playback rate, takes the field
	    		// rate, where 1.0 is normal speed. Loop 0 plays the sample once.
	    		streamIdV10 = soundPool.play((Integer) soundIds.get(soundKeyV10), loopGain, loopGain, 1, 0, rate);
	    		try {
	    			// Blocks the calling thread after starting playback: 500 ms for samples under
	    			// the V10 key, 1000 ms for V12 and the default.
	    			Thread.sleep(500);
	    			Toast.makeText(getApplicationContext(), "Buy full version to get all drive modes",Toast.LENGTH_LONG).show();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	} else if ( "Lexus V10J engine sound".equals(engineName)) {
	    		streamIdV10 = soundPool.play((Integer) soundIds.get(soundKeyV10), loopGain, loopGain, 1, 0, rate);
	    		try {
	    			Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}else if ( "Ferrari V12 engine sound".equals(engineName)) {
	    		streamIdV12 = soundPool.play((Integer) soundIds.get(soundKeyV12), loopGain, loopGain, 1, 0, rate);
	    		try {
	    			Thread.sleep(1000);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
	    	} else if ( "Harley-Davidson engine sound".equals(engineName)) {
	    		// The motorcycle and Lexus choices reuse the V10 sample.
	    		streamIdV10 = soundPool.play((Integer) soundIds.get(soundKeyV10), loopGain, loopGain, 1, 0, rate);
	    		try {
	    			Thread.sleep(500);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
	    	} else {
	    		streamIdDefault = soundPool.play((Integer) soundIds.get(soundKeyDefault), loopGain, loopGain, 1, 0, rate);
	    		try {
	    			Thread.sleep(1000);
	    			Toast.makeText(getApplicationContext(), "Buy full version to get all drive modes",Toast.LENGTH_LONG).show();
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	
	    }
	    
	    
	    /**
	     * Lights the seven indicators for the given RPM. It first empties every indicator above
	     * the value, then lights from the bottom up with engine-specific colours. For example,
	     * 3500 on the default engine empties 5000 to 7000 and lights 1000 to 4000 green. The 1000
	     * indicator is emptied only at exactly 0. A null argument throws on unboxing.
	     */
	    public void updateIndicators (Integer iParsedRpm) {

	    	
	    	// make empty
	    	if ( iParsedRpm <= 6000 ) {
	    		indicator7000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	if ( iParsedRpm <= 5000 ) {
	    		indicator6000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	if ( iParsedRpm <= 4000 ) {
	    		indicator5000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	if ( iParsedRpm <= 3000 ) {
	    		indicator4000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	if ( iParsedRpm <= 2000 ) {
	    		indicator3000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	if ( iParsedRpm <= 1000 ) {
	    		indicator2000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	if ( iParsedRpm == 0 ) {
	    		indicator1000.setImageResource(R.drawable.indicatorempty);
	    	}
	    	
	    	if ( "Lamborghini V10 engine sound".equals(engineName)) {
	    		// V10
	    		if ( iParsedRpm > 0 ) {
	    			indicator1000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 1000 ) {
	    			indicator2000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 2000 ) {
	    			indicator3000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 3000 ) {
	    			indicator4000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 4000 ) {
	    			indicator5000.setImageResource(R.drawable.indicatorgreen); 
	    		}  if ( iParsedRpm > 5000 ) {
	    			indicator6000.setImageResource(R.drawable.indicatoryellow);
	    		}  if ( iParsedRpm > 6000 ) {
	    			indicator7000.setImageResource(R.drawable.indicatorred);
	    		}  
	    	} else if ( "Lexus V10J engine sound".equals(engineName)) {
	    		// V10J
	    		if ( iParsedRpm > 0 ) {
	    			indicator1000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 1000 ) {
	    			indicator2000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 2000 ) {
	    			indicator3000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 3000 ) {
	    			indicator4000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 4000 ) {
	    			indicator5000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 5000 ) {
	    			indicator6000.setImageResource(R.drawable.indicatoryellow);
	    		}  if ( iParsedRpm > 6000 ) {
	    			indicator7000.setImageResource(R.drawable.indicatorred);
	    		}  
    		} else if ( "Ferrari V12 engine sound".equals(engineName)) {
	    		//V12
	    		if ( iParsedRpm > 0 ) {
	    			indicator1000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 1000 ) {
	    			indicator2000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 2000 ) {
	    			indicator3000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 3000 ) {
	    			indicator4000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 4000 ) {
	    			indicator5000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 5000 ) {
	    			indicator6000.setImageResource(R.drawable.indicatoryellow);
	    		}  if ( iParsedRpm > 6000 ) {
	    			indicator7000.setImageResource(R.drawable.indicatorred);
	    		}
	    	} else if ( "Harley-Davidson engine sound".equals(engineName)) {
	    		// V2
	    		if ( iParsedRpm > 0 ) {
	    			indicator1000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 1000 ) {
	    			indicator2000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 2000 ) {
	    			indicator3000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 3000 ) {
	    			indicator4000.setImageResource(R.drawable.indicatoryellow);
	    		}  if ( iParsedRpm > 4000 ) {
	    			indicator5000.setImageResource(R.drawable.indicatorred);
	    		}  if ( iParsedRpm > 5000 ) {
	    			indicator6000.setImageResource(R.drawable.indicatorred);
	    		}  if ( iParsedRpm > 6000 ) {
	    			indicator7000.setImageResource(R.drawable.indicatorred);
	    		}
	    	} else {
	    		// V8
	    		if ( iParsedRpm > 0 ) {
	    			indicator1000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 1000 ) {
	    			indicator2000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 2000 ) {
	    			indicator3000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 3000 ) {
	    			indicator4000.setImageResource(R.drawable.indicatorgreen);
	    		}  if ( iParsedRpm > 4000 ) {
	    			indicator5000.setImageResource(R.drawable.indicatoryellow);
	    		}  if ( iParsedRpm > 5000 ) {
	    			indicator6000.setImageResource(R.drawable.indicatorred);
	    		}  if ( iParsedRpm > 6000 ) {
	    			indicator7000.setImageResource(R.drawable.indicatorred);
	    		}
	    	}

	    	
	    }
	    
	    /** Updates the app's logo TextView and the engine's ImageView. */
	    public void updateEngineLabel() {
	    	
	    	if ( "Lamborghini V10 engine sound".equals(engineName)) {
	    		engineLabel.setText("Lamborghini engine sound");
	    		engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v10_logo_113x150));
	    	} else if ( "Lexus V10J engine sound".equals(engineName)) {
	    		engineLabel.setText("Lexus LFA engine sound");
	    		engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v10j_logo_113x150));
	    	}else if ( "Ferrari V12 engine sound".equals(engineName)) {
	    		engineLabel.setText("Ferrari engine sound");
	    		engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v12_logo_113x150));
	    	} else if ( "Harley-Davidson engine sound".equals(engineName)) {
	    		engineLabel.setText("Motorcycle engine sound");
	    		engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v2_logo_113x150));
	    	} else {
	    		engineLabel.setText("Mustang engine sound");
	    		engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v8_logo_113x150));
	    	}
	    }
	    
	    /** Starts the EngineSoundService passing the RPM and loopSleep values.
	     */
	    public void startEngineService() {
	    	Intent serviceIntent = new Intent(this, EngineSoundService.class);
	    	// Each call sends a fresh intent to startService, passing the RPM target and loopSleep
	    	// as decimal strings.
	    	serviceIntent.putExtra("RPM", Integer.toString(rpm));
	    	serviceIntent.putExtra("loopSleep", Integer.toString(loopSleep));
	    	
	    	startService(serviceIntent);

	    }
	    
	    /**
	     * Gear state machine, advanced one step per call. The tens digit of gearState is the gear
	     * shown and the units digit is the phase: 1 climbing under throttle, 2 coasting down, 3
	     * falling to 4900 before the next upshift, 4 the step between the gear below and the gear
	     * shown. State 0 is idle. It reads parsedRpm, the last value reported by the service, and
	     * sends the new target in rpm through startEngineService. For example, in 1st with
	     * parsedRpm 900 and throttleStep 200 it sends 1100 with loopSleep 1 * loopMultiplier.
	     */
	    public void runGearStateMachine() {
	    	// Fixed amount taken off per step while coasting. Under throttle the step is throttleStep
	    	// instead.
	    	Integer coastStep = 250;
	    	switch(gearState) {
	    	case 0:
	    		statusText.setText("IDLING");

	    		// Sets both rpm and parsedRpm to 900 so the next step starts from idle even before
	    		// the service reports a value.
	    		rpm = 900;
	    		parsedRpm = 900;

	    		gearState = 11;
	    		gear = 1;
	    		gearText.setText(" " + Integer.toString(gear));	    		
	    		break;
	    		
	    	case 11:
	    		// 1st gear
	    		gear = 1;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 1st gear
	    		if ( !accelerating ) {
	    			gearState = 12;
	    		} 
	    		if ( accelerating ) {
    	    		// if gear is full then next gear 
	    			if ( parsedRpm > 6500 ) {
	    				gearState = 13;
	    			}
	    			// otherwise increase rpm
	    			if ( !(parsedRpm > 6500) ) {
	    				rpm = parsedRpm + throttleStep;
	    		    	// Climbing uses gear * loopMultiplier as loopSleep, so higher gears and
	    		    	// lighter throttle give larger values. At the default multiplier of 10,
	    		    	// 1st gear gets 10 and 6th gets 60.
	    		    	loopSleep = (int) (1 * loopMultiplier);
	    		    	startEngineService();    		
	    			}
	    		}
	    		break;
	    		
	    	case 12:
	    		// 1st gear not running
	    		gear = 1;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 1st gear
	    		if ( accelerating ) {
	    			gearState = 11;
	    		} 
	    		if ( !accelerating ) {
	    			if ( parsedRpm <= 900 ) {
	    				gearState = 0;
	    			}
	    			if ( parsedRpm > 900 ) {
	    				rpm = parsedRpm - coastStep;
	    		    	// Coasting always sends loopSleep 1, whatever the gear.
	    		    	loopSleep = (int) (1);
	    		    	startEngineService();    		
	    			}
	    		}
	    		break;
	    		
	    	case 13:
	    		// pop foot off the throttle, shift 1->2, put foot on pedal
	    		// still shown as 1st gear
	    		gear = 1;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 1st gear
	    		if ( accelerating == false ) {
	    			gearState = 12;
	    		} 
	    		if ( accelerating ) {
    	    		// next gear when rpm at or below 5000
	    			if ( parsedRpm <= 5000 ) {
	    				gearState = 21;
	    			}
	    			// otherwise drop rpm to 4900
	    			if ( parsedRpm >= 4900  ) {
	    				rpm = 4900;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    		}
	    		
	    		break;
	    		
	    	case 21:
	    		// 2nd gear
	    		gear = 2;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 2nd gear
	    		if ( accelerating == false ) {
	    			gearState = 22;
	    		} 
	    		if ( accelerating ) {
    	    		// increase gear if rpm over 6500
	    			if ( parsedRpm > 6500 ) {
	    				gearState = 23;
	    			}
	    			// otherwise increase rpm
	    			if ( !(parsedRpm > 6500) ) {
	    				rpm = parsedRpm + throttleStep;
	    		    	loopSleep = (int) (2 * loopMultiplier);
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 22:
	    		
	    		// remove foot from the throttle, shift 2-1, put foot on throttle

	    		// 2nd gear not active (left foot on the clutch)
	    		gear = 2;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 2nd gear
	    		if ( accelerating ) {
	    			gearState = 21;
	    		} 
	    		if ( !accelerating ) {
	    			// if below  gear rpm, then gear change and gear action
	    			if ( parsedRpm <= 5000) {
	    				rpm = 6500;
	    				gearState = 24;
	    			}
	    			// while rpm above 5000
	    			if ( parsedRpm > 5000) {
	    				rpm = parsedRpm - coastStep;
	    		    	loopSleep = (int) (1);
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		break;
	    		
	    	case 23:
	    		
	    		// pop foot of the throttle, put clutch, shift 2-3, put foot on throttle,

	    		// still shown as 2nd gear
	    		gear = 2;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 2nd gear
	    		if ( accelerating == false ) {
	    			gearState = 22;
	    		} 
	    		if ( accelerating ) {
    	    		// next gear when rpm at or below 5000
	    			if ( parsedRpm <= 5000 ) {
	    				gearState = 31;
	    			}
	    			// otherwise drop rpm to 4900
	    			if ( parsedRpm >= 4900  ) {
	    				rpm = 4900;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	// Downshift blip. Below 5000 it sends 5500, and once the service reports 5400 or more
	    	// the machine coasts on in 1st.
	    	case 24:
	    		
	    		// step between first and second gear

	    		// 2nd gear not active (left foot on the clutch)
	    		gear = 2;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 2nd gear
	    		if ( accelerating ) {
	    			gearState = 21;
	    		} 
	    		if ( !accelerating ) {
	    			// at 5400 rpm or more, shift down to 1st gear
	    			if ( parsedRpm >= 5400) {
	    				gearState = 12;
	    			}
	    			// while rpm below 5000, raise it to 5500
	    			if ( parsedRpm < 5000) {
	    				rpm = 5500;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
			
	    	case 31:
	    		
	    		// 3rd gear
	    		gear = 3;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 3rd gear
	    		if ( accelerating == false ) {
	    			gearState = 32;
	    		} 
	    		if ( accelerating ) {
    	    		// increase gear if rpm over 6500
	    			if ( parsedRpm > 6500 ) {
	    				gearState = 33;
	    			}
	    			// otherwise increase rpm
	    			if ( !(parsedRpm > 6500) ) {
	    				rpm = parsedRpm + throttleStep;
	    		    	loopSleep = (int) (3 * loopMultiplier );
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 32:
	    		
	    		// pop foot from the throttle, shift 3->2, pop off clutch

	    		// 3rd gear
	    		gear = 3;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 3rd gear
	    		if ( accelerating ) {
	    			gearState = 31;
	    		} 
	    		if ( !accelerating ) {
	    			// if below  gear rpm, then gear change and gear action
	    			if ( parsedRpm <= 5000 ) {
	    				rpm = 6500;
	    				gearState = 34;
	    			}
	    			// while rpm above 5000
	    			if ( parsedRpm > 5000 ) {
	    				rpm = parsedRpm - coastStep;
	    		    	loopSleep = (int) (1);
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 33:
	    		// pop foot of the throttle, put clutch, shift 3->4, put foot on throttle,

	    		// still shown as 3rd gear
	    		gear = 3;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 3rd gear
	    		if ( accelerating == false ) {
	    			gearState = 32;
	    		} 
	    		if ( accelerating ) {
    	    		// next gear when rpm at or below 5000
	    			if ( parsedRpm <= 5000 ) {
	    				gearState = 41;
	    			}
	    			// otherwise drop rpm to 4900
	    			if ( parsedRpm >= 4900  ) {
	    				rpm = 4900;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 34:

	    		// step between second and third gear

	    		// 3rd gear not active (left foot on the clutch)
	    		gear = 3;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then,	    		
	    		if ( accelerating ) {
	    			// Throttle during this step resumes climbing in 2nd, one gear below the gear
	    			// shown.
	    			gearState = 21;
	    		} 
	    		if ( !accelerating ) {
	    			// at 5700 rpm or more, shift down to 2nd gear
	    			if ( parsedRpm >= 5700) {
	    				gearState = 22;
	    			}
	    			// while rpm below 5500, raise it to 5800
	    			if ( parsedRpm < 5500) {
	    				rpm = 5800;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 41:
	    		// 4th gear
	    		gear = 4;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 4th gear
	    		if ( accelerating == false ) {
	    			gearState = 42;
	    		} 
	    		if ( accelerating ) {
    	    		// increase gear if rpm over 6500
	    			if ( parsedRpm > 6500 ) {
	    				gearState = 43;
	    			}
	    			// otherwise increase rpm
	    			if ( !(parsedRpm > 6500) ) {
	    				rpm = parsedRpm + throttleStep;
	    		    	loopSleep = (int) (4 * loopMultiplier);
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 42:
	    		
	    		// pop foot from the throttle, shift 4-3, pop off clutch

	    		// 4th gear
	    		gear = 4;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 4th gear
	    		if ( accelerating ) {
	    			gearState = 41;
	    		} 
	    		if ( !accelerating ) {
	    			// if below  gear rpm, then gear change and gear action
	    			if ( parsedRpm <= 5000 ) {
	    				rpm = 6500;
	    				gearState = 44;
	    			}
	    			// while rpm above 5000
	    			if ( parsedRpm > 5000 ) {
	    				rpm = parsedRpm - coastStep;
	    		    	loopSleep = (int) (1);
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 43:
	    		// pop foot of the throttle, put clutch, shift 4->5, put foot on throttle,

	    		// still shown as 4th gear
	    		gear = 4;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 4th gear
	    		if ( accelerating == false ) {
	    			gearState = 42;
	    		} 
	    		if ( accelerating ) {
    	    		// next gear when rpm at or below 5000
	    			if ( parsedRpm <= 5000 ) {
	    				gearState = 51;
	    			}
	    			// otherwise drop rpm to 4900
	    			if ( parsedRpm >= 4900  ) {
	    				rpm = 4900;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 44:

	    		// step between third and fourth gear

	    		// 4th gear not active (left foot on the clutch)
	    		gear = 4;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then,	    		
	    		if ( accelerating ) {
	    			// Throttle during this step resumes climbing in 3rd, one gear below the gear
	    			// shown.
	    			gearState = 31;
	    		} 
	    		if ( !accelerating ) {
	    			// at 5800 rpm or more, shift down to 3rd gear
	    			if ( parsedRpm >= 5800) {
	    				gearState = 32;
	    			}
	    			// while rpm below 5500, raise it to 5900
	    			if ( parsedRpm < 5500) {
	    				rpm = 5900;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 51:
	    		// 5th gear
	    		gear = 5;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 5th gear
	    		if ( accelerating == false ) {
	    			gearState = 52;
	    		} 
	    		if ( accelerating ) {
    	    		// increase gear if rpm over 6500
	    			if ( parsedRpm > 6500 ) {
	    				gearState = 53;
	    			}
	    			// otherwise increase rpm
	    			if ( !(parsedRpm > 6500) ) {
	    				rpm = parsedRpm + throttleStep;
	    		    	loopSleep = (int) (5 * loopMultiplier);
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 52:
	    		
	    		// pop foot from the throttle, shift 5->4, pop off clutch

	    		// 5th gear
	    		gear = 5;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 5th gear
	    		if ( accelerating ) {
	    			gearState = 51;
	    		} 
	    		if ( !accelerating ) {
	    			// if below  gear rpm, then gear change and gear action
	    			if ( parsedRpm <= 5000 ) {
	    				rpm = 6500;
	    				gearState = 54;
	    			}
	    			// while rpm above 5000
	    			if ( parsedRpm > 5000 ) {
	    				rpm = parsedRpm - coastStep;
	    		    	loopSleep = (int) (1);
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 53:
	    		// pop foot of the throttle, put clutch, shift 5->6, put foot on throttle,

	    		// still shown as 5th gear
	    		gear = 5;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 5th gear
	    		if ( accelerating == false ) {
	    			gearState = 52;
	    		} 
	    		if ( accelerating ) {
    	    		// next gear when rpm at or below 5000
	    			if ( parsedRpm <= 5000 ) {
	    				gearState = 61;
	    			}
	    			// otherwise drop rpm to 4900
	    			if ( parsedRpm >= 4900  ) {
	    				rpm = 4900;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 54:

	    		// step between fourth and fifth gear

	    		// 5th gear not active (left foot on the clutch)
	    		gear = 5;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then,	    		
	    		if ( accelerating ) {
	    			// Throttle during this step resumes climbing in 4th, one gear below the gear
	    			// shown.
	    			gearState = 41;
	    		} 
	    		if ( !accelerating ) {
	    			// at 5900 rpm or more, shift down to 4th gear
	    			if ( parsedRpm >= 5900) {
	    				gearState = 42;
	    			}
	    			// while rpm below 5500, raise it to 6000
	    			if ( parsedRpm < 5500) {
	    				rpm = 6000;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 61:
	    		// 6th gear, the highest
	    		gear = 6;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if not accelerating then slow down in 6th gear
	    		if ( accelerating == false ) {
	    			gearState = 62;
	    		} 
	    		// 6th has no higher state. Above 6500 with throttle nothing is sent and the state
	    		// stays 61.
	    		if ( accelerating ) {
    	    		// no higher gear
	    			if ( parsedRpm > 6500 ) {
	    			}
	    			// otherwise increase rpm
	    			if ( !(parsedRpm > 6500) ) {
	    				rpm = parsedRpm + throttleStep;
	    		    	loopSleep = (int) (6 * loopMultiplier);
	    		    	startEngineService();    		
	    			}
	    			
	    		}
	    		
	    		break;
	    		
	    	case 62:
	    		
	    		// pop foot from the throttle, shift 6->5, pop off clutch

	    		// 6th gear
	    		gear = 6;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then back to 6th gear
	    		if ( accelerating ) {
	    			gearState = 61;
	    		} 
	    		if ( !accelerating ) {
	    			// if below  gear rpm, then gear change and gear action
	    			if ( parsedRpm <= 5000 ) {
	    				rpm = 6500;
	    				gearState = 64;
	    			}
	    			// while rpm above 5000
	    			if ( parsedRpm > 5000 ) {
	    				rpm = parsedRpm - coastStep;
	    		    	loopSleep = (int) (1);
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    		
	    	case 64:

	    		// step between fifth and sixth gear

	    		// 6th gear not active (left foot on the clutch)
	    		gear = 6;
	    		gearText.setText(" " + Integer.toString(gear));	    
	    		// if accelerating then,	    		
	    		if ( accelerating ) {
	    			// Throttle during this step resumes climbing in 5th, one gear below the gear
	    			// shown.
	    			gearState = 51;
	    		} 
	    		if ( !accelerating ) {
	    			// at 6400 rpm or more, shift down to 5th gear
	    			if ( parsedRpm >= 6400) {
	    				gearState = 52;
	    			}
	    			// while rpm at or below 5500, raise it to 6500
	    			if ( parsedRpm <= 5500) {
	    				rpm = 6500;
	    		    	loopSleep = 1;
	    		    	startEngineService();    		
	    			}
	    			 	    			
	    		}
	    		
	    		break;
	    	}

	    	

	    	
	    }
	    
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	         super.onCreate(savedInstanceState);
		        setContentView(R.layout.e);
		        
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		    
		        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		    	// The orientation sensor supplies the roll angle read in onSensorChanged.
		    	orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		    	
		    	statusText = (TextView) findViewById(R.id.textViewStatusAcc);
		    	statusText.setText(" ");
		    	
		    	
		    	TextView modeText = (TextView) findViewById(R.id.txtMode);
		    	modeText.setText("TILT");
		    	
		        Typeface tf = Typeface.createFromAsset(getAssets(), "DIGITALDREAMFAT.ttf");
		        counterText = (TextView) findViewById(R.id.txtCounter);    	        
	    	    counterText.setTypeface(tf);

	    	    gearText = (TextView) findViewById(R.id.txtGear);    	        
	    	    gearText.setTypeface(tf);
	    	    
	    	    // Sharedpreferences
	    	    this.packageName = getApplicationContext().getPackageName();
	            this.prefsName = packageName + "_SRPREFERENCES";
		    	// All preference reads use this same name and prefsMode, so the listener sees the
		    	// values this activity loads.
		    	getSharedPreferences(this.prefsName, this.prefsMode).registerOnSharedPreferenceChangeListener(this);

	    	    // Read engine and mode from the shared preferences
            	this.engineName = loadEngineName();
            	this.modeName = loadMode();

		    	engineLabel = (TextView) findViewById(R.id.txtEngine);
		    	engineImage = (ImageView) findViewById(R.id.imageEngine);
		    	updateEngineLabel();

	        // initialize sound pool
	        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
		      
	        soundIds = new HashMap();
	        // Keys 5, 6 and 7 must match soundKeyV10, soundKeyV12 and soundKeyDefault, since
	        // playEngineSound looks them up by those fields.
	        soundIds.put(soundKeyV10, soundPool.load(this, R.raw.ca, 1));
	        soundIds.put(soundKeyV12, soundPool.load(this, R.raw.vu, 1));
	        soundIds.put(soundKeyDefault, soundPool.load(this, R.raw.sb, 1));

	    	indicator1000 = (ImageView) findViewById(R.id.ImageIndicator1000);
	    	indicator2000 = (ImageView) findViewById(R.id.ImageIndicator2000);
	    	indicator3000 = (ImageView) findViewById(R.id.ImageIndicator3000);
	    	indicator4000 = (ImageView) findViewById(R.id.ImageIndicator4000);
	    	indicator5000 = (ImageView) findViewById(R.id.ImageIndicator5000);
	    	indicator6000 = (ImageView) findViewById(R.id.ImageIndicator6000);
	    	indicator7000 = (ImageView) findViewById(R.id.ImageIndicator7000);
	    	
	    	// rpm is 0 at this point, so every indicator starts empty.
	    	updateIndicators(rpm);
	    	
	        serviceIntent = new Intent(this, EngineSoundService.class);    		

	    	final Button engineButton = (Button) findViewById(R.id.enginebtn);
	    	
	    	engineButton.setText(" ");
	    	engineButton.setBackgroundResource(R.drawable.playlogo);
	    	engineButton.setOnClickListener(new EngineButtonClickListener(this));
	    	
	    	//Create a new Handler object.
	        handler = new Handler();
	    	
	    	startToggle = (ToggleButton) findViewById(R.id.startbtn);
	    	startToggle.setOnClickListener(new EngineToggleListener(this));
	    	
	    	
	    	    	
	    	
	    }      
	    
	    
	    @Override
	    public void onDestroy() {
	    	  super.onDestroy();
	    	  stopService(serviceIntent);
	    	  // Removes any pending run of refreshTask so it cannot touch views after destroy.
	    	  handler.removeCallbacks(refreshTask);
	    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    	  soundPool.release();
	    	  if (rpmTimer != null) rpmTimer.cancel();
	    	  getSharedPreferences(this.prefsName, this.prefsMode).unregisterOnSharedPreferenceChangeListener(this);
	    }
	    
	    
	    
	    @Override
	    protected void onPause() {
	    	super.onPause();	    	
	   		sensorManager.unregisterListener(this);

	    	try {
	    		// unregisterReceiver throws if the receiver is not registered. The empty catch
	    		// lets onPause run to the end either way.
	    		unregisterReceiver(rpmReceiver);
	    	} catch (Exception e) { 
	    	}
	    	// The service is stopped on every pause, and the flags are cleared so later sensor
	    	// readings are ignored.
	    	stopService(serviceIntent);
	    	this.listening = false;
	    	this.receiverRegistration = false;
	    }

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

			this.accuracy = accuracy;

	    	
			// 0 unreliable, 1 low, 2 medium, 3 high
			switch (accuracy) {
				default:
					return;
				}
	    	
		}

	    @Override
	    public void onSensorChanged(SensorEvent event) {
	        // With TYPE_ORIENTATION, values[2] is the roll angle in degrees.
	        float roll = event.values[2];
	        // Readings are dropped unless both listening and tiltReady are true. onPause clears
	        // listening and a preference change clears tiltReady.
	        if ( this.listening == true) {
				// Locks on the activity so the throttle fields and the hold timer are not changed
				// while another block holding the same lock runs.
				synchronized (this) {
				   	if ( tiltReady == false ) { 
				   		return;
				   	}
					// The first reading after an engine start posts the gear tick, once.
					if (!braking) {
						braking = true;
						handler.removeCallbacks(refreshTask);
						handler.postDelayed(refreshTask, 50);
					}
					// Maps the roll angle to an RPM step per gear-machine tick. For example, roll
					// 0 gives |0 - 90| * 2.5 - 25 = 200, roll 30 gives 125, and roll 70 gives 25,
					// which the clamp below raises to 50.
					throttleStep = (int) ( Math.abs(roll - 90) * 2.5f - 25f );
					
					
					this.accelerating = true;
					
					// Caps the step at 200, so the usable range is 50 to 200 and the percentage
					// below runs from 0 to 100.
					if (throttleStep >= 200) {
						throttleStep = 200;
					}

					// A step of 50 or less counts as no throttle, so accelerating is cleared and
					// the gear machine moves to its coasting states. This must come after
					// accelerating is set true above, or every reading would count as throttle.
					if (throttleStep <= 50) {
						throttleStep = 50;
						this.accelerating = false;
					}
					
					// The status changes only once rpm is above 900. State 0 sets rpm to exactly
					// 900, so "IDLING" stays until the first rise.
					if ( rpm > 900) {
						if ( accelerating == true) {
							// For example, a step of 125 gives (75 / 150) * 100 = 50%, and
							// loopMultiplier = |50 - 100| / 11 + 1, about 5.5. Full throttle gives
							// 1, and a step of 51 gives about 10.
							float percentage = (((throttleStep - 50f) / 150f) * 100f);
							tiltPercent = (int) percentage;
							statusText.setText("ACCELERATING " + tiltPercent + "%");
							loopMultiplier = (Math.abs(percentage - 100f) / 11f) + 1f;
						}
						if ( accelerating == false) {
							statusText.setText("BRAKING");
						}
					}
					
					// restart the hold timer
					restartRpmTimer();
						
					// update the last tilt
					lastTilt = roll;
				}
	        }

	    }
	    
	    @Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    	
	    	// Both keys are re-read whatever key changed. The defaults apply when a key is absent.
	    	SharedPreferences mSharedPreferences = getSharedPreferences(this.prefsName, this.prefsMode);
    	    
	    	engineName = mSharedPreferences.getString("engine", "Shelby V8 engine sound");
	    	modeName = mSharedPreferences.getString("mode", "Manual");
	    	
	    	updateEngineLabel();
	    	// Sensor readings are ignored from here until tiltReady is set true again.
	    	tiltReady = false;
	    	resetGauges();

			
		}


}
