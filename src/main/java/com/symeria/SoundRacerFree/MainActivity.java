/*
 * Drives a tachometer screen for a sound-playing engine service: an RPM counter, seven indicator
 * lamps, a seek bar, a start toggle and an engine label and logo chosen from the "engine"
 * preference. onResume resets the display, starts EngineSoundService, registers rpmReceiver for
 * "com.symeria.updateui" broadcasts and shows the loading dialog; onPause undoes the receiver and
 * service. Each broadcast goes to updateRpmFromService, which, only while active is true, copies
 * the "sRPM" text to the counter, lamps and seek bar. Closing the dialog posts rpmReset, which
 * arms a 300 ms timer that sets enabled. Any preference change reloads the engine and mode, clears
 * active and resets the display.
 */
package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements OnSharedPreferenceChangeListener {

    String logTag = "TestLogging " + this.getClass().getSimpleName() + ", " ; 
	Boolean debugEnabled = false;  
	
	public String packageName;
	public String prefsName;
	private SoundPool soundPool;
	/**
	 * Raw map from the key fields soundKeyV10, soundKeyV12 and soundKeyDefault (5, 6, 7) to the
	 * sample ids SoundPool.load returned in onCreate; values come back as Object and are cast to
	 * Integer in playEngineSound.
	 */
	private HashMap soundIds;
	ProgressDialog loadingDialog;
	
	Intent serviceIntent;
	
	//local status and control variables
	Integer rpmTarget = 0;
	
	String displayText = "";
	Boolean enabled = false;
	Integer spareCounter = 0;
	Integer spareValue = 0;
	
	String emptyText = ""; 
	
	Integer lastRpm = 0;
	Integer rampRate = 20; 
	
	String pendingText = ""; 
	boolean resetPending = false;
	
	/**
	 * The Lamborghini, Lexus and Harley-Davidson branches of playEngineSound all play the sample
	 * stored under this key and record their stream in activeStreamId.
	 */
	int soundKeyV10 = 5;
	int activeStreamId = 0;
	int soundKeyV12 = 6;
	int ferrariStreamId = 0;
	int soundKeyDefault = 7;
	int defaultStreamId = 0;
	
	float volumeOffset = 0;
	/**
	 * Passed as the rate argument of SoundPool.play, where 1.0 means normal playback speed.
	 */
	float playbackRate = 1.0f;
	float volume = 0;

	//slider ramp: RpmSeekBarListener and RpmTicker
	boolean rpmRamping = false;
	Runnable rpmTicker = new RpmTicker(this);
	Integer rpmDecayStep = 100;
	int lastProgress = 0;
	int progressFromRpm = 0;

	//variables for engine active status
	boolean active = false;
	boolean ignitionPressed = false;
	
	//RPM algorithm variables
	Integer maxRpm = 100;
	//Variablen
	Integer rpmValue = 0;
	Integer spareRpm = 0;
	//RPM --> Seekbar: (rpm - 900) / rpmScale
	float rpmScale = 24.4f;
	
	boolean verbrennungsZyklusFlag = false;
	
	//Interval for Toggle Timer
	private int timerDelay = 300;
	
	/**
	 * Created during field initialisation, so it is bound to the Looper of the thread that builds
	 * the activity, the main thread, and runnables posted from secondDialogDismissThread run
	 * there.
	 */
	final Handler handler = new Handler();
	int spareIndex = 0;
	int soundfileIndex = 0;
	
    //Broadcast Receiver um Intent von Service zu empfangen
    BroadcastReceiver rpmReceiver = new BroadcastReceiver(){  
     	  // A receiver registered with registerReceiver and no Handler runs onReceive on the main
     	  // thread, so the view updates below may touch widgets directly.
     	  @Override
     	  public void onReceive(Context context, Intent intent) {  
            //Update UI
            updateRpmFromService(intent);
        }  
     	};

    /**
     * If the "sRPM" extra does not parse as an integer, the counter still shows the raw text but
     * rpmValue keeps its previous number, so the lamps, bar and lastRpm repeat the last good
     * reading.
     */
    void updateRpmFromService(Intent intent) {
        if(active){
            displayText = intent.getStringExtra("sRPM");
       	  	rpmCounterView.setText(displayText);
       	  	
        	try {
				rpmValue = Integer.parseInt(displayText);
			} catch (NumberFormatException nfe) {
				System.out.println("Could not parse " + nfe);
				}
			
			//ändern der Gangindikation
			updateIndicators(rpmValue);
			
			// Worked example: an RPM of 3340 gives (3340 - 900) / 24.4 = 100 as progress; anything
			// under 900 gives a negative progress.
			rpmSeekBar.setProgress((int) ((rpmValue - 900) / rpmScale));
        	// RpmTicker reads lastRpm as the RPM of its previous tick.
        	lastRpm=rpmValue;
           }
    }

     /**
      * Posted once the loading dialog closes. After redrawing the counter it arms the timer that
      * sets enabled.
      */
     Runnable rpmReset = new Runnable() {
        
        // Clears the counter and then writes back the last received text, so the display is
        // redrawn once the dialog is gone.
        public void run() {
            rpmCounterView.setText(emptyText);
            rpmCounterView.setText(displayText);
            //Timer für enable Flag aufsetzen
            scheduleEnableFlag();
            
        }
     };
     
     //Timer für enable Flag
     Timer enableTimer = null;
     
     /**
      * Cancels any earlier timer, so only one is pending. enabled becomes true 300 ms later on the
      * Timer's own thread.
      */
     final void scheduleEnableFlag() {
         
         //Reset timer wenn vorhanden
         if (enableTimer != null) {
             // cancel stops the old timer thread and purge drops its queued task, so an earlier
             // schedule cannot set enabled on its own.
             enableTimer.cancel();
             enableTimer.purge();
         }
         
         // resetPending is cleared here, at the moment the new enable timer is armed.
         resetPending = false;
         enableTimer = new Timer();
         enableTimer.schedule(new TimerTask() {
             
             @Override
             public void run() {
                 enabled = true;
             }
         }, timerDelay);
     }
     
     //TextView für RPM Wert
	TextView rpmCounterView;
	TextView engineLabel;
	//indicators
	ImageView indicator1000;
	ImageView indicator2000;
	ImageView indicator3000;
	ImageView indicator4000;
	ImageView indicator5000;
	ImageView indicator6000;
	ImageView indicator7000;
	//ImageView
	ImageView engineLogo;
	ToggleButton startToggle;
	SeekBar rpmSeekBar;
	
	//preferences
	String engineName;
	String modeName;
	/**
	 * MODE_MULTI_PROCESS makes each getSharedPreferences call re-check the file for writes made by
	 * other processes, which all four activities rely on by using the same mode.
	 */
	int prefsMode = Context.MODE_MULTI_PROCESS;
	/**
	 * The default "Shelby V8 engine sound" matches no named branch, so it falls to the else
	 * branches that show the Mustang label, use the default lamp colours and play the
	 * soundKeyDefault sample.
	 */
	private String loadEngineName() {

		SharedPreferences appSettings = getSharedPreferences(prefsName,
				prefsMode);
		engineName = appSettings.getString("engine", "Shelby V8 engine sound");
		if (engineName == null) {
			engineName = appSettings.getString("engine", "Shelby V8 engine sound");
			
		}
		return engineName;

	}

	private String loadModeName() {

		SharedPreferences appSettings = getSharedPreferences(prefsName,
				prefsMode);
		modeName = appSettings.getString("mode", "Manual");
		if (modeName == null) {
			modeName = appSettings.getString("mode", "Manual");
		}
		return modeName;

	}

	/**
	 * The samples themselves are queued in onCreate; this only shows the modal dialog and starts
	 * the thread that closes it after about one second and posts rpmReset.
	 */
	private void loadSounds() {

		//alert dialog
		loadingDialog = ProgressDialog.show(MainActivity.this, "", "LOADING SOUNDS...");
		Thread t = new secondDialogDismissThread();
		t.start();

	}

	/**
	 * Passing 0 to updateIndicators empties all seven lamps and lights none, since every lighting
	 * test needs rpm above 0; rpmTarget and active are left unchanged.
	 */
	public void resetDisplay() {
		

		updateIndicators(0);
		rpmSeekBar.setProgress(0);
		rpmCounterView.setText("0");
		startToggle.setChecked(false);
	} 
	
	/**
	 * sound is used as both left and right volume, with priority 1, no loop and rate playbackRate;
	 * afterwards the calling thread sleeps 500 ms for the V10-keyed engines and 1000 ms otherwise,
	 * blocking whichever thread called it.
	 */
	public void playEngineSound(float sound) {
		
		if ("Lamborghini V10 engine sound".equals(engineName)) {

			//hier die lautstärkeanpassung
			activeStreamId = soundPool.play(((Integer) soundIds.get(soundKeyV10)).intValue(), sound, sound, 1, 0, playbackRate);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			
			
		}else if ("Lexus V10J engine sound".equals(engineName)) {

			//hier die lautstärkeanpassung
			activeStreamId = soundPool.play(((Integer) soundIds.get(soundKeyV10)).intValue(), sound, sound, 1, 0, playbackRate);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			
			
		}else if ("Ferrari V12 engine sound".equals(engineName)) {
			
			// Only this branch stores into ferrariStreamId and only the else branch into
			// defaultStreamId; every other engine overwrites activeStreamId.
			ferrariStreamId = soundPool.play(((Integer) soundIds.get(soundKeyV12)).intValue(), sound, sound, 1, 0, playbackRate);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			
		}else if ("Harley-Davidson engine sound".equals(engineName)) {

			//hier die lautstärkeanpassung
			activeStreamId = soundPool.play(((Integer) soundIds.get(soundKeyV10)).intValue(), sound, sound, 1, 0, playbackRate);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			
		}else {
			defaultStreamId = soundPool.play(((Integer) soundIds.get(soundKeyDefault)).intValue(), sound, sound, 1, 0, playbackRate);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

	} 
		
	}

	/**
	 * Two passes: the first empties each lamp whose threshold the RPM does not exceed, the second
	 * lights lamps with colours picked by engine. Lamp N is lit when rpm > N - 1000; the 1000 lamp
	 * empties only at exactly 0. Example for Harley-Davidson at 3500: lamps 5000 to 7000 empty,
	 * 1000 to 3000 green, 4000 yellow.
	 */
	public void updateIndicators(Integer rpm) {

		
			if (rpm <= 6000) {
				indicator7000.setImageResource(R.drawable.indicatorempty);
			}
			if (rpm <= 5000) {
				indicator6000.setImageResource(R.drawable.indicatorempty);
			} 
			if (rpm <= 4000) {
				indicator5000.setImageResource(R.drawable.indicatorempty);
			} 
			if (rpm <= 3000) {
				indicator4000.setImageResource(R.drawable.indicatorempty);
			} 
			if (rpm <= 2000) {
				indicator3000.setImageResource(R.drawable.indicatorempty);
			} 
			if (rpm <= 1000) {
				indicator2000.setImageResource(R.drawable.indicatorempty);
			}
			if (rpm == 0) {
				indicator1000.setImageResource(R.drawable.indicatorempty);
			}
		
		// Lamborghini, Lexus and Ferrari share one scale: green up to the 5000 lamp, yellow 6000,
		// red 7000.
		if ("Lamborghini V10 engine sound".equals(engineName)) {
			if (rpm > 0) {
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 1000) {
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 2000) {
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 3000) {
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 4000) {
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 5000) {
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			}
			if (rpm > 6000) {
				indicator7000.setImageResource(R.drawable.indicatorred);
			}
			
		
		}else if ("Lexus V10J engine sound".equals(engineName)) {
			if (rpm > 0) {
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 1000) {
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 2000) {
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 3000) {
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 4000) {
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 5000) {
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			}
			if (rpm > 6000) {
				indicator7000.setImageResource(R.drawable.indicatorred);
			}
			
		}else if ("Ferrari V12 engine sound".equals(engineName)) {
			if (rpm > 0) {
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 1000) {
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 2000) {
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 3000) {
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 4000) {
				indicator5000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 5000) {
				indicator6000.setImageResource(R.drawable.indicatoryellow);
			}
			if (rpm > 6000) {
				indicator7000.setImageResource(R.drawable.indicatorred);
			}
			
		
		}else if ("Harley-Davidson engine sound".equals(engineName)) {
			// The motorcycle scale turns yellow earlier, at the 4000 lamp, and red from the 5000
			// lamp up.
			if (rpm > 0) {
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 1000) {
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 2000) {
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 3000) {
				indicator4000.setImageResource(R.drawable.indicatoryellow);
			}
			if (rpm > 4000) {
				indicator5000.setImageResource(R.drawable.indicatorred);
			}
			if (rpm > 5000) {
				indicator6000.setImageResource(R.drawable.indicatorred);
			}
			if (rpm > 6000) {
				indicator7000.setImageResource(R.drawable.indicatorred);
			}
			
		
		
		}else {
			// Any other engine name: green up to the 4000 lamp, yellow 5000, red 6000 and 7000.
			if (rpm > 0) {
				indicator1000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 1000) {
				indicator2000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 2000) {
				indicator3000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 3000) {
				indicator4000.setImageResource(R.drawable.indicatorgreen);
			}
			if (rpm > 4000) {
				indicator5000.setImageResource(R.drawable.indicatoryellow);
			}
			if (rpm > 5000) {
				indicator6000.setImageResource(R.drawable.indicatorred);
			}
			if (rpm > 6000) {
				indicator7000.setImageResource(R.drawable.indicatorred);
			}
			
		}
		
		 
	}

	
	/**
	 * Maps the stored engine name to a shorter label and a logo drawable; engineLabel and
	 * engineLogo must already be assigned.
	 */
	public void updateEngineLabel() {
		 
		if ("Lamborghini V10 engine sound".equals(engineName)) {
			engineLabel.setText("Lamborghini engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v10_logo_113x150));
			
		}else if ("Lexus V10J engine sound".equals(engineName)) {
			engineLabel.setText("Lexus LFA engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v10j_logo_113x150));
		
		}else if ("Ferrari V12 engine sound".equals(engineName)) {
			engineLabel.setText("Ferrari engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v12_logo_113x150));
		
		
		}else if ("Harley-Davidson engine sound".equals(engineName)) {
			engineLabel.setText("Motorcycle engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v2_logo_113x150));
			
		
		}else {
			engineLabel.setText("Mustang engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v8_logo_113x150));
		}
		
		 
	}

	/**
	 * Shows the RPM just asked for on the counter and the lamps.
	 */
	public void updateRpmView() {
		rpmCounterView.setText(Integer.toString(rpmTarget));
		updateIndicators(rpmTarget);
	}

	//Service starten
	public void sendRpmCommand(){
		 
		Intent serviceIntent = new Intent(MainActivity.this,
				EngineSoundService.class);
		serviceIntent.putExtra("RPM",Integer.toString(rpmTarget));
		serviceIntent.putExtra("loopSleep",Integer.toString(rampRate));
		startService(serviceIntent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Every findViewById call below depends on the views of this layout, so it must be set
		// first.
		setContentView(R.layout.a);
		//bleibt immer an
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		  TextView modeText = (TextView) findViewById(R.id.txtMode);
		  // The mode text is fixed to "MANUAL" here; modeName is loaded but not shown.
		  modeText.setText("MANUAL");
		  
		//digital font 
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"DIGITALDREAMFAT.ttf");
		//TextView
		rpmCounterView = (TextView) findViewById(R.id.txtCounter);
		rpmCounterView.setTypeface(tf);
		
		packageName = getApplicationContext().getPackageName();
		// The three preference activities build the same file name, so all of them read and write
		// one shared file.
		prefsName = packageName + "_SRPREFERENCES";
		//preferences listener
		SharedPreferences appSettings = getSharedPreferences(
				prefsName, prefsMode);
		appSettings.registerOnSharedPreferenceChangeListener(this);
		
		engineName = loadEngineName(); 
		modeName = loadModeName(); 
		engineLabel = (TextView) findViewById(R.id.txtEngine);
		engineLogo = (ImageView) findViewById(R.id.imageEngine);
		// Must follow the two findViewById calls above it, because updateEngineLabel writes into
		// those views.
		updateEngineLabel();
		
		// Up to 20 simultaneous streams on the music stream; load returns ids at once and decodes
		// in the background.
		soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);
		soundIds = new HashMap();
		soundIds.put(soundKeyV10, soundPool.load(MainActivity.this, R.raw.ca, 1));
		soundIds.put(soundKeyV12, soundPool.load(MainActivity.this, R.raw.vu, 1));
		soundIds.put(soundKeyDefault, soundPool.load(MainActivity.this, R.raw.sb, 1));
		
		//indicators
		indicator1000 = (ImageView) findViewById(R.id.ImageIndicator1000);
		indicator2000 = (ImageView) findViewById(R.id.ImageIndicator2000);
		indicator3000 = (ImageView) findViewById(R.id.ImageIndicator3000);
		indicator4000 = (ImageView) findViewById(R.id.ImageIndicator4000);
		indicator5000 = (ImageView) findViewById(R.id.ImageIndicator5000);
		indicator6000 = (ImageView) findViewById(R.id.ImageIndicator6000);
		indicator7000 = (ImageView) findViewById(R.id.ImageIndicator7000);
		
		// Runs after all seven indicator fields are assigned; rpmTarget is still 0 here, so every
		// lamp starts empty.
		updateIndicators(rpmTarget);

		// Service Intent
		serviceIntent = new Intent(MainActivity.this, 
				  EngineSoundService.class);
		

        Button enginebtn = (Button) findViewById(R.id.enginebtn);		
		enginebtn.setOnClickListener(new OnClickListener(){
			 
			public void onClick(View v) {
				
				//Activity ends
				MainActivity.this.finish(); 
				
			}
					
		});
        
		//SeekBar
		rpmSeekBar = (SeekBar) findViewById(R.id.seekBar1);
		
		rpmSeekBar.setOnSeekBarChangeListener(new RpmSeekBarListener(this));
					
		
		//Aktiv Checkbox
		startToggle = (ToggleButton) findViewById(R.id.startbtn);
				 				
		startToggle.setOnClickListener(new SecondEngineToggleListener(this));

	}

	
	 //Activity wird geschlossen
    @Override
    public void onDestroy(){
            // After soundPool.release() the pool must not be played again, so playEngineSound
            // cannot be used once this has run.
            super.onDestroy();
            // clean up
            stopService(serviceIntent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            soundPool.release();
    }

    //Activity wird versteckt
    @Override
    public void onPause(){
    	  super.onPause();    	 
    	  
    	  //unregister receiver
    	  try{
    	  // Throws IllegalArgumentException if the receiver is not registered, which the empty
    	  // catch swallows.
    	  unregisterReceiver(this.rpmReceiver);
    	  	}catch(Exception e){
    	  		//ignore; if receiver not registered
    	  	}
    	   
    	  //stop service
    	  stopService(serviceIntent);
    	  
    }
    
    //Activity wird fokusiert
    @Override
    public void onResume(){
    	   // Pairs with onPause: the display is reset before the service starts, so broadcasts
    	   // arriving after registration overwrite a zeroed screen; the loading dialog is shown
    	   // again on every resume.
    	   super.onResume();
    	   //reset values:
    	   resetDisplay();
    	   //start service
    	   startService(serviceIntent);
    	   //receiver registrieren
    	   registerReceiver(rpmReceiver, new IntentFilter("com.symeria.updateui"));
    	   loadSounds();
    	   
    }

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key) {
		// Ignores the key and the passed prefs and reloads both values from the shared file;
		// clearing active makes updateRpmFromService drop broadcasts until active is set again.
		SharedPreferences appSettings = getSharedPreferences(
				prefsName, prefsMode);
		engineName = appSettings.getString("engine", "Shelby V8 engine sound");
		modeName = appSettings.getString("mode", "Manual");
		
		active = false;
		resetDisplay();
		updateEngineLabel();
		
		
	}
	
	/**
	 * Sleeps about one second (an interrupt only shortens the wait), then closes the dialog and
	 * hands rpmReset to handler so it runs on the main thread.
	 */
	class secondDialogDismissThread extends Thread { 
		public void run() { 

			try {
				Thread.sleep(1000); 
			} catch (InterruptedException e) {
				// Ignore 
			} 
		
			loadingDialog.dismiss();
			handler.post(rpmReset);
		}
	}
	
}
