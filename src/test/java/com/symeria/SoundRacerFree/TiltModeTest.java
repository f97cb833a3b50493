/*
 * Drives Tilt mode, where orientation events set AutoTiltModeActivity's throttle and a gear state
 * machine turns that throttle into RPM requests for EngineSoundService. Before each test a shadow
 * orientation sensor is registered, and roll events are pushed to the activity's listener. One
 * test runs the mode through its ModeActivity tab; the others set fields and call the event
 * handler or runGearStateMachine directly.
 */
package com.symeria.SoundRacerFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;

import com.symeria.SoundRacerFree.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J10 and J13: Tilt mode (AutoTiltModeActivity) reads the phone's roll as throttle. */
@RunWith(RobolectricTestRunner.class)
public class TiltModeTest {

    private final PhoneHost host = new PhoneHost();
    private SensorManager sensors;
    private Sensor orientation;

    @Before
    public void phoneHasAnOrientationSensor() {
        // An orientation sensor is added to the sensor manager so the activity finds one to listen
        // to.
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
    }

    private void roll(float degrees) {
        // The roll is the event's third value, and the first two stay at zero.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] {0, 0, degrees}).build());
    }

    /** Holds the phone at a roll for the given time; returns the gears shown, each change once. */
    private List<String> tilt(AutoTiltModeActivity screen, float degrees, int millis) {
        List<String> gears = new ArrayList<>();
        // Every 100 ms the roll is sent again and the gear is noted; noteGear drops repeats, so
        // the list holds each change once.
        for (int t = 0; t < millis; t += 100) {
            roll(degrees);
            host.run(100);
            Screens.noteGear(gears, screen);
        }
        return gears;
    }

    @Test
    public void tiltIsThrottleAndTiltingBackBrakes() {
        AutoTiltModeActivity tilt = (AutoTiltModeActivity) Screens.modeTab(3);
        assertEquals("TILT", Screens.text(tilt, R.id.txtMode));
        // The activity registers for orientation events when its tab opens, before the engine
        // starts.
        assertTrue(shadowOf(sensors).hasListener(tilt, orientation));

        tilt.startToggle.performClick();
        host.run(300);
        EngineSoundService sound = host.service(EngineSoundService.class);
        assertEquals(900, (int) sound.currentRpm);

        // A steady roll of 10 degrees shows 83% throttle and climbs through gears 1, 2 and 3
        // within 6000 ms of host.run.
        List<String> gears = tilt(tilt, 10, 6000);
        assertEquals("ACCELERATING 83%", Screens.text(tilt, R.id.textViewStatusAcc));
        assertTrue(gears.containsAll(List.of("1", "2", "3")));
        int fast = sound.currentRpm;
        // The counter may differ from the service's RPM by up to 49.
        assertEquals(fast, Integer.parseInt(Screens.text(tilt, R.id.txtCounter)), 49);

        // Tilting to 90 degrees brakes, and the RPM falls below the value reached before.
        tilt(tilt, 90, 1000);
        assertEquals("BRAKING", Screens.text(tilt, R.id.textViewStatusAcc));
        assertTrue(sound.currentRpm < fast);

        // Switching off stops the service, zeroes the counter and darkens all seven lamps.
        tilt.startToggle.performClick();
        host.run(100);
        assertNull(host.service(EngineSoundService.class));
        assertEquals("0", Screens.text(tilt, R.id.txtCounter));
        assertArrayEquals(Screens.lamps(0, 0, 0), Screens.lamps(tilt));
        assertEquals("ENGINE IS OFF...", ShadowToast.getTextOfLatestToast());

        // The engine button plays its sample even while the engine is off.
        SoundPool samples = ReflectionHelpers.getField(tilt, "soundPool");
        shadowOf(samples).clearPlayed();
        tilt.findViewById(R.id.enginebtn).performClick();
        assertTrue(shadowOf(samples).wasResourcePlayed(R.raw.sb));
    }

