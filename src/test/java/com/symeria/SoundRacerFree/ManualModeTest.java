/*
 * Checks manual mode, where MainActivity turns the RPM slider into requests to EngineSoundService.
 * The end-to-end test waits for the sounds to load, toggles the engine on, drags and releases the
 * slider while PhoneHost advances time, then toggles off and leaves. The other tests set
 * MainActivity's fields, such as active, rpmRamping, rpmTarget and rpmValue, then run rpmTicker or
 * move the slider and read the requests it sends. The asserted numbers fit 900 RPM plus 24.4 RPM
 * per slider step.
 */
package com.symeria.SoundRacerFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;

import com.symeria.SoundRacerFree.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Timer;

/** J7: Manual mode (MainActivity) drives EngineSoundService from the RPM slider. */
@RunWith(RobolectricTestRunner.class)
public class ManualModeTest {

    private final PhoneHost host = new PhoneHost();

    /** Waits for the loading dialog's thread, which arms the enable timer after a real second. */
    private static void waitForSounds(MainActivity manual) throws InterruptedException {
        // Polls up to 100 rounds of 50 ms real time, idling the looper each round; the test fails
        // if enableTimer is still null after about 5 s.
        for (int i = 0; i < 100 && manual.enableTimer == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(manual.enableTimer);
    }

    @Test
    public void toggleSliderAndReleaseDriveTheEngineSound() throws InterruptedException {
        MainActivity manual = (MainActivity) Screens.modeTab(0);
        assertEquals("MANUAL", Screens.text(manual, R.id.txtMode));
        waitForSounds(manual);
        SeekBar slider = manual.findViewById(R.id.seekBar1);

        manual.startToggle.performClick();
        host.run(500);
        EngineSoundService sound = host.service(EngineSoundService.class);
        assertEquals(900, (int) sound.currentRpm);
        assertEquals("900", Screens.text(manual, R.id.txtCounter));
        assertArrayEquals(Screens.lamps(1, 0, 0), Screens.lamps(manual));

        // Progress 100 gives 900 + 100 × 24.4 = 3340 RPM, while the counter shows 3300 and the
        // slider settles at 98.
        Screens.drag(slider, 100);
        host.run(500);
        assertEquals(3340, (int) sound.currentRpm);
        assertEquals("3300", Screens.text(manual, R.id.txtCounter));
        assertArrayEquals(Screens.lamps(4, 0, 0), Screens.lamps(manual));
        assertEquals(98, slider.getProgress());

        Screens.release(slider);
        host.run(200);
        // Mid-fall the slider follows the RPM at about 24 per step, (falling - 900) / 24 within
        // one step.
        int falling = sound.currentRpm;
        assertTrue(falling < 3340 && falling > 900);
        assertEquals((falling - 900) / 24, slider.getProgress(), 1);
        // Three more seconds bring the engine back to 900, the slider near zero and the ramp to an
        // end.
        host.run(3000);
        assertEquals(900, (int) sound.currentRpm);
        assertTrue(Integer.parseInt(Screens.text(manual, R.id.txtCounter)) < 950);
        assertTrue(slider.getProgress() <= 2);
        assertFalse(manual.rpmRamping);

        manual.startToggle.performClick();
        host.run(100);
        assertNull(host.service(EngineSoundService.class));
        assertEquals("0", Screens.text(manual, R.id.txtCounter));
        assertArrayEquals(Screens.lamps(0, 0, 0), Screens.lamps(manual));
        assertFalse(manual.startToggle.isChecked());
        assertEquals("ENGINE IS OFF...", ShadowToast.getTextOfLatestToast());

        manual.findViewById(R.id.enginebtn).performClick();
        assertTrue(manual.isFinishing());
    }

    @Test
    public void tickerClampsDecaysFollowsAndStops() {
        MainActivity manual = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One run clamps the 7200 target to a 6900 request, moves the slider to (3000 - 900) /
        // 24.4 = 86 and copies rpmValue into lastRpm.
        manual.active = true;
        manual.rpmRamping = true;
        manual.rpmTarget = 7200;
        manual.rpmValue = 3000;
        manual.lastRpm = 3100;
        manual.rpmTicker.run();
        Intent request = Screens.nextRpmRequest();
        assertEquals("6900", request.getStringExtra("RPM"));
        assertEquals("1", request.getStringExtra("loopSleep"));
        assertEquals(86, manual.rpmSeekBar.getProgress());
        assertEquals(3000, (int) manual.lastRpm);
        assertTrue(manual.rpmRamping);

        // Near idle the request is 900 and ramping goes on for one more run, which sends 900 again
        // and ends it.
        manual.rpmTarget = 950;
        manual.rpmValue = 990;
        manual.rpmTicker.run();
        assertEquals("900", Screens.nextRpmRequest().getStringExtra("RPM"));
        assertTrue(manual.rpmRamping);
        manual.rpmTicker.run();
        assertEquals("900", Screens.nextRpmRequest().getStringExtra("RPM"));
        assertFalse(manual.rpmRamping);

        manual.rpmRamping = true;
        manual.rpmValue = 2000;
        // While inactive the ticker still sends one request but ends the ramp.
        manual.active = false;
        manual.rpmTicker.run();
        assertNotNull(Screens.nextRpmRequest());
        assertFalse(manual.rpmRamping);

        manual.rpmRamping = true;
        // With rpmValue 0 nothing is sent and rpmRamping stays set.
        manual.rpmValue = 0;
        manual.rpmTicker.run();
        assertNull(Screens.nextRpmRequest());
        assertTrue(manual.rpmRamping);

        manual.active = true;
        manual.rpmValue = 3000;
        manual.rpmTarget = 3000;
        // enableTimer is given a value as it has after loading; two releases in a row then yield a
        // single request, 2900.
        manual.enableTimer = new Timer();
        Screens.release(manual.rpmSeekBar);
        Screens.release(manual.rpmSeekBar);
        shadowOf(getMainLooper()).idle();
        assertEquals("2900", Screens.nextRpmRequest().getStringExtra("RPM"));
        assertNull(Screens.nextRpmRequest());
    }

    @Test
    public void sliderIgnoresMovesOfTwoPercentOrLessAndSendsOnlyWhileOn() {
        MainActivity manual = Robolectric.buildActivity(MainActivity.class).setup().get();
        manual.rpmValue = 900;
        // With rpmValue 900, progress 2 is ignored and leaves rpmTarget at 0, while 3 gives 900 +
        // 3 × 24.4 = 973.
        Screens.drag(manual.rpmSeekBar, 2);
        assertEquals(0, (int) manual.rpmTarget);
        Screens.drag(manual.rpmSeekBar, 3);
        assertEquals(973, (int) manual.rpmTarget);
        assertEquals("973", Screens.text(manual, R.id.txtCounter));
        // Nothing is sent while inactive; once active, progress 50 sends 2120 with loop sleep 10.
        assertNull(Screens.nextRpmRequest());

        manual.active = true;
        Screens.drag(manual.rpmSeekBar, 50);
        Intent request = Screens.nextRpmRequest();
        assertEquals("2120", request.getStringExtra("RPM"));
        assertEquals("10", request.getStringExtra("loopSleep"));
    }

    @Test
    public void eachEngineHasItsLabelLogoAndLampColours() {
        MainActivity manual = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] engines = {"Shelby V8 engine sound", "Lamborghini V10 engine sound", "Lexus V10J engine sound",
                "Ferrari V12 engine sound", "Harley-Davidson engine sound"};
        String[] labels = {"Mustang engine sound", "Lamborghini engine sound", "Lexus LFA engine sound",
                "Ferrari engine sound", "Motorcycle engine sound"};
        int[] logos = {R.drawable.v8_logo_113x150, R.drawable.v10_logo_113x150, R.drawable.v10j_logo_113x150,
                R.drawable.v12_logo_113x150, R.drawable.v2_logo_113x150};
        // Lamp patterns at 6500 RPM differ by engine, one per saved engine name in the same order
        // as the labels and logos.
        int[][] at6500 = {Screens.lamps(4, 1, 2), Screens.lamps(5, 1, 1), Screens.lamps(5, 1, 1),
                Screens.lamps(5, 1, 1), Screens.lamps(3, 1, 3)};
        for (int i = 0; i < engines.length; i++) {
            Screens.prefs().edit().putString("engine", engines[i]).commit();
            assertEquals(labels[i], Screens.text(manual, R.id.txtEngine));
            assertEquals(logos[i], Screens.shown(manual.findViewById(R.id.imageEngine)));
            manual.updateIndicators(6500);
            assertArrayEquals(engines[i], at6500[i], Screens.lamps(manual));
        }
        // This check at 2500 runs with the last engine in the list still saved.
        manual.updateIndicators(2500);
        assertArrayEquals(Screens.lamps(3, 0, 0), Screens.lamps(manual));
    }
}
