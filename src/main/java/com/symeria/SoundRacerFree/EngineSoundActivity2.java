/*
 * Simulates an automatic gearbox over a looping engine sound, with the revs, gear and rev lights
 * shown on screen. stepGear is a state machine: it reads currentRpm and the accelerating flag,
 * picks a new rpmTarget and loopSleep, and sends them to EngineSoundService through
 * startRpmService. RPM values come back as "com.symeria.updateui" broadcasts, which
 * handleRpmIntent turns into currentRpm, the counter text and the indicator lights. The engine
 * choice lives in shared preferences; a change listener relabels the engine and zeroes the
 * display. The service runs and the receiver is registered only between onResume and onPause.
 */
package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;

public class EngineSoundActivity2 extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
private SoundPool soundPool;
/**
 * Maps the three sound key ints below to the sample ids returned by SoundPool.load;
 * playEngineSound unboxes these values, so a missing key would throw.
 */
private HashMap soundIds;
TextView counterText;
TextView gearText;
String logTag = "TestLogging " + this.getClass().getSimpleName() + ", ";
Boolean started = false;
/**
 * Last RPM the state machine asked the service to reach; it is sent as the "RPM" extra only when
 * startRpmService is called.
 */
Integer rpmTarget = 0;
String emptyText = "";
ToggleButton startToggle;
/**
 * RPM last reported by the service through handleRpmIntent (or forced to 900 by state 0); every
 * stepGear branch decides from this value.
 */
Integer currentRpm = 0;
Integer minRpm = 30;
Integer rpmLimit = 100;
/**
 * Sent as the "loopSleep" extra; stepGear sets 10, 20 … 60 for accelerating in gears 1 to 6 and 1
 * for coasting and wait states.
 */
Integer loopSleep = 32;
Boolean paused = false;
public String packageName;
public String preferencesName;
Integer accelTarget = 0;
Integer brakeTarget = 0;
ProgressDialog progressDialog;
String pendingText = "";
Integer lastRpm = 0;
boolean accelerating = false;
boolean braking = false;
/**
 * State code for stepGear: tens digit is the gear, units 1 = accelerating, 2 = coasting, 3 and 4 =
 * wait states around a gear change, and 0 = start.
 */
int state = 0;
int gear = 0;

/**
 * These are map keys into soundIds, not resource ids or stream ids.
 */
int v10SoundKey = 5;
/**
 * The three stream id fields hold what SoundPool.play returned for the branch last taken in
 * playEngineSound.
 */
int streamId =0;
int v12SoundKey = 6;
int ferrariStreamId=0;
int v8SoundKey= 7;
int defaultStreamId=0;
float volume = 0;
float rate = 1.0f;
boolean loaded = false;
boolean ready= false;
Integer maxRpmLimit = 100;
Integer rpmFloor = 0;
float sfactor =24.4f;
String engineName;
String modeName;
TextView engineLabel;
ImageView engineImage;
Intent serviceIntent;
ImageView indicator1000;
ImageView indicator2000;
ImageView indicator3000;
ImageView indicator4000;
ImageView indicator5000;
ImageView indicator6000;
ImageView indicator7000;
Handler handler;
/**
 * MODE_PRIVATE is 0, so the sum equals the MODE_MULTI_PROCESS flag; the same mode is used for
 * every preference read so all reads open the same file the same way.
 */
int contextMode = Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS;



