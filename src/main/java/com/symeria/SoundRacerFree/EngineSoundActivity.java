/*
 * Turns engine RPM readings, given as text, into commands for EngineSoundService and into a
 * seven-step on-screen RPM gauge for the OBD-II screen. Engine choice, drive mode and RPM factor
 * are read from a preference file named after the package, and onSharedPreferenceChanged rereads
 * them when that file changes. actOnRpmValue measures how often readings arrive, scales each
 * reading by the factor, and clamps it to 900–6500. When the result moves more than 50 from the
 * last value sent, it passes the new RPM and a per-step delay to the sound service. onCreate must
 * wire views and preferences before any of this runs, and onPause stops both services, unregisters
 * receivers and resets the display.
 */
package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * Implements OnSharedPreferenceChangeListener so that onCreate can register this instance on the
 * preference file named by prefsName.
 */
public class EngineSoundActivity extends Activity implements
		OnSharedPreferenceChangeListener
{

	private SoundPool soundPool;
	/**
	 * Maps the int keys v10SoundKey (5), v12SoundKey (6) and defaultSoundKey (7) to the sample IDs
	 * returned by SoundPool.load in onCreate. playEngineSound casts get() to Integer and unboxes
	 * it, so a key with no entry would throw NullPointerException there.
	 */
	private HashMap soundIds;
	

	
	public String packageName;
	public String prefsName;
	String versionName;
	String versionLabel;
	SharedPreferences prefs;
	ProgressBar triesProgress;
	TextView rpmCounterView;
	/**
	 * Built from the runtime class's simple name; the Log.d calls that use it run only when
	 * debugEnabled is true, and it starts false.
	 */
	String logTag = "TestLogging " + this.getClass().getSimpleName() + ", ";
	Boolean debugEnabled = false;
	
	/**
	 * Starts at the 900 floor that actOnRpmValue clamps to; after each sent step it holds the
	 * scaled, clamped value passed to the sound service.
	 */
	Integer currentRpm = 900;
	String lastRpmReadRate;
	
	
	String displayText = "";
	/**
	 * Last RPM sent to the sound service. It starts at 800, so the first scaled reading, which is
	 * at least 900, differs by at least 100 and clears the 50 dead band.
	 */
	Integer targetRpm = 800;
	Integer pendingRpm = 0;
	/**
	 * Last value parsed in updateRpmFromIntent; when the extra fails to parse it keeps its earlier
	 * value.
	 */
	Integer readRpm = 0;
	
	String protocol;
	Integer rpmSampleCount = 30;
	Integer rpmThrottle = 100;
	/**
	 * Delay per RPM step handed to the sound service; actOnRpmValue keeps it within 1..200 ms.
	 */
	Integer loopSleepMs = 32;
	Boolean connectFailed = false;
	Integer rpmBaseA = 0;
	Integer rpmBaseB = 0;
	String statusText = "";
	ImageView btIcon;
	ImageView obdIcon;
	ImageView carIcon;
	TextView engineNameView;
	TextView rpmFactorView;

	ImageView engineLogo;
	
	ToggleButton startToggle;
	
	private static Date startupDate = new Date(System.currentTimeMillis());
	TextView messageView;
	String engineSound;
	String driveMode;
	String rpmFactor;
	
	String engineRpmFactor;
	String motorcycleRpmFactor;
	
	/**
	 * Static, so it is shared by every instance; onCreateDialog copies it into a String[], so each
	 * element must be a String or toArray throws ArrayStoreException.
	 */
	public static List bluetoothDevices = new ArrayList();

	
	
	Intent soundServiceIntent;
	Intent bluetoothServiceIntent;
	Integer previousRpm = 0;
	
	boolean isPaused = false;
	boolean isStarted = false;
	int pendingCount = 0;
	int errorCount = 0;
	int v10SoundKey = 5;
	int activeStreamId = 0;
	int v12SoundKey = 6;
	int ferrariStreamId = 0;
	int defaultSoundKey = 7;
	int defaultStreamId = 0;
	float volume = 0;
	float playbackRate = 1.0f;
	boolean resetPending = false;
	boolean pausedFlag = false;
	Integer maxRpmLimit = 100;
	Integer minRpmLimit = 0;
	float speedFactor = 24.4f;
	private static boolean soundReady = true;
	private static boolean indicatorsReady = true;
	/**
	 * MODE_MULTI_PROCESS makes getSharedPreferences reload the file when it was changed by another
	 * process, so each loader here sees current values.
	 */
	int prefsMode = Context.MODE_MULTI_PROCESS;
	
	boolean obdRunning = false;
	boolean btRunning = false;
	float lastRate = 0;
	float peakRate = 0;
	float minRate = 0;
	float maxRate = 0;
	float rateOffset = 0;
	boolean sessionActive = false;
	
	Timer pollTimer = null;
	private int maxLoopSleepMs = 200;

	int retryCount = 0;
	Integer rpmWarnLimit = 250;
	float rpmStepSize = 10;


	Boolean obdStopped = false;
	Date lastReadDate = null;
	Date prevReadDate = null;
	/**
	 * Starts at 1000 ms and only ever shrinks to the shortest gap measured between readings; it
	 * sets how long a full RPM sweep may take.
	 */
	long minReadIntervalMs = 1000;
	String lastRpmText = "";
	/**
	 * sampleIndex and readSum form the read-rate buffer in actOnRpmValue; both return to zero
	 * after each average.
	 */
	int sampleIndex = 0;
	float readSum = 0;
	float averageReadRate = 0;
	int readAttempts = 0;
	
	ImageView indicator1000;
	ImageView indicator2000;
	ImageView indicator3000;
	ImageView indicator4000;
	ImageView indicator5000;
	ImageView indicator6000;
	ImageView indicator7000;
	
	
	int maxProgress = 80;
	
	/**
	 * Handed this activity at construction; updateRpmFromIntent is the method here that reads the
	 * "sRPM" extra.
	 */
	BroadcastReceiver rpmReceiver = new SoundServiceReceiver(this);
	
	/**
	 * Shows the raw "sRPM" text even if it does not parse. A missing extra gives null, and
	 * Integer.parseInt(null) throws NumberFormatException, which is caught, so readRpm keeps its
	 * last value.
	 */
	void updateRpmFromIntent(Intent intent)
	{
			String s = intent.getStringExtra("sRPM");
			rpmCounterView.setText(s);
			
			try
			{
				readRpm = Integer.parseInt(s); 
			}
			catch (NumberFormatException nfe)
			{
			   System.out.println("Could not parse " + nfe);
			}

		updateIndicators(readRpm);
		previousRpm = readRpm;		
	}
	
	
	/**
	 * commit writes synchronously before returning; getPickedDevice reads the same
	 * PICKED_DEVICE_NAME key back.
	 */
	final void setPickedDevice(String name)
	{
		
		if (debugEnabled)	{Log.d(logTag, "OBD2Racer setPickedDevice name: " + name);}
		
		SharedPreferences prefs = getSharedPreferences (prefsName, prefsMode);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PICKED_DEVICE_NAME", name);
		editor.commit();
	}
	
	
	/**
	 * Builds one ACTION_SEND intent for each installed text/plain handler whose package or
	 * activity name contains the given substring. Only those intents get the support address,
	 * subject and body, and the user then picks among them in a chooser.
	 */
	final void sendSupportEmail(String gmail)
	{
		//set up the intent for sending mail
        final String SUPPORT_EMAIL = "appsupport@mail.example";
		
		List targetedShareIntents = new ArrayList();
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		PackageManager pm = getPackageManager();

		List resInfo = pm.queryIntentActivities(share, 0);

		try
		{
			PackageInfo packInfo =
					getPackageManager().getPackageInfo(getPackageName(), 0);
			// The version name fetched here goes into the mail body; when the package lookup
			// fails, a fixed error text is used instead.
			versionLabel = " Code " + String.valueOf(packInfo.versionCode);
			versionName = packInfo.versionName; 
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			versionName = "Cannot load Version!";
		}

		if (!resInfo.isEmpty()){
			for (Object result : resInfo){
				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");
				ResolveInfo info = (ResolveInfo) result;
				// Only the installed names are lowercased, so an argument with any uppercase
				// letter never matches.
				if (
						(info.activityInfo.packageName.toLowerCase().contains(gmail)) ||
						(info.activityInfo.name.toLowerCase().contains(gmail))
					)
				{
					targetedShareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
					targetedShareIntent.putExtra(
							Intent.EXTRA_SUBJECT, "To SoundRacer App Support");
					targetedShareIntent.putExtra(
							Intent.EXTRA_TEXT,
								"(SoundRacer app: " + versionName + ")" + "\n" +
								"The missing OBD-II protocol is: " + "\n" + "\n" +
								"The car model is: " + "\n" + "\n" + 
								"Thanks" 
							);
					targetedShareIntent.setPackage(info.activityInfo.packageName);
					targetedShareIntents.add(targetedShareIntent);
				}
			}
			//no matching mail app installed
			if (targetedShareIntents.isEmpty())
			{
				// Returns without showing anything when no installed handler matched.
				return;
			}
			// The first match becomes the chooser's main intent and is removed from the list, so
			// the remaining matches appear only once, as extra initial intents.
			Intent chooserIntent = Intent.createChooser(
					(Intent) targetedShareIntents.remove(0), "Send mail on missing OBD-II protocol");
			chooserIntent.putExtra(
					Intent.EXTRA_INITIAL_INTENTS,
					
					(Parcelable[]) targetedShareIntents.toArray(new Parcelable[] {}));
			startActivity(chooserIntent);
		}
	}
	
	private String loadProtocol()
	{
		SharedPreferences prefs = getSharedPreferences (prefsName, prefsMode);
		// Gives "0" when the "protocol" key was never stored.
		protocol = prefs.getString("protocol", "0");
		if (protocol == null)
		{
			protocol = prefs.getString("protocol", "0");
		}
		return protocol;
	}

	final String getLastUsedObdProtocol()
	{
		//get the last used obd protocol
		String lastProtocol = null;
		SharedPreferences prefs = getSharedPreferences (prefsName, prefsMode);
		// Returns null when LAST_OBD_PROTOCOL has not been stored.
		lastProtocol = prefs.getString("LAST_OBD_PROTOCOL", null);
		if (debugEnabled){Log.d(logTag, "OBD2Racer getLastUsedObdProtocol lastProtocol: " + lastProtocol);}
		return lastProtocol;
	}
	
	/**
	 * lastRpmReadRate stays null until actOnRpmValue forms its first eleven-reading average, and
	 * putString with null removes the key instead of storing text.
	 */
	private void saveLastRpmReadRate()
	{
		if (debugEnabled){Log.d(logTag, "OBDService setLastRpmReadRate");}
		prefs =	 getSharedPreferences(prefsName, prefsMode);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LAST_RPM_READ_RATE", lastRpmReadRate);
		editor.commit();
	}
	
	/**
	 * 
	 * @return the name of the device that user has picked for use
	 */
	final String getPickedDevice()
	{
		if (debugEnabled){Log.d(logTag, "OBD2Racer getPickedDevice");}
		
		String pickedDevice = null;
		
		SharedPreferences prefs = getSharedPreferences (prefsName, prefsMode);
		// Null until setPickedDevice has stored a name.
		pickedDevice = prefs.getString("PICKED_DEVICE_NAME", null);
		
		if (debugEnabled){Log.d(logTag, "OBD2Racer getPickedDevice pickedDevice: " + 
				pickedDevice);}
		
		return pickedDevice;
	}
	
	private String loadEngine() {
		SharedPreferences prefs = getSharedPreferences(prefsName,prefsMode);
		
		// The default is returned when the "engine" key is absent, and the other methods compare
		// engineSound against these same literal strings.
		engineSound = prefs.getString("engine", "Shelby V8 engine sound");

		if (engineSound == null)
		{
			engineSound = prefs.getString("engine", "Shelby V8 engine sound");
		}

		return engineSound;
	}


	private String loadDriveMode() {

		SharedPreferences prefs = getSharedPreferences(prefsName,prefsMode);
		
		// "Manual" is used when no mode was stored.
		driveMode = prefs.getString("mode", "Manual");

		if (driveMode == null)
		{
			driveMode = prefs.getString("mode", "Manual");
		}
		
		return driveMode;
	}

	/**
	 * Branches on engineSound, so loadEngine must run first, as onCreate does. The factor stays a
	 * String, and actOnRpmValue parses it with Float.parseFloat on every reading.
	 */
	public String loadRpmFactor() {

		SharedPreferences prefs =
				getSharedPreferences(prefsName, prefsMode);

		if ("Harley-Davidson engine sound".equals(engineSound))
		{
			motorcycleRpmFactor = prefs.getString("motorcycleRPMFactor", "1.0");
			rpmFactor = motorcycleRpmFactor;
		}
		else
		{
			engineRpmFactor = prefs.getString(	"engineRPMFactor", "1.5");
			rpmFactor = engineRpmFactor;
		}
		return rpmFactor;
	}
	
	public void playEngineSound(float actualVolume) {

		// Three branches share the sample under v10SoundKey, and every branch passes the same
		// value for left and right volume, priority 1, no loop, and playbackRate, where 1.0 is
		// normal speed.
		if ("Lamborghini V10 engine sound".equals(engineSound))
			{
				if (debugEnabled){Log.d(logTag, "OBD2Racer changeEngineStartup Lamborghini");}
				
				activeStreamId = soundPool.play(((Integer) soundIds
						.get(this.v10SoundKey)).intValue(), actualVolume, actualVolume, 1, 0, playbackRate);
			 
				// Sleeps on the calling thread after starting the stream; the toast shares the try
				// block, so an interrupted sleep skips it.
				try {Thread.sleep(500);
					Toast.makeText(
							getApplicationContext(),
							"Buy full version to get all drive modes",
							Toast.LENGTH_LONG).show();
				} catch (InterruptedException e)
				{e.printStackTrace();}
			}
			else if ("Lexus V10J engine sound".equals(engineSound))
			{
				activeStreamId = soundPool.play(((Integer) soundIds
						.get(this.v10SoundKey)).intValue(), actualVolume,
						actualVolume, 1, 0, playbackRate);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else if ("Ferrari V12 engine sound".equals(engineSound))
			{
				// Only this branch stores its stream ID in ferrariStreamId, and it waits 1000 ms
				// instead of 500.
				ferrariStreamId = soundPool.play(((Integer) soundIds
						.get(this.v12SoundKey)).intValue(), actualVolume,
						actualVolume, 1, 0, playbackRate);
				
				try {Thread.sleep(1000);}
				catch (InterruptedException e) {
					e.printStackTrace();}
				
			}
			else if ("Harley-Davidson engine sound".equals(engineSound))
			{
				
				activeStreamId = soundPool.play(((Integer) soundIds
						.get(this.v10SoundKey)).intValue(), actualVolume,
						actualVolume, 1, 0, playbackRate);

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			else
			{
				// Any engine string not matched above plays the sample under defaultSoundKey and
				// shows the same toast after a 1000 ms wait.
				defaultStreamId = soundPool.play(((Integer) soundIds
						.get(this.defaultSoundKey)).intValue(), actualVolume,
						actualVolume, 1, 0, playbackRate);
				
				try {Thread.sleep(1000);
				
					Toast.makeText(
							getApplicationContext(),
							"Buy full version to get all drive modes",
							Toast.LENGTH_LONG).show();
				
				} catch (InterruptedException e)
				{e.printStackTrace();}
			}
	}
	

	/**
	 * Works in two passes: first it clears every lamp above the band rpm falls in, then the engine
	 * branch lights each lamp whose threshold rpm exceeds. For example, at 3500 in the final else,
	 * lamps 5000–7000 are cleared and lamps 1000–4000 turn green.
	 */
	public void updateIndicators(Integer rpm) 
	{
		
		//RESET MAX INDICATORS
		if (rpm <= 6000)
		{
			indicator7000.setImageResource(R.drawable.indicatorempty);
		}
		if (rpm <= 5000)
		{
			indicator6000.setImageResource(R.drawable.indicatorempty);
		}
		if (rpm <= 4000)
		{
			indicator5000.setImageResource(R.drawable.indicatorempty);
		}
		if (rpm <= 3000)
		{
			indicator4000.setImageResource(R.drawable.indicatorempty);
		}
		if (rpm <= 2000)
		{
			indicator3000.setImageResource(R.drawable.indicatorempty);
		}
		if (rpm <= 1000)
		{
			indicator2000.setImageResource(R.drawable.indicatorempty);
		}
		// Only exactly 0 clears the lowest lamp. Values from 1 to 1000 keep it lit in the second
		// pass, and a negative value leaves it untouched.
		if (rpm == 0)
		{
			indicator1000.setImageResource(R.drawable.indicatorempty);
		}
		
		
		//LAMBORGHINI
		if ("Lamborghini V10 engine sound".equals(engineSound))
		{
			if (rpm > 6000)	{indicator7000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 5000)	{indicator6000.setImageResource(R.drawable.indicatoryellow);}
			if (rpm > 4000)	{indicator5000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 3000)	{indicator4000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 2000)	{indicator3000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 1000)	{indicator2000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 0)	{indicator1000.setImageResource(R.drawable.indicatorgreen);}
		}
		
		else if ("Lexus V10J engine sound".equals(engineSound))
		{
			if (rpm > 6000)	{indicator7000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 5000)	{indicator6000.setImageResource(R.drawable.indicatoryellow);}
			if (rpm > 4000)	{indicator5000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 3000)	{indicator4000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 2000)	{indicator3000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 1000)	{indicator2000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 0)	{indicator1000.setImageResource(R.drawable.indicatorgreen);}
		}
		else if ("Ferrari V12 engine sound".equals(engineSound))
		{
			if (rpm > 6000)	{indicator7000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 5000)	{indicator6000.setImageResource(R.drawable.indicatoryellow);}
			if (rpm > 4000)	{indicator5000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 3000)	{indicator4000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 2000)	{indicator3000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 1000)	{indicator2000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 0)	{indicator1000.setImageResource(R.drawable.indicatorgreen);}
		}
		else if ("Harley-Davidson engine sound".equals(engineSound))
		{
			// This branch colours the upper lamps sooner: above 3000 the 4000 lamp is yellow and
			// from above 4000 the lamps are red, while other branches go yellow only above 4000 or
			// 5000.
			if (rpm > 6000)	{indicator7000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 5000)	{indicator6000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 4000)	{indicator5000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 3000)	{indicator4000.setImageResource(R.drawable.indicatoryellow);}
			if (rpm > 2000)	{indicator3000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 1000)	{indicator2000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 0)	{indicator1000.setImageResource(R.drawable.indicatorgreen);}
		}
		else
		{
			if (rpm > 6000)	{indicator7000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 5000)	{indicator6000.setImageResource(R.drawable.indicatorred);}
			if (rpm > 4000)	{indicator5000.setImageResource(R.drawable.indicatoryellow);}
			if (rpm > 3000)	{indicator4000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 2000)	{indicator3000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 1000)	{indicator2000.setImageResource(R.drawable.indicatorgreen);}
			if (rpm > 0)	{indicator1000.setImageResource(R.drawable.indicatorgreen);}
		}
	}

	/**
	 * Clears the message line, updates the read-rate statistics, then scales and clamps the
	 * reading. Only when the result leaves the 50-RPM dead band around targetRpm does it compute a
	 * step delay and call startSoundService.
	 */
	public void actOnRpmValue(String message)
	{
		messageView.setText("");
		
				//measure the read rate over a buffer of 10 readings
				lastReadDate = new Date(System.currentTimeMillis());
				// lastReadDate was just set, so it is never null here; prevReadDate is null until
				// the first step is sent, so no rate is measured before then.
				if (lastReadDate != null && prevReadDate != null)
			{
				// prevReadDate changes only when a step is sent, so during the dead band this gap
				// measures time since the last sent step and not since the last reading.
				long delta= Math.abs(prevReadDate.getTime()-lastReadDate.getTime());
				if (delta < minReadIntervalMs){minReadIntervalMs = delta;}
				if (delta != 0)
				{//send readrate to buffer
					// Readings per second, because delta is in milliseconds; a 250 ms gap gives
					// 4.0, and eleven such readings sum to 44, which divided by 11 gives "4.0".
					float readRate = (1000f / delta);
					// The sum grows over ten readings. The next reading is also added before
					// dividing by 11, and then the buffer restarts from zero. lastRpmReadRate
					// stays null until the first average is made.
					if (sampleIndex < 10)
					{
						readSum += readRate;
						if (debugEnabled){Log.d(logTag, "OBD2Racer actOnRPMValue readRate: " +
											String.format("%.1f", readRate) + " sum: " + 
											String.format("%.1f", readSum) + " " +
											"timeBufferIndex: " + sampleIndex);}	
						sampleIndex++;
					}
					else if (sampleIndex > (10-1))
					{//calculate average and send
						readSum += readRate;	
						averageReadRate = readSum/11;
						lastRpmReadRate = String.format("%.1f", averageReadRate);
						if (debugEnabled){Log.d(logTag, "OBD2Racer actOnRPMValue readRate: " +
								String.format("%.1f", readRate) + " sum: " + 
								String.format("%.1f", readSum) + " " +
								"timeBufferIndex: " + sampleIndex +
								" lastReadRate: " + lastRpmReadRate);}	
						sampleIndex = 0;
						readSum = 0;
					}
				}
			}
		
		// Upper clamp for both the raw and the scaled RPM; 900 is the lower clamp.
		float ceilingRpm = 6500;
			
			//parse the incoming rpm message to an integer for further calculations
			
	    try  {currentRpm = Integer.parseInt(message); }
		catch ( NumberFormatException nfe)	{}
		
		  float fCurrentRpm = currentRpm;
		  if (fCurrentRpm <= 900) {fCurrentRpm = 900;}
		  if (fCurrentRpm >= ceilingRpm) {fCurrentRpm = ceilingRpm;}
			
		//map the OBD-II value to the sound rpm using the rpm factor
		  fCurrentRpm = ((fCurrentRpm - 900) * Float.parseFloat(rpmFactor))+900;
		  
		   if (fCurrentRpm <= 900) {fCurrentRpm = 900;}
		   if (fCurrentRpm >= ceilingRpm) {fCurrentRpm = ceilingRpm;}
		  
		  //if rpmvalue within threshold, do nothing (wait for next message)

		  float rpmDelta = fCurrentRpm - this.targetRpm;
		  // Changes of 50 or less send nothing and leave targetRpm, prevReadDate and loopSleepMs
		  // unchanged.
		  if (Math.abs(rpmDelta) <= 50)
		  {
			  //do nothing - wait for next message
		  }
		  else
		  {
			  //else, calculate stepping
			  
			  if (fCurrentRpm <= 900) {fCurrentRpm = 900;}
			  if (fCurrentRpm >= ceilingRpm) {fCurrentRpm = ceilingRpm;}
			  
			  float rpmPerStep = 50;
			  // Continuing the example from targetRpm 800: delta 2500 gives 50 steps, and 0.95 ×
			  // 1000 ms / 50 = 19 ms per step, so the sweep fits in 95% of the shortest read
			  // interval.
			  float stepCount = Math.abs(rpmDelta / rpmPerStep);
			  float stepTime = (0.95f * minReadIntervalMs)/stepCount;
			  loopSleepMs = (int)stepTime;
			  
			  if (loopSleepMs <= 1)  {loopSleepMs = 1;}
			  if (loopSleepMs >= 200) {loopSleepMs = 200;}
			  currentRpm = (int) fCurrentRpm;
			  
			  // This must run before targetRpm is overwritten. It sends the new currentRpm and
			  // loopSleepMs to EngineSoundService as strings.
			  startSoundService();
			  
			  //update next RPM value
			  targetRpm = currentRpm;

			  // Marks this reading as the start of the next gap measurement.
			  prevReadDate = lastReadDate;
		  }
	}
	

	/**
	 * updateIndicators(0) clears all seven lamps, because 0 meets every clearing test and none of
	 * the lighting tests.
	 */
	public void resetRpmDisplay()
	{
		updateIndicators(0);
		rpmCounterView.setText("0");
		triesProgress.setProgress(0);
		triesProgress.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Matches engineSound against the same strings as playEngineSound; any unmatched value falls
	 * to the last branch's label and logo.
	 */
	public void updateEngineLabel()
	{
		if ("Lamborghini V10 engine sound".equals(engineSound))
		{
			engineNameView.setText("Lamborghini engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v10_logo_113x150));
		}
		else if ("Lexus V10J engine sound".equals(engineSound))
		{
			engineNameView.setText("Lexus LFA engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v10j_logo_113x150));
		}
		else if ("Ferrari V12 engine sound".equals(engineSound))
		{
			engineNameView.setText("Ferrari engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v12_logo_113x150));
		}
		else if ("Harley-Davidson engine sound".equals(engineSound))
		{
			engineNameView.setText("Motorcycle engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v2_logo_113x150));
		}
		else
		{
			engineNameView.setText("Mustang engine sound");
			engineLogo.setImageDrawable(getResources().getDrawable(R.drawable.v8_logo_113x150));
		}
		}

	/**
	 * A working protocol means both the Bluetooth link and the OBD link are up.
	 */
	public void onWorkingProtocol()
	{
		btRunning = true;
		obdRunning = true;
	}

	/**
	 * Sets obdStopped, turns the three status icons to their _r images, and stops the service
	 * behind bluetoothServiceIntent; onResume clears the flag again.
	 */
	public void stopObd()
	{
		obdStopped = true;
		
		btIcon.setImageResource(R.drawable.bt_r);//BT ICON

		obdIcon.setImageResource(R.drawable.obd_r);
		carIcon.setImageResource(R.drawable.car_r);
		
		if (debugEnabled){Log.d(logTag, "OBD2Racer stopOBD OBDII_STOP ++++++++++++++++++++++++++");}
		
		stopService(bluetoothServiceIntent);
	}
	
	/**
	 * A fresh intent is sent on each call; both values travel as strings under the keys "RPM" and
	 * "loopSleep", so the service must parse them back.
	 */
	public void startSoundService()
	{
		Intent i = new Intent(this, EngineSoundService.class);
		i.putExtra("RPM", Integer.toString(currentRpm));
		i.putExtra("loopSleep", Integer.toString(loopSleepMs));
		startService(i);
	}
	
	 /**
	  * Order matters here: prefsName must be set before the loaders run, engineSound before
	  * loadRpmFactor, and the views must be found before updateEngineLabel and updateIndicators
	  * use them.
	  */
	 @Override
	    public void onCreate(Bundle savedInstanceState)
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.b);
	        
	      if (debugEnabled){Log.d(logTag, "OBD2Racer, onCreate");}
	        
	       // keep screen on
	        getWindow().addFlags(
	        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	        TextView txtMode = (TextView) findViewById(R.id.txtMode);
	        txtMode.setText("OBD-II");
	        
	      //	LCD effect font for the rpm counter
	        messageView = (TextView) findViewById(R.id.textMessage2);
	        messageView.setText(" ");
	        Typeface font = Typeface.createFromAsset(getAssets(), "DIGITALDREAMFAT.ttf");
			rpmCounterView = (TextView) findViewById(R.id.txtCounter);
			rpmCounterView.setTypeface(font);
	        
	     // Get a reference to the SharedPreferences used to load sound settings
	     	packageName = getApplicationContext().getPackageName();
	        // Every preference read and write in this class uses this name, so all of them share
	        // one file.
	        prefsName = packageName + "_"+"SRPREFERENCES";
	        this.getSharedPreferences(prefsName, prefsMode)
	        .registerOnSharedPreferenceChangeListener(this);
 
	        engineSound = loadEngine();
			driveMode = loadDriveMode();
			rpmFactor = loadRpmFactor();
			
			protocol = loadProtocol();

			rpmFactorView = (TextView) findViewById(R.id.txtViewRPM);
			rpmFactorView.setText("RPM Factor " + rpmFactor);
			
			engineNameView = (TextView) findViewById(R.id.txtEngine);
			engineLogo = (ImageView) findViewById(R.id.imageEngine);
			//format logo
			updateEngineLabel();
			
			// Set up the SoundPool
	        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 100);

	        // Set up the sound IDs
	        soundIds = new HashMap();
	        // Each load returns a sample ID at once, stored under the fixed key that
	        // playEngineSound later looks up.
	        soundIds.put(this.v10SoundKey, Integer.valueOf
	        			(soundPool.load(this, R.raw.ca, 1)));
	        soundIds.put(this.v12SoundKey, Integer.valueOf
        			(soundPool.load(this, R.raw.vu, 1)));
	        soundIds.put(this.defaultSoundKey, Integer.valueOf
	        			(soundPool.load(this, R.raw.sb, 1)));
			
			//car rpm indicators
			indicator1000 = (ImageView) findViewById(R.id.ImageIndicator1000);
			indicator2000 = (ImageView) findViewById(R.id.ImageIndicator2000);
			indicator3000 = (ImageView) findViewById(R.id.ImageIndicator3000);
			indicator4000 = (ImageView) findViewById(R.id.ImageIndicator4000);
			indicator5000 = (ImageView) findViewById(R.id.ImageIndicator5000);
			indicator6000 = (ImageView) findViewById(R.id.ImageIndicator6000);
			indicator7000 = (ImageView) findViewById(R.id.ImageIndicator7000);
			
			// At the starting value 900, only the lowest lamp is lit and lamps 2000–7000 are
			// cleared.
			updateIndicators(currentRpm);

			btIcon = (ImageView) findViewById(R.id.imageBT);//BT ICON
			
			obdIcon = (ImageView) findViewById(R.id.imageOBD);
			
			carIcon = (ImageView) findViewById(R.id.imageCAR);
						
			// These two intents are kept so that onPause and onDestroy can stop the same services
			// with stopService.
			soundServiceIntent = new Intent(EngineSoundActivity.this, EngineSoundService.class);
			 
			bluetoothServiceIntent = new Intent(EngineSoundActivity.this, ObdService.class);
			obdStopped = false;
			maxProgress = 80;
			triesProgress = (ProgressBar) findViewById(R.id.progressBarTries);
			triesProgress.setVisibility(View.INVISIBLE);
			triesProgress.setProgress(0);
			triesProgress.setMax(maxProgress);
			
			//engine button
			 Button btn = (Button)findViewById(R.id.enginebtn);
			    btn.setText(" ");
			    btn.setBackgroundResource(R.drawable.playlogo);
			    // Both click listeners receive this activity; their behaviour lives in those
			    // classes.
			    btn.setOnClickListener(new EngineButtonListener2(this));
			 
			startToggle = (ToggleButton) findViewById(R.id.startbtn);
			startToggle.setOnClickListener(new StartButtonListener(this));
	    }
	 
	 
	   /**
	    * Creates the dialog for picking a Bluetooth device.
	    */
	   @Override
	   protected Dialog onCreateDialog(int id) {
	      AlertDialog dialog = null;
	      switch (id) {
	         case 1001: // device picker dialog
	        	     
	                 
	     if (debugEnabled){Log.d(logTag, "OBD2Racer DEVICE_PICKER_DIALOG");}
	     
	        	 //create listView elements
	        	 
	       if (bluetoothDevices.size() > 0)
	       {
	        	 if (debugEnabled){Log.d(logTag, "OBD2Racer DEVICE_PICKER_DIALOG, " +
	        	 		"bluetoothDevices: " + bluetoothDevices.size());}
	        	 
	        	 ListView lv = new ListView(this);
	        	 // The adapter shows each device string as stored; DevicePickListener receives the
	        	 // click.
	        	 String[] items = (String[]) bluetoothDevices.toArray(new String[0]);
		         ArrayAdapter<String> devicesAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, items);
		         lv.setAdapter(devicesAdapter);
	    	        lv.setOnItemClickListener(new DevicePickListener(this));
	    	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	        builder.setView(lv);
	    	        builder.setTitle(R.string.pick_adapter);
	                builder.setNegativeButton(android.R.string.cancel, new DialogCancelListener(this));
	                dialog = builder.create();
	                break;
	       }
	       			else
      				{
	       				messageView.setText("NO PAIRED DEVICE FOUND");
	       				  break;
      				}
		}

	      return dialog;
	   }
	 

	/**
	 * Stops the sound service and drops the keep-screen-on flag before releasing the SoundPool,
	 * after which its sample IDs are no longer valid.
	 */
	@Override 
	public void onDestroy()
	{
		if (debugEnabled){Log.d(logTag, "OBD2Racer onDestroy ************************************");}
		stopService(soundServiceIntent);

		//allow screen to time out
		this.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		soundPool.release();

		super.onDestroy();
	}
	 
	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (debugEnabled){Log.d(logTag, "OBD2Racer, onPause");}
		
		// Saved first, so the last averaged read rate is kept even though the display is reset
		// below.
		saveLastRpmReadRate();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; the empty catch lets the pause continue.
		try
		{
		unregisterReceiver(rpmReceiver);
		}
		catch(Exception e)
		{
		}
		
		stopService(soundServiceIntent);

		// Cleared before the OBD service is stopped, undoing onWorkingProtocol.
		obdRunning = false;
		btRunning = false;

		stopService(bluetoothServiceIntent);

		//unregister OBDII
		try
		{
		unregisterReceiver(obdReceiver);
		}
		catch(Exception e)
		{
		}
		
		// Sets the status icons to their stopped images on every pause.
		stopObd();

		resetRpmDisplay();

		messageView.setText(" ");

		// Unchecks the start toggle so the screen shows a stopped state when it returns.
		startToggle.setChecked(false);
		isPaused = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (debugEnabled){Log.d(logTag, "OBD2Racer, onResume");}

		// Only the stop flag is cleared on resume; no service is started or receiver registered
		// here.
		obdStopped = false;

		Toast.makeText(
				getApplicationContext(),
				"Buy full version to get all drive modes",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Ignores the prefs and key arguments and rereads the prefsName file, so any change refreshes
	 * all settings. It relies on rpmFactorView, engineNameView and engineLogo, which onCreate sets
	 * up.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
	{
		/// Retrieve user's sound choices from shared preferences
		
		SharedPreferences thisPrefs =
				getSharedPreferences (prefsName, prefsMode);
		
		// The factor fields are refreshed here, and rpmFactor is chosen again for the engine.
		engineSound = thisPrefs.getString("engine", "Shelby V8 engine sound");		
		
		driveMode = thisPrefs.getString("mode", "Manual");
			
		engineRpmFactor = thisPrefs.getString("engineRPMFactor", "1.5");
		
		motorcycleRpmFactor = thisPrefs.getString("motorcycleRPMFactor", "1.0");
		// The factor is chosen only after engineSound has been reread, so a change of engine
		// switches between the motorcycle and engine factor at once.
		rpmFactor = loadRpmFactor();
		rpmFactorView.setText("RPM Factor " + rpmFactor);
		
		updateEngineLabel();
		isPaused = false;
	}
	
	 /**
	  * Handed this activity at construction; onPause unregisters it inside a try block.
	  */
	 final BroadcastReceiver obdReceiver = new ObdReceiver(this);
}
