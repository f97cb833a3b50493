/*
 * Plays a looping engine sound from four samples whose pitch and volume follow a target rpm sent
 * in start commands. onCreate reads the "engine" preference and loads one of five sample sets into
 * a SoundPool under slots 1 to 4. Each start command with extras starts the four streams silently
 * until all four play, clamps the rpm to 900–7000 and walks currentRpm toward it in 50 rpm steps.
 * Every step sets rates and volumes on all four streams, broadcasts the step's rpm and sleeps. The
 * rpm, rate, volume and stream-ID fields are shared state carried between steps and commands.
 */
package com.symeria.SoundRacerFree;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public class EngineSoundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
  @Override
//------------------------------------------------------------------------------
  public final IBinder onBind(Intent intent)
  {
    // Binding is not offered; the service is driven only through start commands.
    return null;
  }

  private SoundPool        soundPool;
  /**
   * Maps slot numbers 1 to 4 to the sample IDs returned by SoundPool.load. It is filled in
   * onCreate and read by startEngineSounds and unloadSounds.
   */
  private HashMap          soundIds;
  String           logTag = "TestLogging " + this.getClass().getSimpleName() + ", ";
  
  // configure volume and rate params and override values below   
  Boolean debugEnabled         = false;
  int     prefsMode            = Context.MODE_MULTI_PROCESS;   
  int     slotNone             = 0;
  int     soundSlot1           = 1;  
  int     soundSlot2           = 2;  
  int     soundSlot3           = 3;  
  int     soundSlot4           = 4;
  int     slotUnused           = 5;
  Integer rpm                  = 0;
  /**
   * Rpm reached by the last command, where the next ramp starts. It begins at 0, so the first
   * command ramps from 0 up to at least 900.
   */
  Integer currentRpm           = 0;
  Integer lastRpm              = 0;

  Integer rpmStepInitial       = 50;  
  /**
   * Rpm change per loop pass; rampUp uses rpmStepUp and rampDown uses rpmStepDown.
   */
  Integer rpmStepUp            = 50;
  Integer rpmStepDown          = 50;         
  /**
   * Sleep per ramp step in ms. Every command replaces it with its "loopSleep" extra, or with 20
   * when that extra is missing or not a number.
   */
  Integer loopSleepMs          = 1;
  Integer fadeSleepMs          = 1;
  float   unusedFadeStep       = 0.1F;
  float   unusedFadeMin        = 0.01F;
  
  public  String           packageName;
  public  String           preferencesName;
  /**
   * Stream IDs returned by SoundPool.play. A value of 0 means no stream.
   */
  int     playingId1           = 0;
  int     playingId2           = 0;
  int     playingId3           = 0;
  int     playingId4           = 0;
  int     unusedCounter        = 0;
  Integer unusedIndex          = 1;
  String  unusedText           = "";  
  
  
  float   masterVolume         = 0.0F;       
  float   playbackRateBase     = 1.0F; 
  float   playbackRate         = playbackRateBase;
  float   unusedRate            = playbackRateBase;
  String  selectedEngine;
  Intent  updateIntent;          
  
  /**
   * Stays true until one command gets nonzero IDs for all four streams.
   */
  boolean firstStart           = true;
  /**
   * Rate and volume for each stream at the current step. updateRates and the volume methods write
   * them, and the ramps and crossfadeVolumes push them to the pool.
   */
  float   rate1                = 0.0F;
  float   rate2                = 0.0F;
  float   volume1              = 0.0F;
  float   volume2              = 0.0F;
  float   rate3                = 0.0F;
  float   rate4                = 0.0F;
  float   volume3              = 0.0F;
  float   volume4              = 0.0F; 
  Integer spareCount           = 0;
  boolean spareFlag            = false;
  boolean otherSpareFlag       = false;
  boolean extraFlag            = false;
  Integer spareValue           = 0;
  Integer extraValue           = 0;
  Integer maxRpm               = 0;
  Integer otherSpareValue      = 0;  
  int     maxStreams           = 100;

  //-------------------------------------------------------
  private void broadcastRpm(Integer rpm)
  {
    // The rpm goes out as a decimal string under "sRPM" on the intent built in onCreate, so this
    // must not run before onCreate.
    this.updateIntent.putExtra("sRPM", Integer.toString(rpm));
    this.sendBroadcast(updateIntent);      
  } 
  
  //-------------------------------------------------------
  private  String getSelectedEngine()
  {
    SharedPreferences prefs = getSharedPreferences(this.preferencesName, this.prefsMode);  
    selectedEngine = prefs.getString("engine", "Shelby V8 engine sound");
    // read the preference again if no value came back
    if (selectedEngine == null) 
    {
      selectedEngine = prefs.getString("engine", "Shelby V8 engine sound");     
    }
    return selectedEngine;
  }
  
  //------------------------------------------------------- 
  public void rampUp()
  {
    // Walks from currentRpm up to maxRpm in rpmStepUp steps, so the last step can stop below the
    // target: from 0 toward 920 with step 50, the last r is 900.
    for (Integer r = this.currentRpm; r <= this.maxRpm; r = r + this.rpmStepUp)
    {
      float rf = (float) r;
      this.updateRates(rf);
      this.updateVolumesUp(rf);
      this.soundPool.setRate(this.playingId1, this.rate1);
      this.soundPool.setRate(this.playingId2, this.rate2);
      this.soundPool.setRate(this.playingId3, this.rate3);
      this.soundPool.setRate(this.playingId4, this.rate4);

      this.soundPool.setVolume(this.playingId1, this.volume1, this.volume1);
      this.soundPool.setVolume(this.playingId2, this.volume2, this.volume2);
      this.soundPool.setVolume(this.playingId3, this.volume3, this.volume3);
      this.soundPool.setVolume(this.playingId4, this.volume4, this.volume4); 
      // Listeners receive every intermediate rpm, not just the target.
      this.broadcastRpm(r);
      // Blocks the calling thread on each step. onStartCommand calls this directly, so a ramp from
      // 0 to 900 at the 20 ms default takes 19 steps and holds the thread about 380 ms.
      SystemClock.sleep(this.loopSleepMs);      
    }
    return;
  }
  
  //------------------------------------------------------- 
  public void updateRates(float r)
  {
    // low    
    if (r <= 880) 
    {   
      // Each rate is piecewise in r: a floor below a lower bound, r divided by a fixed rpm in
      // between, and 2.0 above. Because r is a float, the divisions keep fractions. At r = 1500,
      // rate1 = 1.5 while rates 2, 3 and 4 sit at 0.5, 0.5 and 0.57; at r = 3500, rate1 = 2.0 and
      // rate2 = rate3 = 1.0.
      this.rate1 = 0.88F;   // min
    }
    if (r > 880  && r <= 2000)
    {   
      this.rate1 = r / 1000;    // 1000  
    }
    if (r > 2000)
    {
      this.rate1 = 2.0F;       // max
    }
  // mid
    if (r <= 1750) 
    {    
        this.rate2 = 0.50F;   // min 
    }    
    if (r > 1750 && r <= 7000)
    {
        // At 7000, 7000 / 3500 = 2.0, so rate2 meets its cap exactly.
        this.rate2 = r / 3500; // 3500
    }
    if (r > 7000)
    {
        this.rate2 = 2.00F;    //  max
    }
  // high    
    if (r <= 1750) 
    {    
        this.rate3 = 0.50F;     // min   
    }    
    if (r > 1750 && r <= 5500)
    {
        this.rate3 = r / 3500;  // 3500
    }
    if (r > 5500)
    {
        this.rate3 = 2.00F;     // max
    } 
// higher
    if (r <= 4000) 
    {    
        this.rate4 = 0.57F;     // min   
    }    
    if (r > 4000 && r <= 7000)
    {
        // Stays below 1.0 across this range, for example 5000 / 7000 ≈ 0.71; the floor 0.57 is
        // about 4000 / 7000.
        this.rate4 = r / 7000;  // 7000
    }
    if (r > 7000)
    {
        this.rate4 = 2.00F;     // max
    }    
  } 
  
  //------------------------------------------------------- 
  public void startEngineSounds(float volume, Integer loops, float rate)
  {
    AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // Multiplies the music stream's current-to-maximum volume ratio by the rate argument, so 10 of
    // 15 with rate 0.5 gives 0.33. onStartCommand passes 0, so the streams start silent until a
    // ramp sets their volumes.
    this.masterVolume = streamVolumeCurrent / streamVolumeMax * rate;
    // Priority 1, the caller's loop count (-1 loops forever) and playbackRate. The returned IDs
    // replace the previous ones.
    this.playingId1 = this.soundPool.play((Integer) this.soundIds.get(soundSlot1), this.masterVolume, this.masterVolume, 1,loops, this.playbackRate);
    this.playingId2 = this.soundPool.play((Integer) this.soundIds.get(soundSlot2), this.masterVolume, this.masterVolume, 1,loops, this.playbackRate);
    this.playingId3 = this.soundPool.play((Integer) this.soundIds.get(soundSlot3), this.masterVolume, this.masterVolume, 1,loops, this.playbackRate);
    this.playingId4 = this.soundPool.play((Integer) this.soundIds.get(soundSlot4), this.masterVolume, this.masterVolume, 1,loops, this.playbackRate);
  }
  
  //------------------------------------------------------- 
  public void rampDown()
  {     
    // Before stepping down, slots 3 and 4 fade into slot 2. updateVolumesDown uses slot 2 alone
    // above 2000 rpm and mixes it only with slot 1 below that.
    this.crossfadeVolumes();      
    // Steps down from currentRpm by rpmStepDown while r stays at or above maxRpm, so the last step
    // can land above the target: from 3000 toward 2920 it visits only 3000 and 2950.
    for (Integer r = this.currentRpm; r >= this.maxRpm; r = r - this.rpmStepDown)
    { 
      float rf = (float) r;
      this.updateRates(rf); 
      this.updateVolumesDown(rf);
      this.soundPool.setRate(this.playingId1, this.rate1);
      this.soundPool.setRate(this.playingId2, this.rate2);
      this.soundPool.setRate(this.playingId3, this.rate3);
      this.soundPool.setRate(this.playingId4, this.rate4);     
      this.soundPool.setVolume(this.playingId1, this.volume1, this.volume1);
      this.soundPool.setVolume(this.playingId2, this.volume2, this.volume2);
      this.soundPool.setVolume(this.playingId3, this.volume3, this.volume3);
      this.soundPool.setVolume(this.playingId4, this.volume4, this.volume4);    
      this.broadcastRpm(r); 
      SystemClock.sleep(this.loopSleepMs); 
    }
  }
  
  //------------------------------------------------------- 
  public void updateVolumesUp(float r)
  {   
    // Going up, slot 1 plays alone to 1750, hands over to slot 3 between 1750 and 2000, slot 3
    // plays alone to 4000, hands over to slot 4 between 4000 and 5500, and slot 4 plays alone
    // above that. Slot 2 stays silent throughout.
    if (r  <= 880) 
    {
      this.volume1 = 0.99F;
      this.volume2 = 0.00F;
      this.volume3 = 0.00F; 
      this.volume4 = 0.00F;  
    }
    if (r > 880 && r <= 1750)
    {    
      this.volume1 = 0.99F;
      this.volume2 = 0.00F;
      this.volume3 = 0.00F; 
      this.volume4 = 0.00F; 
    }  
    if (r > 1750 && r <= 2000)
    {
      // At r = 1800, volume1 = 200 / 253 ≈ 0.79 and volume3 ≈ 0.20, so the pair sums to 0.99; just
      // above 1750, volume1 is about 0.99.
      this.volume1 = (2000-r) / 253;
      this.volume2 = 0.00F; 
      this.volume3 = 0.99F - this.volume1;
      this.volume4 = 0.00F; 
    }    
    if (r > 2000 && r <= 4000)
    {
      this.volume1 = 0.00F;
      this.volume2 = 0.00F; 
      this.volume3 = 0.99F;
      this.volume4 = 0.00F;
  
    } 
    
    if (r > 4000 && r <= 5500)
    {
      this.volume1 = 0.00F;
      this.volume2 = 0.00F; 
      // At r = 4500, volume3 = 1000 / 1516 ≈ 0.66 and volume4 ≈ 0.33; just above 4000, volume3 is
      // about 0.99.
      this.volume3 = (5500-r) / 1516;
      this.volume4 = 0.99F - this.volume3;
    }   
    if (r > 5500)
    {
      this.volume1 = 0.00F;
      this.volume2 = 0.00F; 
      this.volume3 = 0.00F;
      this.volume4 = 0.99F;
    }    
  }
  
