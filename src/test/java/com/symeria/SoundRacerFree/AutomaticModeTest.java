/*
 * Drives automatic mode end to end, then checks its gear machine one transition at a time. The
 * first test starts the engine on the automatic tab, holds and releases the accelerator while
 * PhoneHost advances simulated time, and reads the gears, counter and lamps from the screen and
 * the RPM from the running EngineSoundService. The second test writes EngineSoundActivity2's
 * state, currentRpm and accelerating fields, calls stepGear once and reads the one RPM request it
 * queued. The loading dialog has to close before the start toggle is clicked.
 */
package com.symeria.SoundRacerFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.symeria.SoundRacerFree.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J8: Automatic mode (EngineSoundActivity2) shifts through six gears while the button is held. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticModeTest {

    private final PhoneHost host = new PhoneHost();

    /** Runs the host for the given time and returns the gears shown, each change once. */
    private List<String> gearsWhileRunning(EngineSoundActivity2 auto, int millis) {
        List<String> gears = new ArrayList<>();
        // Runs in 100 ms slices, so a gear shown for a single slice is still recorded; 20000 ms
        // gives 200 samples.
        for (int t = 0; t < millis; t += 100) {
            host.run(100);
            Screens.noteGear(gears, auto);
        }
        return gears;
    }

    @Test
    public void holdingClimbsThroughSixGearsAndReleasingCoastsBack() throws InterruptedException {
        EngineSoundActivity2 auto = (EngineSoundActivity2) Screens.modeTab(1);
        assertEquals("AUTOMATIC", Screens.text(auto, R.id.txtMode));
        // The loading dialog closes in real time, so this polls up to 200 times, sleeping 50 ms
        // and idling the main looper each round so work posted to the main thread can run, about
        // 10 s at most.
        for (int i = 0; i < 200 && auto.progressDialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(auto.progressDialog.isShowing());

        auto.startToggle.performClick();
        host.run(300);
        assertEquals(900, (int) host.service(EngineSoundService.class).currentRpm);
        assertEquals("900", Screens.text(auto, R.id.txtCounter));

        View accelerator = auto.findViewById(R.id.autoacceleratorbtn);
        Screens.touch(accelerator, true);
        List<String> up = gearsWhileRunning(auto, 20000);
        assertEquals(List.of("1", "2", "3", "4", "5", "6"), up);
        assertTrue(host.service(EngineSoundService.class).currentRpm > 6500);
        assertArrayEquals(Screens.lamps(4, 1, 2), Screens.lamps(auto));

        Screens.touch(accelerator, false);
        List<String> down = gearsWhileRunning(auto, 30000);
        // Only the first six entries are compared, so anything noted after the fall back to first
        // gear does not affect the result.
        assertEquals(List.of("6", "5", "4", "3", "2", "1"), down.subList(0, 6));
        assertEquals(900, (int) host.service(EngineSoundService.class).currentRpm);

        auto.startToggle.performClick();
        host.run(100);
        assertNull(host.service(EngineSoundService.class));
        assertEquals("0", Screens.text(auto, R.id.txtCounter));
        assertEquals("0", Screens.text(auto, R.id.txtGear));
        assertArrayEquals(Screens.lamps(0, 0, 0), Screens.lamps(auto));
        assertEquals("ENGINE IS OFF...", ShadowToast.getTextOfLatestToast());

        auto.findViewById(R.id.enginebtn).performClick();
        assertTrue(auto.isFinishing());
    }

    /** Puts the gear machine in a state, steps it once and returns the RPM it asked for, or null. */
    private static String step(EngineSoundActivity2 auto, int state, int rpm, boolean accelerating) {
        auto.state = state;
        auto.currentRpm = rpm;
        auto.accelerating = accelerating;
        auto.stepGear();
        // The result is the queued RPM and loop sleep joined by a slash, as in 1200/10, or null
        // when stepGear queued nothing.
        return Screens.nextRpmAndLoopSleep();
    }

    @Test
    public void stepGearAcceleratesCoastsWaitsAndFallsBack() {
        EngineSoundActivity2 auto = Robolectric.buildActivity(EngineSoundActivity2.class).setup().get();
        // Reads and discards one pending request first, so step() only sees requests that stepGear
        // makes.
        Screens.nextRpmRequest();

        // Accelerating in state 11 at 1000 RPM asks for 1200 with loop sleep 10 and keeps the
        // state; at 41 and 6600 it moves to 43 silently, while 61 stays and asks for nothing.
        assertEquals("1200/10", step(auto, 11, 1000, true));
        assertEquals(11, auto.state);
        assertEquals("6700/30", step(auto, 31, 6500, true));
        assertNull(step(auto, 41, 6600, true));
        assertEquals(43, auto.state);
        assertNull(step(auto, 61, 6600, true));
        assertEquals(61, auto.state);

        // Coasting, 11 moves to 12 silently, then 12 asks for 200 less (3000 to 2800); at 900 it
        // drops to 0, and from 0 the next step goes to 11 with rpmTarget 900.
        assertNull(step(auto, 11, 3000, false));
        assertEquals(12, auto.state);
        assertEquals("2800/1", step(auto, 12, 3000, false));
        assertNull(step(auto, 12, 900, false));
        assertEquals(0, auto.state);
        assertNull(step(auto, 0, 3000, false));
        assertEquals(11, auto.state);
        assertEquals(900, (int) auto.rpmTarget);

        // Both 13 at 5500 and 23 at 4950 ask for 4900, but only 23 advances (to 31); 33 at 4000
        // jumps to 41 without a request.
        assertEquals("4900/1", step(auto, 13, 5500, true));
        assertEquals(13, auto.state);
        assertEquals("4900/1", step(auto, 23, 4950, true));
        assertEquals(31, auto.state);
        assertNull(step(auto, 33, 4000, true));
        assertEquals(41, auto.state);

        // Coasting in 24 asks for 5700 at 5000, holds at 5500 and falls to 12 at 5600.
        assertNull(step(auto, 22, 5000, false));
        assertEquals(24, auto.state);
        assertEquals("5700/1", step(auto, 24, 5000, false));
        assertNull(step(auto, 24, 5500, false));
        assertEquals(24, auto.state);
        assertNull(step(auto, 24, 5600, false));
        assertEquals(12, auto.state);
        assertNull(step(auto, 44, 5000, true));
        assertEquals(31, auto.state);
    }
}
