/*
 * Tab listener for the driving mode picker. On each tab change it maps the current tab index to a
 * mode name, stores that name on the activity and saves it, then recolours the tab strip so that
 * only the current tab is highlighted. It reads the index from the tab host given at construction,
 * not from the tabId argument.
 */
package com.symeria.SoundRacerFree;

import android.graphics.Color;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

class ModeTabChangeListener implements TabHost.OnTabChangeListener {

    final  ModeActivity activity;
    private final TabHost tabHost;


    ModeTabChangeListener(ModeActivity activity, TabHost tabHost) {
        this.activity = activity;
        this.tabHost = tabHost;
    }

    @Override
    public void onTabChanged(String tabId) {

        if (activity.debugEnabled) {
            Log.d(activity.logTag, "ModeActivity onCreate OnTabChangedListener ----------------------------");
        }

        int selectedTab = tabHost.getCurrentTab();

        if (activity.debugEnabled) {
            Log.d(activity.logTag, "ModeActivity onCreate OnTabChangedListener selectedTab: " + selectedTab);
        }

        // Indexes 0 to 4 each pick a mode. Any other index leaves selectedMode as it was, and that
        // value is still saved.
        if (selectedTab == 0) activity.selectedMode = "Manual";
        if (selectedTab == 1) activity.selectedMode = "Automatic";
        if (selectedTab == 2) activity.selectedMode = "Paddle";
        if (selectedTab == 3) activity.selectedMode = "AutoTilt";
        if (selectedTab == 4) activity.selectedMode = "OBD2";

        activity.saveSelectedMode();

        // Every tab is first reset to the unselected colours, and then the current tab gets the
        // swapped pair below, so exactly one tab stands out.
        for (int j = 0; j < tabHost.getTabWidget().getChildCount(); j++) {
            //unselected
            tabHost.getTabWidget().getChildAt(j).setBackgroundColor(Color.parseColor("#005D29"));
            ((TextView) tabHost.getTabWidget().getChildAt(j).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#F5F5DC"));

        }

        // The highlight uses a light background with dark title text, the reverse of the
        // unselected tabs.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#F5F5DC"));
        ((TextView) tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title)).setTextColor(Color.parseColor("#005D29"));


    }
}