// -------------------------------------------------------
public void crossfadeVolumes()
{
  // Each fading slot loses one twentieth of its starting volume per pass, and slot 2 gains the
  // same amount, with clamps at 0 and 0.99. The loop makes 21 passes (k from 0 to 20), so the last
  // pass only settles the clamps. With volume3 = 0.99 and the others at 0, the step is 0.0495, and
  // after 20 passes volume3 is about 0 and volume2 is 0.99.
  float fadeOutStep1 = 0.0F;
  if(this.volume3 > 0.0F)
  {
    fadeOutStep1 = this.volume3 / 20;     
  }
  float fadeOutStep2 = 0.0F;
  if(this.volume4 > 0.0F)
  {
    fadeOutStep2 = this.volume4 / 20; 
  }  
  for (int k = 0; k <=20 ; k++)
  {
    if(this.volume3 > 0.0F)
    {
      this.volume3 = this.volume3 - fadeOutStep1;
      // fade out changes to a negative number - fix it
      if (this.volume3 < 0.0F)
      {    
        this.volume3 = 0.0F;   
      }  
      this.volume2 = this.volume2 + fadeOutStep1;
      // fade in changes to value > 0.99F - fix it
      if (this.volume2 > 0.99F)
      {    
        this.volume2 = 0.99F;        
      }
    }
    if(this.volume4 > 0.0F)
    {
      this.volume4 = this.volume4 - fadeOutStep2;
      // fade out changes to a negative number - fix it
      if (this.volume4 < 0.0F)
      {    
        this.volume4 = 0.0F;   
      }   
      this.volume2 = this.volume2 + fadeOutStep2;
      // fade in changes to value > 0.99F - fix it
      if (this.volume2 > 0.99F)
      {    
        this.volume2 = 0.99F;        
      }      
    }    
    // The sleep comes before the push, so each new mix reaches the pool after fadeSleepMs; 21
    // passes at 1 ms take at least 21 ms.
    SystemClock.sleep(this.fadeSleepMs);
    this.soundPool.setVolume(this.playingId1, this.volume1, this.volume1);
    this.soundPool.setVolume(this.playingId2, this.volume2, this.volume2);
    this.soundPool.setVolume(this.playingId3, this.volume3, this.volume3);
    this.soundPool.setVolume(this.playingId4, this.volume4, this.volume4);    
  }
}
  
