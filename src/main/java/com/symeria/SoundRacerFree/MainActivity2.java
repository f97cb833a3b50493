/*
 * Shows a five-tab engine picker that opens on the tab matching the engine name stored under
 * "engine" in a preferences file named after the package. onCreate wires the menu and share
 * buttons and shows a welcome dialog or a toast, depending on a stored flag. It then reads the
 * engine with getSelectedEngine and maps it to a tab index with changeCurrentTab. Finally it adds,
 * sizes, selects and colours the tabs. saveSelectedEngine and saveWelcomeScreen write the
 * selectedEngine and showWelcomeScreen fields back to that file, and the options menu starts the
 * settings screens.
 */
package com.symeria.SoundRacerFree;

import android.app.AlertDialog;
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
import android.widget.Toast;

import com.google.ads.AdView;

/**
 * Tab host with one tab per engine. All five tabs host EngineSelectActivity, so only the tab tag
 * and position tell them apart.
 */
public class MainActivity2 extends TabActivity {

	/**
	 * selectedEngine holds the engine name last read from preferences, or the one to be saved by
	 * saveSelectedEngine.
	 */
	String selectedEngine, selectedMode;
	/**
	 * prefFileName is null until onCreate or saveSelectedEngine sets it to the package name plus
	 * "_SRPREFERENCES". getSelectedEngine and saveWelcomeScreen read it, so they must run after
	 * one of those.
	 */
	public String prefFileName, packageName;
	/**
	 * Index into the tabs in the order onCreate adds them, 0 through 4.
	 */
	int currentTab;
	String logTag = "TestLogging "+this.getClass().getSimpleName()+", ";
	/**
	 * Gates every Log.d call in the class; with false, nothing is logged.
	 */
	Boolean debugEnabled = false;
	/**
	 * Tab title height in density-independent pixels, converted to real pixels in onCreate.
	 */
	int tabHeightDp = 32;
	/**
	 * MODE_MULTI_PROCESS makes getSharedPreferences reload the file if another process has changed
	 * it.
	 */
	int prefsMode = MODE_MULTI_PROCESS;
	/**
	 * Boxed flag that stays null until onCreate reads it; saveWelcomeScreen unboxes it for
	 * putBoolean, so calling that first throws NullPointerException.
	 */
	Boolean showWelcomeScreen;