@Override
public void onCreate(Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);      
   // The layout must be set before any findViewById call, or every lookup below returns null.
   setContentView(R.layout.s);
   
       
   TextView txtMode = (TextView) findViewById(R.id.txtMode);
    	txtMode.setText("AUTOMATIC");
   // Keeps the display awake while this window is showing; onDestroy clears the flag.
   this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
   Typeface font = Typeface.createFromAsset(getAssets(), "DIGITALDREAMFAT.ttf");
   counterText = (TextView) findViewById(R.id.txtCounter);   
   counterText.setTypeface(font);   
 
 gearText = (TextView) findViewById(R.id.txtGear);
 gearText.setTypeface(font);
 

 
 
 // The preference file name is the package name plus "_SRPREFERENCES"; loadEngineName,
 // loadModeName and the change listener rebuild it from this field, so the field must be set
 // before any of them run.
 packageName = getApplicationContext().getPackageName();
  preferencesName = packageName + "_SRPREFERENCES";
 final SharedPreferences prefs = getSharedPreferences(preferencesName, contextMode);

 // From here any write to these preferences calls onSharedPreferenceChanged, which touches views;
 // all those views are found later in onCreate.
 prefs.registerOnSharedPreferenceChangeListener(this);

 
  // engineName must be loaded before updateEngineLabel and updateIndicators, because both pick
  // their branch by comparing this string.
  engineName = loadEngineName();
  modeName = loadModeName();	  
          
  // Both views are needed by updateEngineLabel on the next line; calling it earlier would
  // dereference null.
  engineLabel = (TextView) findViewById(R.id.txtEngine);
  engineImage = (ImageView) findViewById(R.id.imageEngine);
 updateEngineLabel();
  // set up engine sound array
   	
   	
    soundPool = new SoundPool(20,AudioManager.STREAM_MUSIC,100);
    soundIds = new HashMap();
    // load returns a sample id at once while decoding carries on in the background, so a play call
    // made too early can produce no sound.
    soundIds.put(v10SoundKey, soundPool.load(this, R.raw.ca,1));
    soundIds.put(v12SoundKey, soundPool.load(this, R.raw.vu,1));
    soundIds.put(v8SoundKey, soundPool.load(this, R.raw.sb,1));

