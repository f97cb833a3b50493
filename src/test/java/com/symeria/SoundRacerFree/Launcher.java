/*
 * Opens the first screen and prints it instead of asserting: builds MainActivity2, idles the main
 * looper, prints the welcome dialog's title and message when one is showing, then prints every tab
 * label on one line with the current tab in brackets.
 */
package com.symeria.SoundRacerFree;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start in the host: launches MainActivity2 as the phone's launcher does and prints
 * what its first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(getMainLooper()).idle();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is printed for the dialog when none was created or it is no longer showing.
        if (welcome != null && welcome.isShowing()) {
            System.out.println("Dialog: " + shadowOf(welcome).getTitle());
            System.out.println("  " + shadowOf(welcome).getMessage());
        }
        TabWidget tabs = main.getTabHost().getTabWidget();
        StringBuilder labels = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView label = tabs.getChildAt(i).findViewById(android.R.id.title);
            // With three tabs and tab 1 current, the line reads "Tabs: A [B] C", using each
            // header's title text.
            labels.append(i == main.getTabHost().getCurrentTab() ? " [" : " ").append(label.getText())
                    .append(i == main.getTabHost().getCurrentTab() ? "]" : "");
        }
        System.out.println(labels);
    }
}