	private String getSelectedEngine(){
		if (debugEnabled)Log.d(logTag, "ModeActivity getSelectedMode");
		SharedPreferences prefs = getSharedPreferences(prefFileName, prefsMode);
		// A missing key yields the default name, which changeCurrentTab maps to tab 0; the result
		// is also kept in the field that changeCurrentTab reads.
		selectedEngine = prefs.getString("engine", "Shelby V8 engine sound");
		if (debugEnabled)Log.d(logTag, "MainActivity getSelectedEngine selectedEngineValueInList: "+selectedEngine);
		if (selectedEngine == null) {
			selectedEngine = prefs.getString("engine", "Shelby V8 engine sound");
			if (debugEnabled)Log.d(logTag, "MainActivity getSelectedEngine selectedEngineValueInList: "+selectedEngine);
		}
		return (selectedEngine);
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

	// Set welcome screen show/don´t show
	public void saveWelcomeScreen(){

		SharedPreferences settings = getSharedPreferences(prefFileName, prefsMode);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("checkboxWelcome", showWelcomeScreen);
		// commit writes synchronously before returning, so the flag is on disk when this method
		// ends.
		editor.commit();
		if (debugEnabled)Log.d(logTag, "PrefsActivity setSelectedWelcomeScreen showWelcomeScreen: "+showWelcomeScreen);
	}



	public void saveSelectedEngine(){
		if (debugEnabled)Log.d(logTag, "MainActivity setSelectedEngine selectedEngineValueInList: "+selectedEngine);
		// Rebuilds prefFileName itself, so this works even if called before onCreate has set the
		// field.
		packageName = getApplicationContext().getPackageName();
		prefFileName = packageName+"_SRPREFERENCES";
		SharedPreferences settings = getSharedPreferences(prefFileName, prefsMode);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("engine", selectedEngine);
		editor.commit();
	}

	/**
	 * The tested names follow the order in which onCreate adds the tabs, so the nth string tested
	 * selects tab n. Because the constant comes first in each equals call, a null or unrecognised
	 * name falls through to tab 0.
	 */
	public void changeCurrentTab(){
		if ("Lamborghini V10 engine sound".equals(selectedEngine)){
			if (debugEnabled)Log.d(logTag, "MainActivity changeCurrentTab Lamborghini");
			currentTab = 1;
		} else{
			if ("Lexus V10J engine sound".equals(selectedEngine)){
				if (debugEnabled)Log.d(logTag, "MainActivity changeCurrentTab Lexus");
				currentTab = 2;
			}else{
				if ("Ferrari V12 engine sound".equals(selectedEngine)){
					if (debugEnabled)Log.d(logTag, "MainActivity changeCurrentTab Ferrari");
					currentTab = 3;
				}else{
					if ("Harley-Davidson engine sound".equals(selectedEngine)){
						if (debugEnabled)Log.d(logTag, "MainActivity changeCurrentTab Harley");
						currentTab = 4;
					}else{
						if (debugEnabled)Log.d(logTag, "MainActivity changeCurrentTab Mustang");
						currentTab = 0;
					}		
				}	
			}	
		}
		if (debugEnabled)Log.d(logTag, "MainActivity changeCurrentTab currentTab: "+currentTab);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The tab_host layout must supply menubtn, sharebtn and the TabHost that getTabHost
		// returns below.
		setContentView(R.layout.tab_host);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate");

		// Define menu button
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate menubtn");
		Button menuButton = (Button) findViewById (R.id.menubtn);
		menuButton.setOnClickListener (new MainMenuClickListener (this));

		// Define share button
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate sharebtn");
		Button shareButton = (Button) findViewById (R.id.sharebtn);
		shareButton.setOnClickListener (new MainButtonClickListener (this));

		final TabHost tabHost = getTabHost();

		// Read prefs file
		packageName = getApplicationContext().getPackageName();
		// This must be set before saveWelcomeScreen and getSelectedEngine, because both read the
		// field.
		prefFileName = packageName+"_SRPREFERENCES";
		if (debugEnabled)Log.d(logTag, "ModeActivity onCreate PREF_FILE_NAME: "+prefFileName);

		SharedPreferences prefs = getSharedPreferences(prefFileName, prefsMode);
		// Defaults to true, so the dialog appears when the key has never been written.
		showWelcomeScreen = prefs.getBoolean("checkboxWelcome", true);
		
		// Writes back the value just read, so after a first launch the key exists and holds true.
		saveWelcomeScreen();
		
		if (showWelcomeScreen) {
			
			// The dialog does not block; onCreate keeps building the tabs while it is shown, and
			// DialogDismissListener handles OK.
			new AlertDialog.Builder(this)
			.setTitle("Welcome")
			.setIcon(R.drawable.srlogo)
			.setMessage("Buy the full version and get OBD2 support for real-time engine sound in your car!")
			.setPositiveButton("OK", new DialogDismissListener(this))
			.show();
			
		} else {
			Toast.makeText(getApplicationContext(),
					"SELECT ENGINE TAB...", Toast.LENGTH_LONG).show();
		}

		// Fills selectedEngine, which changeCurrentTab turns into currentTab for setCurrentTab
		// below.
		getSelectedEngine();
		changeCurrentTab();
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate selectedEngineValueInList: "+selectedEngine);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate selectedModeValueInList: "+selectedMode);

		// Registered before any tab is added, so tab changes made during setup also pass through
		// the listener.
		tabHost.setOnTabChangedListener(new MainTabChangeListener(this, tabHost));

		/** Tab for Shelby V8 */
		Intent shelbymIntent = new Intent().setClass(this, EngineSelectActivity.class);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate Shelby tab");
		// The first newTabSpec argument is the tab's tag; setIndicator gives the visible title.
		TabSpec shelbymSpec = tabHost.newTabSpec("Shelby").setIndicator("MUSTANG")
				.setContent(shelbymIntent);

		/** Tab for Lamborghini V10 */
		Intent lamborghiniIntent = new Intent().setClass(this, EngineSelectActivity.class);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate Lamborghini tab");
		TabSpec lamborghiniSpec = tabHost.newTabSpec("Lamborghini").setIndicator("LAMBORGHINI")
				.setContent(lamborghiniIntent);

		/** Tab for Lexus V10 */
		Intent lexusIntent = new Intent().setClass(this, EngineSelectActivity.class);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate Lexus tab");
		TabSpec lexusSpec = tabHost.newTabSpec("Lexus").setIndicator("LEXUS LFA")
				.setContent(lexusIntent);

		/** Tab for Ferrari V12 */
		Intent ferrariIntent = new Intent().setClass(this, EngineSelectActivity.class);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate Ferrari tab");
		TabSpec ferrariSpec = tabHost.newTabSpec("Ferrari").setIndicator("FERRARI")
				.setContent(ferrariIntent);

		/** Tab for Motorcycle */
		Intent motorcycleIntent = new Intent().setClass(this, EngineSelectActivity.class);
		if (debugEnabled)Log.d(logTag, "MainActivity onCreate Motorcycle tab");
		TabSpec motorcycleSpec = tabHost.newTabSpec("Motorcycle").setIndicator("MOTORCYCLE")
				.setContent(motorcycleIntent);

		// Adding all TabSpec to TabHost
		tabHost.addTab(shelbymSpec);
		tabHost.addTab(lamborghiniSpec);
		tabHost.addTab(lexusSpec);
		tabHost.addTab(ferrariSpec);
		tabHost.addTab(motorcycleSpec);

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

		if (debugEnabled)Log.d(logTag, "MainActivity onCreate end getCurrentTab: "+tabHost.getCurrentTab());

		// Paints every tab dark with light text; the selected tab then gets the inverse colours
		// below.
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++) {
			tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#005D29"));
			((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#F5F5DC"));

		}

		// getCurrentTab here returns the index restored from preferences, so that tab is the one
		// highlighted.
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#F5F5DC"));
		((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#005D29"));

	}


	//---- ADMOB ----
	private AdView adView;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options_menu, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	// Release the resources that admob requires

	@Override
	public void onDestroy() {
		super.onDestroy();
		// adView is destroyed only when it has been assigned.
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (debugEnabled)Log.d(logTag, "MainActivity onOptionsItemSelected");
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




}
