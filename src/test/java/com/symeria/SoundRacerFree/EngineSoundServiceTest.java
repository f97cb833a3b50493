/*
 * Checks EngineSoundService at two levels. The first test starts the service with a series of RPM
 * requests and compares every RPM it broadcasts against the expected ramp, recorded through the
 * RecordingService subclass and counted again by a receiver on the update action. The other two
 * call updateRates, updateVolumesUp and updateVolumesDown directly on a bare instance and compare
 * the rate and volume fields, which the service keeps for its four looped layers, against tables
 * of RPM points.
 */
package com.symeria.SoundRacerFree;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J21: EngineSoundService ramps its four looped layers to the asked RPM and broadcasts each step. */
@RunWith(RobolectricTestRunner.class)
public class EngineSoundServiceTest {

    /** Records each broadcast's RPM as it is sent (the host delivers the reused intent later). */
    public static class RecordingService extends EngineSoundService {
        /**
         * Static so it can be read after Robolectric builds the service; it outlives each run,
         * which is why the test clears it first.
         */
        static final List<Integer> sent = new ArrayList<>();

        @Override
        public void sendBroadcast(Intent intent) {
            sent.add(Integer.parseInt(intent.getStringExtra("sRPM")));
            super.sendBroadcast(intent);
        }
    }

    /**
     * Both extras are strings: the RPM asked for and a loop sleep of "5" on every request.
     */
    private static Intent ask(String rpm) {
        return new Intent(RuntimeEnvironment.getApplication(), EngineSoundService.class)
                .putExtra("RPM", rpm).putExtra("loopSleep", "5");
    }

    @Test
    public void rampsUpAndDownToTheClampedRpmBroadcastingEachStep() {
        Screens.prefs().edit().putString("engine", "Ferrari V12 engine sound").commit();
        List<String> received = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter("com.symeria.updateui"));
        RecordingService.sent.clear();
        ServiceController<RecordingService> controller =
                Robolectric.buildService(RecordingService.class, ask("1000")).create().startCommand(0, 1);
        EngineSoundService service = controller.get();
        SoundPool pool = ReflectionHelpers.getField(service, "soundPool");
        // Starting the service plays the four layer samples, and the R.raw.ir sample is not among
        // them.
        for (int layer : new int[] {R.raw.tw, R.raw.ex, R.raw.lo, R.raw.ar}) {
            assertTrue(shadowOf(pool).wasResourcePlayed(layer));
        }
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.ir));

        // Two more requests reuse the same controller; 9000 is above the range and 300 below it.
        controller.withIntent(ask("9000")).startCommand(0, 2);
        controller.withIntent(ask("300")).startCommand(0, 3);
        shadowOf(getMainLooper()).idle();

        List<Integer> expected = new ArrayList<>();
        // Expected trace: 0 up to 7000 in steps of 50, with 1000 twice in a row where the first
        // target is reached, then 7000 down to 900; so 9000 is clamped to 7000 and 300 raised to
        // 900.
        for (int r = 0; r <= 7000; r += 50) {
            expected.add(r);
            if (r == 1000) {
                expected.add(1000);
            }
        }
        for (int r = 7000; r >= 900; r -= 50) {
            expected.add(r);
        }
        assertEquals(expected, RecordingService.sent);
        // The receiver must get as many update broadcasts as were sent, so no step is dropped
        // between sending and delivery.
        assertEquals(expected.size(), received.size());
        assertEquals(900, (int) service.currentRpm);
    }

    @Test
    public void ratesFollowTheirBands() {
        EngineSoundService service = new EngineSoundService();
        // Each row sets one RPM and the four rates expected there; at 7700 every layer reaches
        // 2.0, and layer 4 stays at 0.57 up to 3500.
        float[][] cases = {
                // rpm, rate1, rate2, rate3, rate4
                {800, 0.88f, 0.5f, 0.5f, 0.57f},
                {1500, 1.5f, 0.5f, 0.5f, 0.57f},
                {3500, 2.0f, 1.0f, 1.0f, 0.57f},
                {6300, 2.0f, 1.8f, 2.0f, 0.9f},
                {7700, 2.0f, 2.0f, 2.0f, 2.0f}};
        for (float[] c : cases) {
            service.updateRates(c[0]);
            assertEquals(c[1], service.rate1, 0.001f);
            assertEquals(c[2], service.rate2, 0.001f);
            assertEquals(c[3], service.rate3, 0.001f);
            assertEquals(c[4], service.rate4, 0.001f);
        }
    }

    @Test
    public void volumesCrossfadeUpIntoLayersThreeAndFourAndDownIntoLayerTwo() {
        EngineSoundService service = new EngineSoundService();
        // At each crossfade midpoint, 1873.5 and 4742 RPM, the outgoing and incoming layers hold
        // 0.5 and 0.49, adding up to the 0.99 a single layer has alone.
        float[][] up = {
                // rpm, volume1..4 on the way up
                {1000, 0.99f, 0, 0, 0},
                {1873.5f, 0.5f, 0, 0.49f, 0},
                {3000, 0, 0, 0.99f, 0},
                {4742, 0, 0, 0.5f, 0.49f},
                {6000, 0, 0, 0, 0.99f}};
        for (float[] c : up) {
            service.updateVolumesUp(c[0]);
            assertVolumes(service, c);
        }
        // Going down, the crossfade leads into layer 2 instead of 3, and layer 2 keeps 0.99 up to
        // 6000 with no hand-off to layer 4.
        float[][] down = {
                {1000, 0.99f, 0, 0, 0},
                {1873.5f, 0.5f, 0.49f, 0, 0},
                {3000, 0, 0.99f, 0, 0},
                {6000, 0, 0.99f, 0, 0}};
        for (float[] c : down) {
            service.updateVolumesDown(c[0]);
            assertVolumes(service, c);
        }
    }

    private static void assertVolumes(EngineSoundService service, float[] c) {
        String at = "rpm " + c[0];
        assertEquals(at, c[1], service.volume1, 0.001f);
        assertEquals(at, c[2], service.volume2, 0.001f);
        assertEquals(at, c[3], service.volume3, 0.001f);
        assertEquals(at, c[4], service.volume4, 0.001f);
    }
}
