/*
 * Shows the chosen engine sound as a picture, logo, title and description, and keeps that display
 * in step with the shared preferences. onCreate builds the preferences file name from the package
 * name, registers the activity as a change listener, reads the "engine" key and fills the views.
 * Each later preference change re-reads the key and redraws through updateEngineView. The mode
 * button gets an OpenModeClickListener holding this activity, and the back key asks for
 * confirmation before an ExitDismissListener runs.
 */
package com.symeria.SoundRacerFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

// ---------------------------------------------------------------------------------------------------------------------------
public class EngineSelectActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener   
{
  
  public  String     packageName;
  public  String     preferencesName;
  public  Intent     serviceIntent;

  String      logTag = "TestLogging " + this.getClass().getSimpleName() + ", ";
  int         prefsMode = Context.MODE_MULTI_PROCESS;

  
  /**
   * Engine name read from the "engine" preference. updateEngineView compares it only against the
   * Lamborghini string, so this default and any other value show the V8 art.
   */
  String      selectedEngine = "Shelby V8 engine sound";
  boolean     firstRunFlag = true;
  String      engineTitle = "SoundRacer V8";
  String              modeTitle = "Select Drive Mode";
  String              engineName = "Shelby engine sound";
  String              vehicleDescription = "Roaring V8 sound \n    from a Shelby Mustang. \nRecommended for: \n    The muscle car fan";

  /**
   * All four views are found in onCreate. updateEngineView writes to each of them, so it must not
   * run before they are set.
   */
  ImageView           vehicleImage;
  ImageView           logoImage;
  TextView            engineTitleView;
  TextView            vehicleTextView;

  
  boolean     isPaused = false;
  
  
  // -------------------------------------------------------------------------------------------------------------------------
  /** Called when the activity first created. */
  @Override
  public void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView (R.layout.u);

    Log.d(logTag, "Engines onCreate");

    serviceIntent = new Intent(this, EngineSoundService.class);
       
    packageName = getApplicationContext().getPackageName();
    // The sound service builds the same name, so both read and listen to one preferences file; for
    // a package "a.b" the name is "a.b_SRPREFERENCES".
    preferencesName = this.packageName + "_SRPREFERENCES";   
    SharedPreferences preferences = getSharedPreferences(this.preferencesName, this.prefsMode);  
    // From here on, a write to any key in that file calls onSharedPreferenceChanged, which redraws
    // the views.
    preferences.registerOnSharedPreferenceChangeListener(this);
        
    selectedEngine = getSelectedEngine();

    Log.d(logTag, "Engines onCreate image and text");
    vehicleImage = (ImageView) findViewById(R.id.imageVehicle);
    logoImage = (ImageView) findViewById(R.id.imageLogo);
    engineTitleView = (TextView) findViewById(R.id.textSREngine);   
    vehicleTextView = (TextView) findViewById(R.id.textVehicle);
    // Draws the engine read above. It comes after the findViewById calls because it dereferences
    // every view.
    updateEngineView(); 
    
    Log.d(logTag, "Engines onCreate modebtn");
    Button modeButton = (Button) findViewById(R.id.modebtn);
    // Blank text so that only the background image shows on the button.
    modeButton.setText(" ");  
    modeButton.setBackgroundResource(R.drawable.playlogo);
    modeButton.setOnClickListener (new OpenModeClickListener(this));   
    
  } // onCreate
 
  
  // ------------------------------------------------------------------------------------------------------------------------------
  private String getSelectedEngine()
  {
    Log.d(logTag, "Engines getSelectedEngine");
    final String engineNameDefault = "Shelby V8 engine sound";    
    final String engineRefDefault = "Shelby V8 engine sound";   
    SharedPreferences preferences = getSharedPreferences(this.preferencesName, this.prefsMode);  
    // Returns the stored value, or the default when the key is absent; the result is also kept in
    // the field.
    selectedEngine = preferences.getString("engine", engineNameDefault);
    Log.d(logTag, "Engines getSelectedEngine selectedEngineValueInList: " + selectedEngine);
    // read the preference again if no value came back
    if (selectedEngine == null) 
    {
      selectedEngine = preferences.getString("engine", engineRefDefault);
      Log.d(logTag, "Engines getSelectedEngine selectedEngineValueInList: " + selectedEngine);      
    }
    return selectedEngine;
  }  
    
  // ---------------------------------------------------------------------------------------------
  public void updateEngineView()
  {
    Resources res = getResources();
    // Two-way choice: only the exact Lamborghini string selects the V10 image, logo and texts.
    // Null, the Shelby default or any other engine name falls to the V8 branch.
    if ("Lamborghini V10 engine sound".equals(selectedEngine))
    {
      Log.d(logTag, "Engines changeEngineImage Lamborghini");
      vehicleImage.setImageDrawable(res.getDrawable(R.drawable.model_v10_nologo));
      engineTitle = "SoundRacer V10";
      vehicleDescription = "High reving V10 sound from a Lamborghini Gallardo \nRecommended for:\n The exotics lover";
      logoImage.setImageDrawable(res.getDrawable(R.drawable.v10_logo_113x150));
    }
    else
    {
      Log.d(logTag, "Engines changeEngineImage Shelby");
      vehicleImage.setImageDrawable(res.getDrawable(R.drawable.model_v8_nologo));
      engineTitle = "SoundRacer V8";
      vehicleDescription = "Roaring V8 sound from a Shelby Mustang \nRecommended for:\n The muscle car fan";
      logoImage.setImageDrawable(res.getDrawable(R.drawable.v8_logo_113x150));
    }
    // Both fields are overwritten in each branch above, so the views only ever show these branch
    // values.
    engineTitleView.setText(engineTitle);
    vehicleTextView.setText(vehicleDescription);
  }
 
  // ----------------------------------------------------------------------------------------
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
  {     
    Log.d(logTag, "Engines onSharedPreferenceChanged");
    SharedPreferences preferences = getSharedPreferences(this.preferencesName, this.prefsMode); 
    // Re-reads "engine" whatever key changed, falling back to the Shelby default when the key is
    // missing.
    this.selectedEngine = preferences.getString("engine", "Shelby V8 engine sound");

    updateEngineView();
  }  
  

  // -------------------------------------------------------------------------------------------------------
  @Override
  public void onStart()
  {
    super.onStart();
    Log.d(logTag, "Engines, onStart " + "************************************");
  }
  
  // ----------------------------------------------------------------------------------------------------------
  @Override
  public void onDestroy()
  {
    super.onDestroy ();
    finish();
  }
  @Override 
  public void onBackPressed()
  {
      // Because setCancelable(false) is set, the back key and outside touches do not close the
      // dialog. It ends only through Yes, which runs ExitDismissListener with this activity, or
      // No, which just closes it.
      new AlertDialog.Builder(this)
          .setTitle(" ")
          .setIcon(R.drawable.srlogo)
          .setMessage("Do you want to exit?")
          .setCancelable(false)
          .setPositiveButton("Yes", new ExitDismissListener(this))
          .setNegativeButton("No", null)
          .show();
  }
  
  // ----------------------------------------------------------------------------------------------------------

}  // EngineSelectActivity
// ----------------------------------------------------------------------------------------------------------
