/*
 * Drives Paddle mode both through its ModeActivity tab and on its own: the hold button climbs the
 * RPM, the up and down paddles change gear and target, and the enable button starts and stops
 * EngineSoundService. Results are read from the activity's fields, its screen text and the
 * RPM/loopSleep of each request it sends to the service. The direct tests set gearState,
 * currentRpm, targetRpm and accelerating, then run one updateGearState step or one paddle click.
 */
package com.symeria.SoundRacerFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;

import com.symeria.SoundRacerFree.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J9 and J13: Paddle mode (EngineSoundActivity3), its hold button, paddles and play button. */
@RunWith(RobolectricTestRunner.class)
public class PaddleModeTest {

    /**
     * The tests call host.run between actions, and host.service returns null once the sound
     * service is gone.
     */
    private final PhoneHost host = new PhoneHost();

    @Test
    public void holdClimbsAndThePaddlesShiftGears() {
        EngineSoundActivity3 paddle = (EngineSoundActivity3) Screens.modeTab(2);
        assertEquals("PADDLE", Screens.text(paddle, R.id.txtMode));

        paddle.btnEnable.performClick();
        host.run(300);
        EngineSoundService sound = host.service(EngineSoundService.class);
        // Enabling idles the service at 900, and the counter shows the same value.
        assertEquals(900, (int) sound.currentRpm);
        assertEquals("900", Screens.text(paddle, R.id.txtCounter));

        View hold = paddle.findViewById(R.id.autoacceleratorbtn);
        Screens.touch(hold, true);
        host.run(2500);
        assertEquals("1", Screens.text(paddle, R.id.txtGear).trim());
        int climbed = sound.currentRpm;
        assertTrue(climbed > 3000);
        // The counter may differ from the service's RPM by up to 49.
        assertEquals(climbed, Integer.parseInt(Screens.text(paddle, R.id.txtCounter)), 49);

        Screens.touch(hold, false);
        host.run(300);
        assertTrue(sound.currentRpm < climbed);

        int beforeShift = paddle.targetRpm;
        paddle.findViewById(R.id.gearupbtn).performClick();
        // Gear up divides the target by 1.3 and truncates, so after the shift the RPM falls below
        // where it was.
        assertEquals((int) (beforeShift / 1.3f), (int) paddle.targetRpm);
        host.run(1000);
        assertEquals("2", Screens.text(paddle, R.id.txtGear).trim());
        assertTrue(sound.currentRpm < beforeShift);

        int beforeBlip = paddle.targetRpm;
        paddle.findViewById(R.id.geardownbtn).performClick();
        // The down paddle raises the RPM only briefly, so the peak is sampled every 50 ms instead
        // of read once at the end.
        int peak = 0;
        for (int t = 0; t < 1000; t += 50) {
            host.run(50);
            peak = Math.max(peak, sound.currentRpm);
        }
        assertEquals("1", Screens.text(paddle, R.id.txtGear).trim());
        assertTrue(peak > beforeBlip + 200);

        // Disabling stops the service and resets the counter, the gear and all seven lamps.
        paddle.btnEnable.performClick();
        host.run(100);
        assertNull(host.service(EngineSoundService.class));
        assertEquals("0", Screens.text(paddle, R.id.txtCounter));
        assertEquals("0", Screens.text(paddle, R.id.txtGear));
        assertArrayEquals(Screens.lamps(0, 0, 0), Screens.lamps(paddle));
        assertEquals("ENGINE IS OFF...", ShadowToast.getTextOfLatestToast());

        // The engine button still plays its sample through the activity's SoundPool while the
        // engine is off.
        SoundPool samples = ReflectionHelpers.getField(paddle, "mSoundPool");
        shadowOf(samples).clearPlayed();
        paddle.findViewById(R.id.enginebtn).performClick();
        assertTrue(shadowOf(samples).wasResourcePlayed(R.raw.sb));
    }

    @Test
    public void aPreferenceChangeSwitchesTheGearLoopOffAndPauseStopsItUntilResume() {
        EngineSoundActivity3 paddle = (EngineSoundActivity3) Screens.modeTab(2);
        paddle.btnEnable.performClick();
        Screens.touch(paddle.findViewById(R.id.autoacceleratorbtn), true);
        host.run(500);
        // Changing the engine preference switches the button off and freezes targetRpm, even with
        // hold still pressed.
        Screens.prefs().edit().putString("engine", "Ferrari V12 engine sound").commit();
        assertFalse(paddle.btnEnable.isChecked());
        int target = paddle.targetRpm;
        host.run(500);
        assertEquals(target, (int) paddle.targetRpm);

        paddle.btnEnable.performClick();
        host.run(500);
        // Pausing ModeActivity stops the service, and resuming starts it again.
        Screens.mode.pause();
        host.run(500);
        assertNull(host.service(EngineSoundService.class));
        Screens.mode.resume();
        host.run(500);
        assertTrue(host.service(EngineSoundService.class) != null);
    }

