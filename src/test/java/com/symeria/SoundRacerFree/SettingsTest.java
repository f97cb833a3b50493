/*
 * Exercises the preference screens, the brightness slider and the refresh screen by acting as a
 * user would. Each check reads what was stored in the shared preferences file, shown as a summary,
 * opened as a dialog or activity, or applied to the window. Taps go through
 * Preference.performClick, and the main looper is then idled so dialogs and click handlers run
 * before anything is read.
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
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** J14 to J20: the settings screens, brightness and the refresh screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs the screen through create, start and resume, so its preferences and summaries exist
     * before they are read.
     */
    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** A tap on a preference row. */
    private static void tap(PreferenceActivity screen, String key) {
        // performClick with a PreferenceScreen is not public, so it is called by reflection; it is
        // the method a row tap runs.
        ReflectionHelpers.callInstanceMethod(screen.findPreference(key), "performClick",
                ClassParameter.from(PreferenceScreen.class, screen.getPreferenceScreen()));
        // Idling runs the posted work, so a dialog the tap opens is showing before it is looked
        // up.
        shadowOf(getMainLooper()).idle();
    }

    /** Opens a list preference and picks one of its entries. */
    private static void choose(PreferenceActivity screen, String key, int entry) {
        tap(screen, key);
        // A list preference shows its entries in an alert dialog, and clicking an item by index
        // saves that entry's value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(getMainLooper()).idle();
    }

    private static String summary(PreferenceActivity screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    @Test
    public void obdSettingsSaveTheListsAndSummariseTheAdapter() {
        // The adapter name, version, protocol code and read rate are committed before the screen
        // opens, so its summaries show them.
        Screens.prefs().edit().putString("LAST_REMOTE_DEVICE_NAME", "OBDII").putString("ELM_VERSION", "ELM327 v1.5")
                .putString("LAST_OBD_PROTOCOL", "6").putString("LAST_RPM_READ_RATE", "4.2").commit();
        ObdPreferencesActivity settings = open(ObdPreferencesActivity.class);
        assertEquals("OBD-II adapter name: OBDII", summary(settings, "namePref"));
        assertEquals("OBD-II adapter version: ELM327 v1.5", summary(settings, "versionPref"));
        // Protocol code 6 is shown by name, not as the code.
        assertEquals("OBD-II protocol: ISO 15765\u20134 (CAN 11/500)", summary(settings, "protocolPref"));
        assertEquals("Latest averaged RPM read rate: 4.2", summary(settings, "ratePref"));

        choose(settings, "protocol", 7);
        // engineRPMFactor2 and motorcycleRPMFactor2 save under engineRPMFactor and
        // motorcycleRPMFactor, and protocolFactor under PROTOCOL_FACTOR, so the reads below use
        // those keys.
        choose(settings, "engineRPMFactor2", 4);
        choose(settings, "motorcycleRPMFactor2", 0);
        choose(settings, "protocolFactor", 1);
        assertEquals("7", Screens.prefs().getString("protocol", null));
        assertEquals("2.0", Screens.prefs().getString("engineRPMFactor", null));
        assertEquals("0.75", Screens.prefs().getString("motorcycleRPMFactor", null));
        assertEquals("40", Screens.prefs().getString("PROTOCOL_FACTOR", null));
        // A freshly opened OBD screen reads the saved factor and shows it.
        EngineSoundActivity obd = Robolectric.buildActivity(EngineSoundActivity.class).setup().get();
        assertEquals("RPM Factor 2.0", Screens.text(obd, R.id.txtViewRPM));
    }

    @Test
    public void lastProtocolCodeIsShownByName() {
        // Code 0 and a missing value both show as not retrieved yet.
        String[][] cases = {{"1", "SAE J1850 PWM"}, {"2", "SAE J1850 VPW"}, {"3", "ISO 9141\u20132"},
                {"4", "ISO 14230\u20134 (KWP 5BAUD)"}, {"5", "ISO 14230\u20134 (KWP FAST)"},
                {"7", "ISO 15765\u20134 (CAN 29/500)"}, {"8", "ISO 15765\u20134 (CAN 11/250)"},
                {"9", "ISO 15765\u20134 (CAN 29/250)"}, {"A", "SAE J1939 (CAN 29/250)"},
                {"B", "User1 (CAN 11/125)"}, {"C", "User2 (CAN 11/50)"}, {"0", "Not retrieved yet"},
                {null, "Not retrieved yet"}};
        for (String[] c : cases) {
            // The screen is reopened for each code, so its summary is built from the value just
            // committed.
            Screens.prefs().edit().putString("LAST_OBD_PROTOCOL", c[0]).commit();
            assertEquals("OBD-II protocol: " + c[1], summary(open(ObdPreferencesActivity.class), "protocolPref"));
        }
    }

    @Test
    public void helpCreditsInfoAndDisclaimerOpenTheirDialogs() {
        PrefsActivity2 about = open(PrefsActivity2.class);
        String[][] items = {{"helpPref", "Help"}, {"credentialsPref", "Credits"}, {"infoPref", "Info"},
                {"disclaimerPref", "Disclaimer"}};
        for (String[] item : items) {
            tap(about, item[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(item[1], shadowOf(dialog).getTitle().toString());
            if (item[1].equals("Credits")) {
                // Beyond its title, only the Credits text is checked, and only that it starts with
                // the version line.
                assertTrue(shadowOf(dialog).getMessage().toString().startsWith("SoundRacer Version: 1.0 Code 1"));
            }
            // The positive button closes each dialog, and this is checked before the next row is
            // tapped.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void linksOpenTheirPages() {
        PrefsActivity links = open(PrefsActivity.class);
        String[][] items = {{"infoLinkPref", "http://www.project-site.example/?p=514"},
                {"siteLinkPref", "http://www.project-site.example/?p=98"},
                {"symeriaLinkPref", "http://www.vendor.example/apps.html"}};
        for (String[] item : items) {
            tap(links, item[0]);
            // Each link row starts a view intent for its page from this activity.
            Intent page = shadowOf((Activity) links).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(item[1], page.getDataString());
        }
    }

    @Test
    public void uncheckingWelcomeShowsTheToastOnTheNextLaunch() {
        WelcomePrefsActivity welcome = open(WelcomePrefsActivity.class);
        // Tapping the checkbox unchecks it and stores false.
        tap(welcome, "checkboxWelcome");
        assertFalse(Screens.prefs().getBoolean("checkboxWelcome", true));
        // With the welcome box off, MainActivity2 shows no dialog at launch, only its toast.
        Robolectric.buildActivity(MainActivity2.class).setup();
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("SELECT ENGINE TAB...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void protocolSettingSavesTheProtocol() {
        ProtocolPrefsActivity protocol = open(ProtocolPrefsActivity.class);
        // Entry 10 of the protocol list stores code A.
        choose(protocol, "protocol", 10);
        assertEquals("A", Screens.prefs().getString("protocol", null));
    }

    @Test
    public void brightnessSliderSetsThisWindowWithAFloor() {
        BrightnessActivity brightness = Robolectric.buildActivity(BrightnessActivity.class).setup().get();
        SeekBar slider = brightness.findViewById(R.id.seekBarBrightness);
        // Slider progress counts in hundredths, so 45 sets 0.45 on this window and shows 0.45.
        Screens.drag(slider, 45);
        assertEquals(0.45f, brightness.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals("0.45", Screens.text(brightness, R.id.txtBrightness));
        // Values below the floor are raised: 3 would be 0.03 but becomes 0.1.
        Screens.drag(slider, 3);
        assertEquals(0.1f, brightness.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals("0.1", Screens.text(brightness, R.id.txtBrightness));
    }

    @Test
    public void refreshScreenClosesItself() {
        Intent refresh = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RefreshScreen.class);
        // RefreshScreen finishes during onCreate, so it is already finishing right after create.
        assertTrue(Robolectric.buildActivity(RefreshScreen.class, refresh).create().get().isFinishing());
    }
}