// ------------------------------------------------------- 
public void updateVolumesDown(float r)
{
  // Going down, slot 1 plays alone to 1750, then hands over to slot 2 between 1750 and 2000 with
  // the same (2000 − r) / 253 split. Above 2000, slot 2 plays alone at 0.99; slots 3 and 4 stay
  // silent at every rpm.
  if (r <= 880) 
  {   
    this.volume1 = 0.99F;
    this.volume2 = 0.00F;
    this.volume3 = 0.00F; 
    this.volume4 = 0.00F;     
  }
  if (r > 880 && r <= 1750)
   {    
    this.volume1 = 0.99F;
    this.volume2 = 0.00F;
    this.volume3 = 0.00F; 
    this.volume4 = 0.00F;        
   }  
   if (r > 1750 && r <= 2000)
   {
     this.volume1 = (2000-r) / 253;
     this.volume2 = 0.99F - this.volume1; 
     this.volume3 = 0.00F;
     this.volume4 = 0.00F;
   }
   if (r > 2000 && r <= 4000)
   {
    this.volume1 = 0.00F;
    this.volume2 = 0.99F; 
    this.volume3 = 0.00F;
    this.volume4 = 0.00F;
      
    }   
    if (r > 4000 && r <= 5500)
    {
      this.volume1 = 0.00F;
      this.volume2 = 0.99F; 
      this.volume3 = 0.00F;
      this.volume4 = 0.00F;      
    }   
    if (r > 5500)
    {
      this.volume1 = 0.00F;
      this.volume2 = 0.99F;
      this.volume3 = 0.00F; 
      this.volume4 = 0.00F;     
    }   
  }
  