    @Test
    public void rollMapsToAThrottleStepOnlyWhileTiltIsReady() {
        AutoTiltModeActivity tilt = Robolectric.buildActivity(AutoTiltModeActivity.class).setup().get();
        // Until tiltReady is set, roll events leave throttleStep untouched.
        tilt.throttleStep = 0;
        roll(0);
        assertEquals(0, (int) tilt.throttleStep);

        tilt.tiltReady = true;
        tilt.rpm = 2000;
        // With rpm 2000, roll 0 gives step 200; 30 and 150 both give 125; 70 and 90 give 50 and
        // stop accelerating. At 30 the screen shows 50%, and at 80 it shows braking.
        float[][] cases = {
                // roll, step, accelerating
                {0, 200, 1}, {30, 125, 1}, {150, 125, 1}, {70, 50, 0}, {90, 50, 0}};
        for (float[] c : cases) {
            roll(c[0]);
            assertEquals(c[1], tilt.throttleStep, 0);
            assertEquals(c[2] == 1, tilt.accelerating);
        }
        roll(30);
        assertEquals("ACCELERATING 50%", Screens.text(tilt, R.id.textViewStatusAcc));
        roll(80);
        assertEquals("BRAKING", Screens.text(tilt, R.id.textViewStatusAcc));
    }

    /**
     * Sets the state, reported RPM and accelerating flag, runs one step and returns the request
     * sent as RPM/loopSleep, or null when none was sent.
     */
    private static String step(AutoTiltModeActivity tilt, int state, int reported, boolean accelerating) {
        tilt.gearState = state;
        tilt.parsedRpm = reported;
        tilt.accelerating = accelerating;
        tilt.runGearStateMachine();
        return Screens.nextRpmAndLoopSleep();
    }

    @Test
    public void gearMachineClimbsShiftsCoastsAndBlips() {
        AutoTiltModeActivity tilt = Robolectric.buildActivity(AutoTiltModeActivity.class).setup().get();
        // Fixes the climb per step at 200 and loopMultiplier at 10 for the expected values below.
        tilt.throttleStep = 200;
        tilt.loopMultiplier = 10;
        // Not accelerating in state 0 shows IDLING and moves to 11 without a request.
        assertNull(step(tilt, 0, 3000, false));
        assertEquals("IDLING", Screens.text(tilt, R.id.textViewStatusAcc));
        assertEquals(11, tilt.gearState);

        // Accelerating adds throttleStep, so 1000 becomes 1200 and 3000 becomes 3200; loopSleep is
        // 10 in state 11 and 30 in state 31.
        assertEquals("1200/10", step(tilt, 11, 1000, true));
        assertEquals("3200/30", step(tilt, 31, 3000, true));
        // At 6600, state 11 sends nothing and moves to 13, which lowers 5200 by 300 to 4900 and,
        // at 4000, moves on to 21.
        assertNull(step(tilt, 11, 6600, true));
        assertEquals(13, tilt.gearState);
        assertEquals("4900/1", step(tilt, 13, 5200, true));
        assertEquals(13, tilt.gearState);
        assertNull(step(tilt, 13, 4000, true));
        assertEquals(21, tilt.gearState);

        // Coasting in 12 drops 250, from 3000 to 2750, and at 900 it returns to state 0.
        assertEquals("2750/1", step(tilt, 12, 3000, false));
        assertNull(step(tilt, 12, 900, false));
        assertEquals(0, tilt.gearState);
        // Not accelerating in 22 moves to 24, which sends 5500 from 4000 and, at 5400, moves to
        // 12.
        assertNull(step(tilt, 22, 5000, false));
        assertEquals(24, tilt.gearState);
        assertEquals("5500/1", step(tilt, 24, 4000, false));
        assertNull(step(tilt, 24, 5400, false));
        assertEquals(12, tilt.gearState);
        // State 54 with accelerating moves to 41, and state 64 coasting at 6400 moves to 52 with
        // accelerating left false.
        assertNull(step(tilt, 54, 3000, true));
        assertEquals(41, tilt.gearState);
        assertNull(step(tilt, 64, 6400, false));
        assertEquals(52, tilt.gearState);
        assertFalse(tilt.accelerating);
    }
}
