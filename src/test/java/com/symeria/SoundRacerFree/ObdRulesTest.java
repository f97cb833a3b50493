/*
 * Checks the OBD-II path in three steps: one ObdCommand writing its line and collecting the
 * adapter's reply, ObdService's state 82 turning an RPM reply into a broadcast, and
 * EngineSoundActivity scaling that RPM into a start request for EngineSoundService. Replies come
 * from in-memory ASCII streams, and results are read back from the broadcasts and started services
 * that Robolectric records.
 */
package com.symeria.SoundRacerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The rules OBD-II mode rests on: one command's exchange, the RPM reply, the RPM the sound gets. */
@RunWith(RobolectricTestRunner.class)
public class ObdRulesTest {

    /**
     * Each call gives a fresh stream read from its first byte, so no reply leaks into the next
     * exchange.
     */
    private static ByteArrayInputStream replying(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void commandSendsItsLineAndReadsUpToThePromptOrTimesOut() {
        ObdCommand command = new ObdCommand(ObdCommandId.OBDII_COMMAND_LINEFEEDOFF);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Reading stops at the first prompt, so the trailing AT H0 never reaches the response; the
        // expected response also begins with a prompt that the stream does not contain.
        command.execute(replying("AT L0\rOK\r\r>AT H0"), sent, 2000);
        assertEquals("AT L0\r", sent.toString());
        assertEquals(">AT L0\rOK\r\r>", command.getResponse());

        ObdCommand unanswered = new ObdCommand(ObdCommandId.OBDII_COMMAND_RPM);
        // The stream ends without a prompt, so under the 100 ms limit the command reports TIMEOUT
        // and not a partial reply.
        unanswered.execute(replying("01 0C\r41 0C"), new ByteArrayOutputStream(), 100);
        assertEquals("TIMEOUT", unanswered.getResponse());
    }

    /** The RPM that state 82 broadcasts for a reply, or null when it broadcasts none. */
    private static String polledRpm(ObdService service, String reply) {
        // ObdService reads and writes through static streams, so both are replaced before every
        // poll; the reply echoes the command and ends with the prompt.
        ObdService.inputStream = replying("01 0C\r" + reply + "\r\r>");
        ObdService.outputStream = new ByteArrayOutputStream();
        service.obdStateMachine();
        assertEquals(82, service.obdState);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
        // Clearing the recorded broadcasts lets the next call see only its own, so a reply that
        // broadcasts nothing yields null and not an earlier RPM.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        return last == null ? null : last.getStringExtra("RPM");
    }

    @Test
    public void rpmReplyIsDecodedAndHeldBetween900And6500() {
        ObdService service = Robolectric.buildService(ObdService.class).create().get();
        service.obdState = 82;
        // The OBD-II formula (A*256+B)/4 decodes 1A F8 as 6904 / 4 = 1726; spaces are optional, as
        // 0FA0 = 4000 / 4 = 1000 shows.
        assertEquals("1726", polledRpm(service, "41 0C 1A F8"));
        assertEquals("1000", polledRpm(service, "410C0FA0"));
        // Decoded values are clamped: 0 rises to 900, and FFFF, about 16383, falls to 6500.
        assertEquals("900", polledRpm(service, "41 0C 00 00"));
        assertEquals("6500", polledRpm(service, "41 0C FF FF"));
        // An error text, a non-hex byte and a missing byte each leave state 82 without a
        // broadcast.
        assertNull(polledRpm(service, "NO DATA"));
        assertNull(polledRpm(service, "41 0C 1G 00"));
        assertNull(polledRpm(service, "41 0C 1A"));
    }

    @Test
    public void carRpmIsScaledHeldAndSentOnlyWhenItMovesMoreThan50() {
        EngineSoundActivity obd = Robolectric.buildActivity(EngineSoundActivity.class).setup().get();
        // Drains any RPM request left from setup, so the next one read belongs to this call.
        Screens.nextRpmRequest();
        obd.actOnRpmValue("2000");
        Intent request = Screens.nextRpmRequest();
        // With the stored factor, car RPM 2000 becomes 2550, and loopSleep travels in the same
        // request.
        assertEquals("2550", request.getStringExtra("RPM"));
        assertEquals("27", request.getStringExtra("loopSleep"));
        obd.actOnRpmValue("2020");
        // A change of only 20 in car RPM sends nothing.
        assertNull(Screens.nextRpmRequest());
        obd.actOnRpmValue("6000");
        assertEquals("6500", Screens.nextRpmRequest().getStringExtra("RPM"));
        obd.actOnRpmValue("500");
        assertEquals("900", Screens.nextRpmRequest().getStringExtra("RPM"));
        obd.actOnRpmValue("not a number");
        assertNull(Screens.nextRpmRequest());
        // A newly committed engineRPMFactor shows on screen at once, and with 1.0 the RPM passes
        // through unchanged.
        Screens.prefs().edit().putString("engineRPMFactor", "1.0").commit();
        assertEquals("RPM Factor 1.0", Screens.text(obd, R.id.txtViewRPM));
        obd.actOnRpmValue("2000");
        assertEquals("2000", Screens.nextRpmRequest().getStringExtra("RPM"));
    }
}