// -------------------------------------------------------
  public void unloadSounds()
  {
    // Removes the four loaded samples by the IDs held in soundIds, so it has to run before the map
    // is dropped.
    this.soundPool.unload((Integer) this.soundIds.get(soundSlot1));
    this.soundPool.unload((Integer) this.soundIds.get(soundSlot2));
    this.soundPool.unload((Integer) this.soundIds.get(soundSlot3));
    this.soundPool.unload((Integer) this.soundIds.get(soundSlot4));
    return;
  }
  
// -------------------------------------------------------
public void stopSounds()
{
  this.soundPool.stop(this.playingId1);
  this.soundPool.stop(this.playingId2);
  this.soundPool.stop(this.playingId3);
  this.soundPool.stop(this.playingId4);
}

// -------------------------------------------------------
public void resetStreams()
{
  this.playingId1 = 0;
  this.playingId2 = 0;
  this.playingId3 = 0; 
  this.playingId4 = 0;
}
  
  @Override
// -------------------------------------------------------
  public void onCreate()
  {    
    // Action of the intent that broadcastRpm sends on every ramp step.
    this.updateIntent = new Intent("com.symeria.updateui");     
    this.packageName = this.getApplicationContext().getPackageName();
    this.preferencesName = this.packageName + "_SRPREFERENCES"; 
    SharedPreferences prefs = getSharedPreferences(this.preferencesName, this.prefsMode);   
    prefs.registerOnSharedPreferenceChangeListener(this);
    // The engine read here decides which samples load below. Later preference changes only update
    // the field.
    this.selectedEngine = getSelectedEngine();
    this.resetStreams();
    // Allows up to maxStreams (100) streams at once on the music stream type; the last argument is
    // the sample-rate converter quality.
    this.soundPool = new SoundPool(this.maxStreams, AudioManager.STREAM_MUSIC, 0);
    this.soundIds = new HashMap();

    // Five sample sets, each loaded into slots 1 to 4 with priority 1; the Shelby default and any
    // unknown name take the last branch. Each load returns an ID at once while decoding continues
    // in the background.
    if ("Lamborghini V10 engine sound".equals(selectedEngine))
    {
      this.soundIds.put(this.soundSlot1, this.soundPool.load(this, R.raw.go, 1));
      this.soundIds.put(this.soundSlot2, this.soundPool.load(this, R.raw.lu, 1));
      this.soundIds.put(this.soundSlot3, this.soundPool.load(this, R.raw.vi, 1));
      this.soundIds.put(this.soundSlot4, this.soundPool.load(this, R.raw.po, 1));
    }    
    else if ("Lexus V10J engine sound".equals(selectedEngine))
    {
      this.soundIds.put(this.soundSlot1, this.soundPool.load(this, R.raw.it, 1));    
      this.soundIds.put(this.soundSlot2, this.soundPool.load(this, R.raw.ga, 1));
      this.soundIds.put(this.soundSlot3, this.soundPool.load(this, R.raw.we, 1));  
      this.soundIds.put(this.soundSlot4, this.soundPool.load(this, R.raw.on, 1));
    }      
    else if ("Ferrari V12 engine sound".equals(selectedEngine))
    {
      this.soundIds.put(this.soundSlot1, this.soundPool.load(this, R.raw.tw, 1));
      this.soundIds.put(this.soundSlot2, this.soundPool.load(this, R.raw.ex, 1));
      this.soundIds.put(this.soundSlot3, this.soundPool.load(this, R.raw.lo, 1));
      this.soundIds.put(this.soundSlot4, this.soundPool.load(this, R.raw.ar, 1));
    }    
    else if ("Harley-Davidson engine sound".equals(selectedEngine))
    {
      this.soundIds.put(this.soundSlot1, this.soundPool.load(this, R.raw.he, 1));
      this.soundIds.put(this.soundSlot2, this.soundPool.load(this, R.raw.ud, 1));
      this.soundIds.put(this.soundSlot3, this.soundPool.load(this, R.raw.ge, 1));
      this.soundIds.put(this.soundSlot4, this.soundPool.load(this, R.raw.ra, 1));
    }     
    else             
    {
      this.soundIds.put(this.soundSlot1, this.soundPool.load(this, R.raw.ir, 1));
      this.soundIds.put(this.soundSlot2, this.soundPool.load(this, R.raw.rm, 1));
      this.soundIds.put(this.soundSlot3, this.soundPool.load(this, R.raw.as, 1));
      this.soundIds.put(this.soundSlot4, this.soundPool.load(this, R.raw.se, 1));
    }   
  } // onCreate
  
  // -------------------------------------------------------
  @Override
  public void onDestroy() 
  { 
    super.onDestroy();
    if (this.debugEnabled)
    {
      Log.d(this.logTag, "SoundService onDestroy ****************************************");
    }
    // Stops listening, then unloads the samples, stops the streams, zeroes the IDs and drops the
    // map. The pool is released last because every earlier step still calls it.
    getSharedPreferences(this.preferencesName, this.prefsMode).unregisterOnSharedPreferenceChangeListener(this);
    this.unloadSounds();    
    this.stopSounds();
    this.resetStreams();
    this.soundIds = null;
    this.soundPool.release();
  } // onDestroy
  
  // ------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // START_STICKY can bring the service back with a null intent. Such commands, and commands
    // without extras, change nothing.
    if (intent != null)
    {
      if (intent.getExtras() != null)  
      {
        if(this.firstStart)
        {
          // The streams start on the first command with extras that finds all four samples loaded;
          // play returns 0 for a sample still loading, and the next command tries again.
          this.stopSounds();
          this.startEngineSounds(.99F, -1, 0F);    // Loop forever          
          this.firstStart = this.playingId1 == 0 || this.playingId2 == 0 || this.playingId3 == 0 || this.playingId4 == 0;
        }
        String rpmText = intent.getStringExtra("RPM");
        try
        {
          // A missing or non-numeric "RPM" extra throws NumberFormatException, since parseInt
          // rejects null too, and rpm keeps its previous value.
          this.rpm = Integer.parseInt(rpmText);
        }
        catch (NumberFormatException e)
        {
          System.out.println("Could not parse " + e);
        }
        String loopSleep =  intent.getStringExtra("loopSleep");
        Integer sleepMs = 20;   
        try
        {
          sleepMs = Integer.parseInt(loopSleep);
        }
        catch (NumberFormatException e)
        {
          System.out.println("Could not parse " + e);
        }
        this.loopSleepMs = sleepMs;
        // clamp the requested rpm to the supported range
        if (this.rpm < 900 || this.rpm == null)
        {
          this.rpm = 900;  
        }
        if (this.rpm > 7000)
        {
          this.rpm = 7000;          
        }
        // maxRpm is the bound for both ramps: the top for rampUp and the floor for rampDown.
        this.maxRpm = this.rpm;
        // At most one ramp runs, and none when the target equals currentRpm. The ramp runs to
        // completion before this command returns.
        if (this.currentRpm < this.rpm)
        {
          this.rampUp(); 
        }
        if (this.currentRpm > this.rpm)
        {
          this.rampDown(); 
        }  
        // currentRpm becomes the clamped target even when the ramp's last step fell short of it,
        // so the next ramp starts from the target.
        this.currentRpm = this.rpm;
        this.playbackRate = this.playbackRateBase;

      } // if (intent.getExtras() != null)  
    } // if (intent != null)
    // Asks the system to restart the service after it is killed, in which case the first command
    // may carry a null intent.
    return START_STICKY;         
  } // onStartCommand


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {
    SharedPreferences prefs = getSharedPreferences(this.preferencesName, this.prefsMode);  
    // Only the field changes here. The samples loaded in onCreate stay until the service is
    // created again.
    this.selectedEngine = prefs.getString("engine", "Shelby V8 engine sound");
  }  
  

} //EngineSoundService
