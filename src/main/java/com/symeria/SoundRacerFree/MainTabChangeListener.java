/*
 * Tab listener for the engine picker. On each tab change it maps the current tab index to an
 * engine sound name, stores that name on the activity and saves it, then recolours the tab strip
 * so that only the current tab is highlighted. It reads the index from the tab host given at
 * construction, not from the tabId argument.
 */
package com.symeria.SoundRacerFree;

import android.graphics.Color;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

class MainTabChangeListener implements TabHost.OnTabChangeListener {

    final MainActivity2 activity;
    private final TabHost tabHost;


    MainTabChangeListener(MainActivity2 activity, TabHost tabHost) {
        this.activity = activity;
        this.tabHost = tabHost;
    }

    @Override
    public void onTabChanged(String tabId) {

        if (activity.debugEnabled) {
            Log.d(activity.logTag, "MainActivity onCreate OnTabChangedListener ----------------------------");
        }

        int selectedTab = tabHost.getCurrentTab();

        if (activity.debugEnabled) {
            Log.d(activity.logTag, "MainActivity onCreate OnTabChangedListener selectedTab: " + selectedTab);
        }

        // Indexes 0 to 4 each pick a name. Any other index leaves selectedEngine as it was, and
        // that value is still saved.
        if (selectedTab == 0) activity.selectedEngine = "Shelby V8 engine sound";
        if (selectedTab == 1) activity.selectedEngine = "Lamborghini V10 engine sound";
        if (selectedTab == 2) activity.selectedEngine = "Lexus V10J engine sound";
        if (selectedTab == 3) activity.selectedEngine = "Ferrari V12 engine sound";
        if (selectedTab == 4) activity.selectedEngine = "Harley-Davidson engine sound";

        activity.saveSelectedEngine();

        // Every tab is first reset to the unselected colours, and then the current tab gets the
        // swapped pair below, so exactly one tab stands out.
        for (int j = 0; j < tabHost.getTabWidget().getChildCount(); j++) {
            //unselected
            tabHost.getTabWidget().getChildAt(j).setBackgroundColor(Color.parseColor("#005D29"));
            ((TextView) tabHost.getTabWidget().getChildAt(j).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#F5F5DC"));

        }

        // The highlight swaps the two colours of the unselected tabs, using the light one for the
        // background and the dark one for the title.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#F5F5DC"));
        ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#005D29"));


    }
}