// set up indicators
	 indicator1000 = (ImageView) findViewById(R.id.ImageIndicator1000);
	 indicator2000 = (ImageView) findViewById(R.id.ImageIndicator2000);
	 indicator3000 = (ImageView) findViewById(R.id.ImageIndicator3000);
	 indicator4000 = (ImageView) findViewById(R.id.ImageIndicator4000);
	 indicator5000 = (ImageView) findViewById(R.id.ImageIndicator5000);
	 indicator6000 = (ImageView) findViewById(R.id.ImageIndicator6000);
	 indicator7000 = (ImageView) findViewById(R.id.ImageIndicator7000);
	 updateIndicators(rpmTarget);       
	 
	 	 
    // intent for the rpm service
      serviceIntent = new Intent(this, EngineSoundService.class);    

	
   // engine button
    Button engineButton = (Button) findViewById(R.id.enginebtn);
    engineButton.setOnClickListener(new FinishClickListener(this));

     // refreshTask is removed from this handler in onDestroy, so the handler must exist before
     // anything posts to it.
     handler = new Handler();
        Button acceleratorButton = (Button)findViewById(R.id.autoacceleratorbtn);
        acceleratorButton.setOnTouchListener(new ButtonPressListener(this));
        
        // resetDisplay unchecks this toggle, so it must be assigned before a preference change can
        // arrive.
        startToggle = (ToggleButton) findViewById(R.id.startbtn);
        startToggle.setOnClickListener(new EngineToggleClickListener(this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    	// Stops the service and drops any pending refreshTask posts, which end its 100 ms loop.
    	stopService(serviceIntent);
    	handler.removeCallbacks(refreshTask);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // After release the pool can no longer play, so playEngineSound must not run once the
        // activity is destroyed.
        soundPool.release();
    }

    @Override
    public void onPause() {
        super.onPause();
    	try
    	{
    		// unregisterReceiver throws IllegalArgumentException when the receiver is not
    		// registered; the catch keeps a pause without a matching registration from crashing.
    		unregisterReceiver(receiver);
    	}
    	catch (Exception e)
    	{
        	// ignored
    	}
    	// The service is stopped on every pause and restarted in onResume, so the RPM loop only
    	// runs while the activity is in front.
    	stopService(serviceIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started without extras; RPM commands follow later through startRpmService.
        startService(serviceIntent);
        // Registered here and removed in onPause, so "com.symeria.updateui" broadcasts reach
        // handleRpmIntent only while the activity is resumed.
        registerReceiver(receiver, 
		  new IntentFilter("com.symeria.updateui"));
	    // Every resume shows the loading dialog again, even when the samples were already loaded
	    // in onCreate.
	    loadSounds();
    }
	

/**
 * DialogDismissThread dismisses the dialog 4.5 s later. Each onResume shows a new dialog and
 * overwrites progressDialog.
 */
private void loadSounds() {
	progressDialog = ProgressDialog.show(this, "", "LOADING SOUNDS...");
	new DialogDismissThread(this).start();
}

 
  
    /**
     * Reads the "engine" key, defaulting to "Shelby V8 engine sound", which matches no named
     * branch and so selects the V8 label, sound and light scale; it also sets the field as a side
     * effect.
     */
    private String loadEngineName() {
    	SharedPreferences appSettings = this.getSharedPreferences(preferencesName, contextMode);
    	engineName = appSettings.getString("engine", "Shelby V8 engine sound");
    	if(engineName==null){
    		engineName= appSettings.getString("engine", "Shelby V8 engine sound");
    	}
    	return engineName;
    }

    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) { 
    	SharedPreferences appSettings = getSharedPreferences(preferencesName, contextMode);  	
    	engineName = appSettings.getString("engine", "Shelby V8 engine sound");
    	modeName = appSettings.getString("mode", "Manual");
		
		updateEngineLabel();
		loaded = false;
		resetDisplay();
    }

    
    
    
    
    /**
     * Same read pattern as loadEngineName, for the "mode" key with default "Manual".
     */
    private String loadModeName() {
    	SharedPreferences appSettings = this.getSharedPreferences(preferencesName, contextMode);  	
    	modeName = appSettings.getString("mode", "Manual");
    	if(modeName==null){
    		modeName = appSettings.getString("mode", "Manual");
    	}
    	return modeName;
    }



    
	  /**
	   * Resets only the views: updateIndicators(0) empties all seven lights, the counter and gear
	   * read "0", and setChecked does not fire the toggle's click listener.
	   */
	  public void resetDisplay(){
		  updateIndicators(0);
		 
		  counterText.setText("0");
		  gearText.setText("0");
		  startToggle.setChecked(false);
		  		  		
	  }

	/**
	 * Chooses a sample by engineName: the Lamborghini, Lexus and Harley-Davidson names use the
	 * v10SoundKey sample, Ferrari uses v12SoundKey, anything else uses v8SoundKey. Each plays once
	 * at volume v on both channels, priority 1, with no loop, at the current rate.
	 */
	public void playEngineSound(float v) {
		
		if("Lamborghini V10 engine sound".equals(engineName)){
		 streamId = soundPool.play((Integer) soundIds.get(v10SoundKey), v, v, 
	    			   1,//priority 1 more prioritised
	    		       0,//loop mode 0=no loop, -1=loop
	    		       rate   //rate
	    		       );
		 try {
	    		    // Sleeps on whichever thread called this method, 500 ms here and 1000 ms in
	    		    // the Ferrari and default branches; a call from the UI thread freezes the
	    		    // screen for that long.
	    		    Thread.sleep(500L);
	    		} catch (InterruptedException e) {
	    		    e.printStackTrace();
	    		}
		}else if("Lexus V10J engine sound".equals(engineName)){
			 streamId = soundPool.play((Integer) soundIds.get(v10SoundKey), v, v, 
		    			   1,//priority 1 more prioritised
		    		       0,//loop mode 0=no loop, -1=loop
		    		       rate   //rate
		    		       );
			 try {
		    		    Thread.sleep(500L);
		    		} catch (InterruptedException e) {
		    		    e.printStackTrace();
		    		}      
        }else if("Ferrari V12 engine sound".equals(engineName)){
		 ferrariStreamId = soundPool.play((Integer) soundIds.get(v12SoundKey), v, v, 
	    			   1,//priority 1 more prioritised
	    		       0,//loop mode 0=no loop, -1=loop
	    		       rate   //rate
	    		       );
		 try {
	    		    Thread.sleep(1000L);
	    		} catch (InterruptedException e) {
	    		    e.printStackTrace();
	    		} 
		}else if("Harley-Davidson engine sound".equals(engineName)){
			 streamId = soundPool.play((Integer) soundIds.get(v10SoundKey), v, v, 
		    			   1,//priority 1 more prioritised
		    		       0,//loop mode 0=no loop, -1=loop
		    		       rate   //rate
		    		       );
			 try {
		    		    Thread.sleep(500L);
		    		} catch (InterruptedException e) {
		    		    e.printStackTrace();
		    		}      
      }else{
		 
 
		 defaultStreamId = soundPool.play((Integer) soundIds.get(v8SoundKey), v, v, 
	    			   1,//priority 1 more prioritised
	    		       0,//loop mode 0=no loop, -1=loop
	    		       rate   //rate
	    		       );
		 try {
	    		    Thread.sleep(1000L);
	    		} catch (InterruptedException e) {
	    		    e.printStackTrace();
	    		} 
		}		    		    		   
	 
	}

	/**
	 * Works in two passes: the first empties every light above r, the second switches on the
	 * lights below r in the colour scale of the selected engine. Example r = 4500 with the default
	 * V8: 6000 and 7000 are emptied, 1000–4000 turn green and 5000 yellow. At exactly r = 5000 the
	 * 6000 light is emptied and not relit, because the lighting tests use strict >.
	 */
	public void updateIndicators(Integer r){
		// reduce indicator lights in all cases at switch
		if (r<=6000){
			indicator7000.setImageResource(R.drawable.indicatorempty);
		};
		if (r<=5000){
			indicator6000.setImageResource(R.drawable.indicatorempty);
		};
		if (r<=4000){
			indicator5000.setImageResource(R.drawable.indicatorempty);
		};
		if (r<=3000){
			indicator4000.setImageResource(R.drawable.indicatorempty);
		};
		if (r<=2000){
			indicator3000.setImageResource(R.drawable.indicatorempty);
		};
		if (r<=1000){
			indicator2000.setImageResource(R.drawable.indicatorempty);
		};
		// Only r equal to 0 empties the first light; every positive r relights it below.
		if (r==0){
			indicator1000.setImageResource(R.drawable.indicatorempty);
		};
		
		//Logic with indicator lights
		if ("Lamborghini V10 engine sound".equals(engineName)){
			// turn lights on in all cases
			if (r>0){
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>1000){
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>2000){
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>3000){
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			};	
			if (r>4000){
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>5000){
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			};
			if (r>6000){
				indicator7000.setImageResource(R.drawable.indicatorred);
			};

		}else if ("Lexus V10J engine sound".equals(engineName)){
			// turn lights on in all cases
			if (r>0){
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>1000){
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>2000){
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>3000){
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			};	
			if (r>4000){
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>5000){
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			};
			if (r>6000){
				indicator7000.setImageResource(R.drawable.indicatorred);
			};

		}else if ("Ferrari V12 engine sound".equals(engineName)){
			// turn lights on in all cases
			if (r>0){
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>1000){
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>2000){
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>3000){
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			};	
			if (r>4000){
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>5000){
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			};
			if (r>6000){
				indicator7000.setImageResource(R.drawable.indicatorred);
			};
		
		}else if ("Harley-Davidson engine sound".equals(engineName)){
			// turn lights on in all cases
			if (r>0){
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>1000){
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>2000){
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>3000){
				indicator4000.setImageResource(R.drawable.indicatoryellow);
			};	
			if (r>4000){
				indicator5000.setImageResource(R.drawable.indicatorred);
			};
			if (r>5000){
				indicator6000.setImageResource(R.drawable.indicatorred);
			};
			if (r>6000){
				indicator7000.setImageResource(R.drawable.indicatorred);
			};
		
		}else{
			// we default to V8 scale
			// turn lights on in all cases
			if (r>0){
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>1000){
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>2000){
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			};
			if (r>3000){
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			};	
			if (r>4000){
				indicator5000.setImageResource(R.drawable.indicatoryellow);
			};
			if (r>5000){
				indicator6000.setImageResource(R.drawable.indicatorred);
			};
			if (r>6000){
				indicator7000.setImageResource(R.drawable.indicatorred);
			};
			
		}
	}
	
	/**
	 * Maps engineName to a display name and logo; any unmatched name, including the preference
	 * default, falls through to the final branch.
	 */
	public void updateEngineLabel(){
		if ("Lamborghini V10 engine sound".equals(engineName)){			
		engineLabel.setText("Lamborghini engine sound");
		engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v10_logo_113x150));
		
		}else if ("Lexus V10J engine sound".equals(engineName)){			
			engineLabel.setText("Lexus LFA engine sound");
			engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v10j_logo_113x150));
			
		}else if ("Ferrari V12 engine sound".equals(engineName)){			
			engineLabel.setText("Ferrari engine sound");
			engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v12_logo_113x150));
		
		}else if ("Harley-Davidson engine sound".equals(engineName)){			
			engineLabel.setText("Motorcycle engine sound");
			engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v2_logo_113x150));
		
		}else{			
			engineLabel.setText("Mustang engine sound");
			engineImage.setImageDrawable(getResources().getDrawable(R.drawable.v8_logo_113x150));
			
		}		

	}
	
	
	/**
	 * Sends rpmTarget and loopSleep as decimal strings in the "RPM" and "loopSleep" extras;
	 * startService on an already running service delivers each intent as a new command instead of
	 * starting a second instance.
	 */
	public void startRpmService(){
			Intent intent = new Intent(this, EngineSoundService.class);
	       intent.putExtra("RPM",  Integer.toString(rpmTarget));
	       intent.putExtra("loopSleep",  Integer.toString(loopSleep));      
	       startService(intent);
	}
	
	/**
	 * Advances the state machine by one step per call; RPM changes of 200 are asked for, and
	 * currentRpm only changes when the service reports back, so several calls may pass before a
	 * threshold is crossed.
	 */
	public void stepGear() {
	    Integer acceleration = 200;
	    Integer brake = 200;

	    switch (state){
	    case 0: //start. entry state from elsewhere.
	    	   // State 0 forces currentRpm to 900 without asking the service, then moves to first
	    	   // gear accelerating whether or not the throttle is held.
	    	   rpmTarget = 900;
	    	   currentRpm = 900;
	    	   state = 11;
	    	   gear = 1; 
	    	   gearText.setText(" "+Integer.toString(gear));
	    break;       
	    
	    //first gear
	    case 11: //First gear accelerating
	    	   //update UI
	    	   gear = 1;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   //target next state
	    	   if (!accelerating) {
	    	      state = 12;
	    	   }
	    	   //now up the revs
	    	   if (accelerating) {
	    		   //upchange to 2nd gear	 
	    		   if (currentRpm > 6500) {
	    		      state = 13;
	    		   }          
	    		   if (currentRpm <= 6500) {
	    			   rpmTarget = currentRpm + acceleration;
	    			     loopSleep = 10;
	    			     startRpmService();
	    	   }
	    	  }
	    	   break;    
	    case 12://first gear coasting
	    	   //update UI
	    	   gear = 1;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   //target next state
	    	   if (accelerating) {
	    	      state = 11;
	    	   }
	    	   if (!accelerating) {
	    		//brake
	    		   if (currentRpm<=900) {
	    		      state = 0;
	    		   }
	    		      
	    		   if (currentRpm > 900) {
	    			   rpmTarget = currentRpm - brake;
	    			      loopSleep = 1;
	    			      startRpmService();
	    	   }
	    	   }
	    	break;
	    // Upshift wait: while currentRpm is 4900 or more, 4900 is requested; once the reported RPM
	    // is 5000 or less the next gear's accelerating state is entered. Between 4900 and 5000
	    // both tests pass in the same call.
	    case 13://wait state
	    	   gear = 1;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 12;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm <= 5000) {
	    	         state = 21;
	    	      }
	    	      if (currentRpm>=4900) {
	    	        rpmTarget=4900;   
	    			loopSleep = 1;
	    		    startRpmService();
	    	      }
	    	   }	   
	    	break;
	    case 21: //second gear accelerating
	    	   gear = 2;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 22;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm > 6500) {
	    	         state = 23;
	    	      }          
	    	      if (currentRpm <= 6500) {
	    	    	  rpmTarget = currentRpm + acceleration;
	    	          loopSleep = 20;
	    	          startRpmService();
	    	   }
	    	 } 
	    	break;   
	    case 22: //second gear coasting
	    	   gear = 2;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 21;
	    	   }
	    	   if (!accelerating) {
	    		  //consider upshift
	    		  if (currentRpm <= 5000) {
	    			 rpmTarget = 6500;
	    	         state = 24;
	    		  }
	    		  //continue slowly
	    		  if (currentRpm > 5000) {
	    			  rpmTarget = currentRpm - brake;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;     
        case 23: //wait state
	    	   gear = 2;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 22;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm <= 5000) {
	    	         state = 31;
	    	      }
	    	      if (currentRpm>=4900) {
	    	        rpmTarget=4900;   
	    			loopSleep = 1;
	    		    startRpmService();
	    	      }
	    	   }	   
	    	break;
        // State 24 asks for 5700 while below 5400 and drops to first gear coasting once 5600 is
        // reported. Example: coasting in 2nd at 5000 gives rpmTarget 6500 and state 24, the next
        // call sends 5700, and a report of 5600 or more leads to state 12.
        case 24: //wait state
	    	   gear = 2;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 21;
	    	   }
	    	   if (!accelerating) {
	    		  //fall back
	    		  if (currentRpm >= 5600) {
	    	         state = 12;
	    		  }
	    		  //bump it back up
	    		  if (currentRpm < 5400) {
	    			 rpmTarget = 5700;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;    
        case 31: //third gear accelerating
	    	   gear = 3;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 32;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm > 6500) {
	    	         state = 33;
	    	      }          
	    	      if (currentRpm <= 6500) {
	    	    	  rpmTarget = currentRpm + acceleration;
	    	    	  loopSleep = 30;
		    		  startRpmService();	    	      
	    	      }
	    	 } 
	    	break;   
	    case 32: //third gear coasting
	    	   gear = 3;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 31;
	    	   }
	    	   if (!accelerating) {
	    		  //consider upshift
	    		  if (currentRpm <= 5000) {
	    			 rpmTarget = 6500;
	    	         state = 34;
	    		  }
	    		  //continue slowly
	    		  if (currentRpm > 5000) {
	    			  rpmTarget = currentRpm - brake;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;     
        case 33: //wait state
	    	   gear = 3;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 32;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm <= 5000) {
	    	         state = 41;
	    	      }
	    	      if (currentRpm>=4900) {
	    	        rpmTarget=4900;   
	    			loopSleep = 1;
	    		    startRpmService();
	    	      }
	    	   }	   
	    	break;
        case 34: //wait state
	    	   gear = 3;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  // The accelerating exit from state 34 goes to second gear accelerating, one gear
	    		  // down; states 44, 54 and 64 likewise lead to the accelerating state one gear
	    		  // below.
	    		  state = 21;
	    	   }
	    	   if (!accelerating) {
	    		  //fall back
	    		  if (currentRpm >= 5700) {
	    	         state = 22;
	    		  }
	    		  //bump it back up
	    		  if (currentRpm < 5500) {
	    			 rpmTarget = 5800;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;    
        case 41: //fourth gear accelerating
	    	   gear = 4;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 42;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm > 6500) {
	    	         state = 43;
	    	      }          
	    	      if (currentRpm <= 6500) {
	    	    	  rpmTarget = currentRpm + acceleration;
	    	    	  loopSleep = 40;
		    		  startRpmService();	    	      
	    	      }
	    	 } 
	    	break;   
	    case 42: //fourth gear coasting
	    	   gear = 4;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 41;
	    	   }
	    	   if (!accelerating) {
	    		  //consider upshift
	    		  if (currentRpm <= 5000) {
	    			 rpmTarget = 6500;
	    	         state = 44;
	    		  }
	    		  //continue slowly
	    		  if (currentRpm > 5000) {
	    			  rpmTarget = currentRpm - brake;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;     
        case 43: //wait state
	    	   gear = 4;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 42;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm <= 5000) {
	    	         state = 51;
	    	      }
	    	      if (currentRpm>=4900) {
	    	        rpmTarget=4900;   
	    			loopSleep = 1;
	    		    startRpmService();
	    	      }
	    	   }	   
	    	break;
        case 44: //wait state
	    	   gear = 4;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 31;
	    	   }
	    	   if (!accelerating) {
	    		  //fall back
	    		  if (currentRpm >= 5800) {
	    	         state = 32;
	    		  }
	    		  //bump it back up
	    		  if (currentRpm < 5500) {
	    			 rpmTarget = 5900;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;    
        case 51: //fifth gear accelerating
	    	   gear = 5;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 52;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm > 6500) {
	    	         state = 53;
	    	      }          
	    	      if (currentRpm <= 6500) {
	    	    	  rpmTarget = currentRpm + acceleration;
	    	    	  loopSleep = 50;
		    		  startRpmService();	    	      
	    	      }
	    	 } 
	    	break;   
	    case 52: //fifth gear coasting
	    	   gear = 5;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 51;
	    	   }
	    	   if (!accelerating) {
	    		  //consider upshift
	    		  if (currentRpm <= 5000) {
	    			 rpmTarget = 6500;
	    	         state = 54;
	    		  }
	    		  //continue slowly
	    		  if (currentRpm > 5000) {
	    			  rpmTarget = currentRpm - brake;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;     
        case 53: //wait state
	    	   gear = 5;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 52;
	    	   }
	    	   if (accelerating) {
	    	      if (currentRpm <= 5000) {
	    	         state = 61;
	    	      }
	    	      if (currentRpm>=4900) {
	    	        rpmTarget=4900;   
	    			loopSleep = 1;
	    		    startRpmService();
	    	      }
	    	   }	   
	    	break;
        case 54: //wait state
	    	   gear = 5;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 41;
	    	   }
	    	   if (!accelerating) {
	    		  //fall back
	    		  if (currentRpm >= 5900) {
	    	         state = 42;
	    		  }
	    		  //bump it back up
	    		  if (currentRpm < 5500) {
	    			 rpmTarget = 6000;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;    
        case 61: //sixth gear accelerating
	    	   gear = 6;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (!accelerating) {
	    	      state = 62;
	    	   }
	    	   if (accelerating) {
	    	      // Sixth gear has no wait state above 6500: the state stays at 61 and no further
	    	      // rise is requested. Any state value without a case leaves everything unchanged.
	    	      if (currentRpm > 6500) {
	    	    	 //no gain on hold
	    	      }          
	    	      if (currentRpm <= 6500) {
	    	    	  rpmTarget = currentRpm + acceleration;
	    	    	  loopSleep = 60;
		    		  startRpmService();	    	      
	    	      }
	    	 } 
	    	break;   
	    case 62: //sixth gear coasting
	    	   gear = 6;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 61;
	    	   }
	    	   if (!accelerating) {
	    		  //consider upshift
	    		  if (currentRpm <= 5000) {
	    			 rpmTarget = 6500;
	    	         state = 64;
	    		  }
	    		  //continue slowly
	    		  if (currentRpm > 5000) {
	    			  rpmTarget = currentRpm - brake;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break;     
        case 64: //wait state
	    	   gear = 6;
	    	   gearText.setText(" "+Integer.toString(gear));
	    	   if (accelerating) {
	    		  state = 51;
	    	   }
	    	   if (!accelerating) {
	    		  //fall back
	    		  if (currentRpm >= 6400) {
	    	         state = 52;
	    		  }
	    		  //bump it back up
	    		  if (currentRpm <= 5500) {
	    			 rpmTarget = 6500;
		    		  loopSleep = 1;
		    		  startRpmService();
	    		  }
	    	   }
	    	break; 
	    	}   
	}
	
		  
void handleRpmIntent(Intent intent){
// Take received rpm value from RPM service and update display
		String sRpm = intent.getStringExtra("sRPM");
		// The raw string is shown before parsing, so an unparseable value still appears on the
		// counter.
		counterText.setText(sRpm);

 try {
   // Integer.parseInt throws NumberFormatException for null as well as for bad text, so a missing
   // "sRPM" extra leaves currentRpm, and the lights drawn from it, at the previous value.
   currentRpm = Integer.parseInt(sRpm);
 } catch (NumberFormatException e) {
		      System.out.println("Could not parse " + e);
 }
		
		 updateIndicators(currentRpm);	 
		 lastRpm = currentRpm;
		 
	}
	
	/**
	 * Created at field initialization; registered without a Handler, so onReceive runs on the main
	 * thread and may update views directly.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	handleRpmIntent(intent);
	    }

	};
	
	/**
	 * Built during field initialization, so it holds this activity before onCreate has found any
	 * views.
	 */
	Runnable refreshTask = new PeriodicRefresher(this);


 
}
