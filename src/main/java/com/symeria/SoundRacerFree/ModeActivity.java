/*
 * Shows a five-tab mode picker in which each tab runs its own activity, and opens on the tab
 * matching the mode stored under "mode" in the package-named preferences file. onCreate wires the
 * menu and share buttons, sets prefFileName, reads the mode with getSelectedMode and turns it into
 * an index with changeCurrentTab. It then adds, sizes, selects and colours the tabs.
 * saveSelectedMode writes the selectedMode field back to the same file.
 */
package com.symeria.SoundRacerFree;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class ModeActivity extends TabActivity {

	/**
	 * selectedMode holds the mode name read from preferences, or the one saveSelectedMode will
	 * write.
	 */
	String selectedMode, selectedEngine;
	/**
	 * prefFileName is set only in onCreate; getSelectedMode and saveSelectedMode read it, so they
	 * must run after that assignment.
	 */
	public String prefFileName, packageName;
	/**
	 * Index into the tabs in the order onCreate adds them, 0 through 4.
	 */
	int currentTab;
	String logTag = "TestLogging "+this.getClass().getSimpleName()+", ";
	Boolean debugEnabled = false;
	int tabHeightDp = 32;
	/**
	 * MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process has changed
	 * it.
	 */
	int prefsMode = MODE_MULTI_PROCESS;


	private String getSelectedMode(){
		if (debugEnabled)Log.d(logTag, "ModeActivity getSelectedMode");
		SharedPreferences prefs = getSharedPreferences(prefFileName, prefsMode);
		// A missing key yields "Manual", which changeCurrentTab maps to tab 0.
		selectedMode = prefs.getString("mode", "Manual");
		if (debugEnabled)Log.d(logTag, "ModeActivity getSelectedMode selectedModeValueInList: "+selectedMode);
		if (selectedMode == null) {
			selectedMode = prefs.getString("mode", "Manual");
			if (debugEnabled)Log.d(logTag, "ModeActivity getSelectedMode selectedModeValueInList: "+selectedMode);
		}
		return (selectedMode);
	}


	///////////////////////////////////////////////////////////////////////////////////////////
	// Share app
	///////////////////////////////////////////////////////////////////////////////////////////
	final void shareApp () {

		// Sends a plain-text subject and body through a chooser, so the user picks the sharing app
		// each time.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SoundRacer");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "Recommending SoundRacer: https://play.google.com/store/apps/developer?id=Example+Studio");
		startActivity(Intent.createChooser(intent, "Share via"));
	}


	public void saveSelectedMode(){
		if (debugEnabled)Log.d(logTag, "ModeActivity setSelectedMode selectedModeValueInList: "+selectedMode);
		SharedPreferences settings = getSharedPreferences(prefFileName, prefsMode);
		SharedPreferences.Editor editor = settings.edit();
		// putString with a null value removes the key, so a null selectedMode is read back later
		// as "Manual".
		editor.putString("mode", selectedMode);
		editor.commit();
	}

	/**
	 * Maps Automatic to 1, Paddle to 2, AutoTilt to 3 and OBD2 to 4, the same order in which
	 * onCreate adds the tabs. Because the constant comes first in each equals call, null or any
	 * other value gives 0.
	 */
	public void changeCurrentTab(){
		if ("Automatic".equals(selectedMode)){
			if (debugEnabled)Log.d(logTag, "ModeActivity changeCurrentTab Automatic");
			currentTab = 1;
		} else{
			if ("Paddle".equals(selectedMode)){
				if (debugEnabled)Log.d(logTag, "ModeActivity changeCurrentTab Paddle");
				currentTab = 2;
			}else{
				if ("AutoTilt".equals(selectedMode)){
					if (debugEnabled)Log.d(logTag, "ModeActivity changeCurrentTab AutoTilt");
					currentTab = 3;
				}else{
					if ("OBD2".equals(selectedMode)){
						if (debugEnabled)Log.d(logTag, "ModeActivity changeCurrentTab OBD2");
						currentTab = 4;
					}else{
						if (debugEnabled)Log.d(logTag, "ModeActivity changeCurrentTab Manual");
						currentTab = 0;
					}		
				}	
			}	
		}
		if (debugEnabled)Log.d(logTag, "ModeActivity changeCurrentTab currentTab: "+currentTab);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_host);
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate");

		// Menu button
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate menubtn");
		Button menuButton = (Button) findViewById (R.id.menubtn);
		menuButton.setOnClickListener (new ModeMenuClickListener (this));

		// Share button
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate sharebtn");
		Button shareButton = (Button) findViewById (R.id.sharebtn);
		shareButton.setOnClickListener (new ModeButtonClickListener (this));

		final TabHost tabHost = getTabHost();

		// Read prefs file
		packageName = getApplicationContext().getPackageName();
		// This must be set before getSelectedMode runs two steps below, since that method reads
		// the field.
		prefFileName = packageName+"_SRPREFERENCES";
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate PREF_FILE_NAME: "+prefFileName);

		getSelectedMode();
		changeCurrentTab();
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate selectedEngineValueInList: "+selectedEngine);
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate selectedModeValueInList: "+selectedMode);

		// Registered before any tab is added, so tab changes made during setup also pass through
		// the listener.
		tabHost.setOnTabChangedListener(new ModeTabChangeListener(this, tabHost));

		/** Tab0 */
		Intent manualIntent = new Intent().setClass(this, MainActivity.class);
		// Each tag equals the mode string that changeCurrentTab maps to this tab's index.
		TabSpec manualSpec = tabHost.newTabSpec("Manual").setIndicator("MANUAL")
				.setContent(manualIntent);

		/** Tab1 */
		Intent automaticIntent = new Intent().setClass(this, EngineSoundActivity2.class);
		TabSpec automaticSpec = tabHost.newTabSpec("Automatic").setIndicator("AUTOMATIC")
				.setContent(automaticIntent);

		/** Tab2 */
		Intent paddleIntent = new Intent().setClass(this, EngineSoundActivity3.class);
		TabSpec paddleSpec = tabHost.newTabSpec("Paddle").setIndicator("PADDLE")
				.setContent(paddleIntent);

		/** Tab3 */
		Intent tiltIntent = new Intent().setClass(this, AutoTiltModeActivity.class);
		TabSpec tiltSpec = tabHost.newTabSpec("AutoTilt").setIndicator("TILT")
				.setContent(tiltIntent);

		/** Tab4 */
		Intent obdIntent = new Intent().setClass(this, EngineSoundActivity.class);
		TabSpec obdSpec = tabHost.newTabSpec("OBD2").setIndicator("OBD-II")
				.setContent(obdIntent);


		// Adding all TabSpec to TabHost
		tabHost.addTab(manualSpec);
		tabHost.addTab(automaticSpec);
		tabHost.addTab(paddleSpec);
		tabHost.addTab(tiltSpec);
		tabHost.addTab(obdSpec);

		// Tab title heights
		Resources r = getResources();
		// For example, 32 dp gives 64 px at density 2.0 and 48 px at 1.5; the cast drops any
		// fraction.
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				tabHeightDp, r.getDisplayMetrics());
		// Indices 0 to 4 assume exactly the five tabs added above, so adding or removing a tab
		// means changing these lines.
		tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = height;
		tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = height;
		tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = height;
		tabHost.getTabWidget().getChildAt(3).getLayoutParams().height = height;
		tabHost.getTabWidget().getChildAt(4).getLayoutParams().height = height;   

		// Set current tab by recognizing which tab is selected
		tabHost.setCurrentTab(currentTab);

		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate end getCurrentTab: "+tabHost.getCurrentTab());

		// Paints every tab dark with light text; the selected tab then gets the inverse colours
		// below.
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#005D29"));
			((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#F5F5DC"));
			
		}

			// getCurrentTab returns the index restored from preferences, so that tab is the one
			// highlighted.
			tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#F5F5DC"));
			((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#005D29"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (debugEnabled)Log.d(logTag, "TiltRacer onOptionsItemSelected");
		// Each listed id starts its own screen, and the method returns true for every item, listed
		// or not.
		switch (item.getItemId()) {

		case R.id.itemObd:
			Intent selectItemObd = new Intent(this, ObdPreferencesActivity.class);
			startActivity(selectItemObd);
			break;
		case R.id.itemPrefs:

			Intent selectItemPrefs = new Intent(this, PrefsActivity2.class);
			startActivity(selectItemPrefs);
			break;
		case R.id.itemLinks:
			Intent selectItemLinks = new Intent(this, PrefsActivity.class);
			startActivity(selectItemLinks);
			break;
		case R.id.itemSettings:
			Intent selectItemSettings = new Intent(this, WelcomePrefsActivity.class);
			startActivity(selectItemSettings);
			break;

		}
		return true;
	}

	@Override
	protected void onResume() {
		// Only logs. The stored mode is read only in onCreate, so a mode saved while this activity
		// is paused shows only when it is created again.
		super.onResume();
		if (debugEnabled)Log.d(logTag, "ModeActivity, onResume");

	}




}