    /**
     * Sets the four fields updateGearState reads, runs one step and returns the request it sent as
     * RPM/loopSleep, or null when it sent none.
     */
    private static String step(EngineSoundActivity3 paddle, int state, int rpm, int target, boolean accelerating) {
        paddle.gearState = state;
        paddle.currentRpm = rpm;
        paddle.targetRpm = target;
        paddle.accelerating = accelerating;
        paddle.updateGearState();
        return Screens.nextRpmAndLoopSleep();
    }

    @Test
    public void gearStateRevsCoastsAndStepsTowardTheTarget() {
        EngineSoundActivity3 paddle = Robolectric.buildActivity(EngineSoundActivity3.class).setup().get();
        // State 0 sends nothing, moves to 11 and sets the target to the 900 idle.
        assertNull(step(paddle, 0, 3000, 0, false));
        assertEquals(11, paddle.gearState);
        assertEquals(900, (int) paddle.targetRpm);

        // Accelerating in 11 adds 150, so 1000 becomes 1150 with loopSleep 10; at 6600 nothing is
        // sent and the target is capped at 6500.
        assertEquals("1150/10", step(paddle, 11, 1000, 0, true));
        assertNull(step(paddle, 11, 6600, 0, true));
        assertEquals(6500, (int) paddle.targetRpm);
        // State 21 keeps an existing target of 5000, and state 31 without accelerating moves to
        // 32.
        assertNull(step(paddle, 21, 6300, 5000, true));
        assertEquals(5000, (int) paddle.targetRpm);
        assertNull(step(paddle, 31, 4000, 0, false));
        assertEquals(32, paddle.gearState);

        // Coasting in 12 drops 200 per step, from 1500 to 1300; at 1000 it stays in 12 without a
        // request, and at 800 it falls back to state 0.
        assertEquals("1300/1", step(paddle, 12, 1500, 0, false));
        assertNull(step(paddle, 12, 1000, 0, false));
        assertEquals(12, paddle.gearState);
        assertNull(step(paddle, 12, 800, 0, false));
        assertEquals(0, paddle.gearState);

        // States 13 and 24 send the target itself and stay while far from it; at a gap of 100,
        // 3100 against 3000 moves to 21 and 3800 against 3900 moves to 12.
        assertEquals("3000/1", step(paddle, 13, 4000, 3000, false));
        assertEquals(13, paddle.gearState);
        assertNull(step(paddle, 13, 3100, 3000, false));
        assertEquals(21, paddle.gearState);
        assertEquals("3900/1", step(paddle, 24, 3000, 3900, false));
        assertNull(step(paddle, 24, 3800, 3900, false));
        assertEquals(12, paddle.gearState);
        // State 44 with accelerating moves to 31.
        assertNull(step(paddle, 44, 3000, 3900, true));
        assertEquals(31, paddle.gearState);
    }

    @Test
    public void paddlesBlipDownAndDropUpOnlyFromTheirStates() {
        EngineSoundActivity3 paddle = Robolectric.buildActivity(EngineSoundActivity3.class).setup().get();
        View gearDown = paddle.findViewById(R.id.geardownbtn);
        View gearUp = paddle.findViewById(R.id.gearupbtn);
        // Down multiplies the target by 1.3f and truncates: 3000 * 1.3f is just under 3900, giving
        // 3899, and 6000 would give 7800 but is capped at 6500. Up divides by 1.3f, turning 3900
        // into 3000 and 5200 into 4000. In any other state a click changes nothing.
        int[][] cases = {
                // button (0 down, 1 up), state, target, expected state, expected target
                {0, 21, 3000, 24, 3899}, {0, 62, 6000, 64, 6500}, {0, 11, 3000, 11, 3000}, {0, 0, 3000, 0, 3000},
                {1, 11, 3900, 13, 3000}, {1, 52, 5200, 53, 4000}, {1, 61, 5200, 61, 5200}, {1, 21, 2000, 21, 2000}};
        for (int[] c : cases) {
            paddle.gearState = c[1];
            paddle.targetRpm = c[2];
            (c[0] == 0 ? gearDown : gearUp).performClick();
            assertEquals(c[3], paddle.gearState);
            assertEquals(c[4], (int) paddle.targetRpm);
        }
        // After these clicks loopSleep is 5.
        assertEquals(5, (int) paddle.loopSleep);
    }
}
