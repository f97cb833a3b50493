/*
 * Checks the engine-choice and mode-choice tab screens through Robolectric. MainActivity2 and
 * ModeActivity each host child activities in a TabHost; clicking a tab stores the choice in shared
 * preferences, and a later launch reads that preference back to reopen the same tab. The tests
 * also cover the welcome dialog and its setting, the exit confirmation, the share chooser and the
 * options menu that leads to the settings screens. Most steps idle the main looper after a click
 * so dialogs, toasts and tab changes posted to the main thread have run before the assertions.
 */
package com.symeria.SoundRacerFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J1 to J6: the engine tabs (MainActivity2, EngineSelectActivity) and the mode tabs (ModeActivity). */
@RunWith(RobolectricTestRunner.class)
public class EngineScreensTest {

    /**
     * setup() takes the activity through create, start and resume; idling afterwards lets posted
     * work such as the welcome dialog or toast appear before assertions.
     */
    private static MainActivity2 launch() {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Clicks the header view at that index and idles so the tab change and the child activity it
     * opens have settled.
     */
    private static void clickTab(TabHost host, int index) {
        host.getTabWidget().getChildAt(index).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void welcomeDialogOnFirstLaunchClosesWithOk() {
        launch();
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(welcome.isShowing());
    }

    @Test
    public void welcomeSettingOffShowsTheToastInstead() {
        // Preferences persist within a test, so writing the flag before launch decides which of
        // the dialog or the toast the first screen shows.
        Screens.prefs().edit().putBoolean("checkboxWelcome", false).commit();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SELECT ENGINE TAB...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void engineTabSavesTheEngineShowsItAndIsReopened() {
        MainActivity2 main = launch();
        TabHost host = main.getTabHost();
        clickTab(host, 1);

        assertEquals("Lamborghini V10 engine sound", Screens.prefs().getString("engine", null));
        // The selected header gets the light background and a dark green title, while an
        // unselected header keeps the dark green background.
        assertEquals(Color.parseColor("#F5F5DC"),
                ((ColorDrawable) host.getTabWidget().getChildAt(1).getBackground()).getColor());
        assertEquals(Color.parseColor("#005D29"),
                ((ColorDrawable) host.getTabWidget().getChildAt(0).getBackground()).getColor());
        TextView title = host.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        assertEquals(Color.parseColor("#005D29"), title.getCurrentTextColor());

        // The tab's content is a child activity, read from the local activity manager to check the
        // engine name, text and two images it shows.
        Activity select = main.getLocalActivityManager().getCurrentActivity();
        assertTrue(select instanceof EngineSelectActivity);
        assertEquals("SoundRacer V10", ((TextView) select.findViewById(R.id.textSREngine)).getText().toString());
        assertTrue(((TextView) select.findViewById(R.id.textVehicle)).getText().toString().contains("Lamborghini"));
        assertEquals(R.drawable.model_v10_nologo,
                shadowOf(((ImageView) select.findViewById(R.id.imageVehicle)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.v10_logo_113x150,
                shadowOf(((ImageView) select.findViewById(R.id.imageLogo)).getDrawable()).getCreatedFromResId());

        // A second launch in the same test reads the saved engine and opens on tab 1 instead of
        // the default 0.
        assertEquals(1, launch().getTabHost().getCurrentTab());
    }

    @Test
    public void savedEngineOrModePicksItsTabAndAnyOtherPicksTheFirst() {
        MainActivity2 main = launch();
        String[] names = {"Shelby V8 engine sound", "Lamborghini V10 engine sound", "Lexus V10J engine sound",
                "Ferrari V12 engine sound", "Harley-Davidson engine sound", "lamborghini v10 engine sound", null};
        // Shared by both loops: names match only with exact case, so the lower-case variant and
        // null fall back to tab 0, and for modes "Tilt" also gives 0 because "AutoTilt" selects
        // tab 3.
        int[] tabs = {0, 1, 2, 3, 4, 0, 0};
        for (int i = 0; i < names.length; i++) {
            main.selectedEngine = names[i];
            // Reset to -1 before each call, so the assertion proves changeCurrentTab assigned the
            // tab rather than leaving an earlier value.
            main.currentTab = -1;
            main.changeCurrentTab();
            assertEquals(names[i], tabs[i], main.currentTab);
        }
        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class).setup().get();
        String[] modes = {"Manual", "Automatic", "Paddle", "AutoTilt", "OBD2", "Tilt", null};
        for (int i = 0; i < modes.length; i++) {
            mode.selectedMode = modes[i];
            mode.currentTab = -1;
            mode.changeCurrentTab();
            assertEquals(modes[i], tabs[i], mode.currentTab);
        }
    }

    @Test
    public void backAsksBeforeExitYesFinishesNoStays() {
        MainActivity2 main = launch();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Activity select = main.getLocalActivityManager().getCurrentActivity();

        select.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(exit).getMessage().toString());
        // The negative button closes the dialog and leaves the activity running; the second round
        // presses the positive button, which finishes it.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(exit.isShowing());
        assertFalse(select.isFinishing());

        select.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(select.isFinishing());
    }

    @Test
    public void shareButtonsOpenTheSendChooser() {
        MainActivity2 main = launch();
        main.findViewById(R.id.sharebtn).performClick();
        assertShareChooser(shadowOf((Activity) main).getNextStartedActivity());

        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class).setup().get();
        mode.findViewById(R.id.sharebtn).performClick();
        assertShareChooser(shadowOf((Activity) mode).getNextStartedActivity());
    }

    /**
     * Both share buttons must start a chooser wrapping a plain ACTION_SEND whose text begins with
     * the recommendation.
     */
    private static void assertShareChooser(Intent started) {
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Recommending SoundRacer"));
    }

    @Test
    public void menuButtonOpensTheMenuWhoseItemsOpenTheSettings() {
        MainActivity2 main = launch();
        main.findViewById(R.id.menubtn).performClick();
        shadowOf(getMainLooper()).idle();
        // Reads the window's options panel state by reflection, because whether the panel is open
        // and how many items it holds are not public; four items are expected.
        Object panel = ReflectionHelpers.callInstanceMethod(main.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        assertTrue((Boolean) ReflectionHelpers.getField(panel, "isOpen"));
        assertEquals(4, ((Menu) ReflectionHelpers.getField(panel, "menu")).size());
        int[] items = {R.id.itemObd, R.id.itemPrefs, R.id.itemLinks, R.id.itemSettings};
        Class<?>[] screens = {ObdPreferencesActivity.class, PrefsActivity2.class, PrefsActivity.class,
                WelcomePrefsActivity.class};
        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class).setup().get();
        // Both screens must map each menu item to the same settings activity, in the order of the
        // two arrays.
        for (Activity activity : new Activity[] {main, mode}) {
            for (int i = 0; i < items.length; i++) {
                assertTrue(shadowOf(activity).clickMenuItem(items[i]));
                assertEquals(screens[i].getName(),
                        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void playButtonOpensModeTabsThatSaveTheModeAndAreReopened() {
        MainActivity2 main = launch();
        Activity select = main.getLocalActivityManager().getCurrentActivity();
        select.findViewById(R.id.modebtn).performClick();
        // The start is recorded on the application's shadow rather than the activity's, so the
        // intent is read there and then reused to build ModeActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ModeActivity.class.getName(), started.getComponent().getClassName());

        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class, started).setup().get();
        TabHost host = mode.getTabHost();
        String[] labels = {"MANUAL", "AUTOMATIC", "PADDLE", "TILT", "OBD-II"};
        String[] saved = {"Manual", "Automatic", "Paddle", "AutoTilt", "OBD2"};
        Class<?>[] screens = {MainActivity.class, EngineSoundActivity2.class, EngineSoundActivity3.class,
                AutoTiltModeActivity.class, EngineSoundActivity.class};
        // Walks from the last tab down, so each click changes the current tab, including the final
        // click on tab 0, which starts out current.
        for (int i = labels.length - 1; i >= 0; i--) {
            clickTab(host, i);
            assertEquals(labels[i],
                    ((TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText());
            assertEquals(saved[i], Screens.prefs().getString("mode", null));
            assertEquals(screens[i], mode.getLocalActivityManager().getCurrentActivity().getClass());
        }
        // Leaving tab 2 selected makes a fresh ModeActivity open on it with EngineSoundActivity3
        // as its content.
        clickTab(host, 2);
        ModeActivity again = Robolectric.buildActivity(ModeActivity.class).setup().get();
        assertEquals(2, again.getTabHost().getCurrentTab());
        assertTrue(again.getLocalActivityManager().getCurrentActivity() instanceof EngineSoundActivity3);
    }
}
