/*
 * Checks OBD-II mode, where EngineSoundActivity starts ObdService to read the car's RPM through a
 * paired Bluetooth adapter and plays it through EngineSoundService. Each test sets the
 * Elm327Adapter and Elm327Device static fields that decide the car's answers, pairs devices,
 * starts the mode tab, and lets PhoneHost advance simulated time until a condition holds. Progress
 * is read from the OBD-II message broadcasts, the screen's status icons and texts, saved
 * preferences and the dialogs shown. The main test covers the full connect, read, stop and
 * reconnect cycle; the others cover missing Bluetooth, no paired device, failed connections and a
 * car with no matching protocol.
 */
package com.symeria.SoundRacerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.widget.ImageView;
import android.widget.ListView;

import com.symeria.SoundRacerFree.host.PhoneHost;

import elm327.Elm327Adapter;
import elm327.Elm327Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** J11 to J13 in OBD-II mode: EngineSoundActivity and ObdService with the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ObdModeTest {

    private final PhoneHost host = new PhoneHost();
    private EngineSoundActivity obd;

    @Before
    public void carAnswersOnProtocolSeven() {
        Elm327Adapter.carRpm = 2000;
        Elm327Adapter.carProtocol = "7";
        Elm327Adapter.connectFails = false;
        Elm327Device.socketFails = false;
    }

    private static void pair(String... names) {
        // A LinkedHashSet keeps the bonded devices in argument order, and each device gets a
        // distinct address ending in its index.
        Set<BluetoothDevice> devices = new LinkedHashSet<>();
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:5" + i);
            shadowOf(device).setName(names[i]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    private void start() {
        obd = (EngineSoundActivity) Screens.modeTab(4);
        obd.startToggle.performClick();
    }

    private boolean runUntil(BooleanSupplier done, int maxMillis) {
        // Steps the host 50 ms at a time and returns the condition's final value, so a caller can
        // assert on it after maxMillis of simulated time.
        for (int t = 0; t < maxMillis && !done.getAsBoolean(); t += 50) {
            host.run(50);
        }
        return done.getAsBoolean();
    }

    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Collects the message text of every broadcast sent so far on the OBD-II message action,
        // in send order.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ObdCommandId.OBDII_ACTION_MSG.getValue().equals(sent.getAction())) {
                messages.add(sent.getStringExtra("OBD-II MESSAGE"));
            }
        }
        return messages;
    }

    private static int icon(EngineSoundActivity obd, int id) {
        return Screens.shown((ImageView) obd.findViewById(id));
    }

    private boolean pickerShown() {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker is told apart from other alert dialogs by its ListView content.
        return picker != null && picker.isShowing() && shadowOf(picker).getView() instanceof ListView;
    }

    private void pick(int row) {
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Clicks a row through the list's own item-click path with the adapter's view for it.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void connectsThroughThePickedAdapterFindsTheProtocolAndPlaysTheCarsRpm() {
        pair("Headset", "OBDII");
        start();
        assertTrue(runUntil(this::pickerShown, 20000));
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The picker lists both bonded devices in pairing order, so row 1 is the second name.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("OBDII", list.getAdapter().getItem(1));
        pick(1);

        // The car readings in this test fit engine RPM = 1.5 × car RPM − 450: 2000 gives 2550,
        // 3000 gives 4050 and 2400 gives 3150.
        assertTrue(runUntil(() -> host.service(EngineSoundService.class) != null
                && host.service(EngineSoundService.class).currentRpm == 2550, 60000));
        assertTrue(messages().containsAll(List.of("BLUETOOTH AVAILABLE", "SELECTED ADAPTER OBDII",
                "BLUETOOTH CONNECTED", "CONNECTED TO OBDII")));
        // Finding the protocol by search reports "2 OF 12" with the name of the protocol for "7".
        assertTrue(messages().stream().anyMatch(m -> m.startsWith("2 OF 12 AUTO OBD PROTOCOLS\n")
                && m.contains("ISO 15765-4 (CAN 29/500)")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CONNECTED WITH PROTOCOL"));
        assertEquals("7", Screens.prefs().getString("LAST_OBD_PROTOCOL", null));
        assertEquals("OBDII", Screens.prefs().getString("LAST_REMOTE_DEVICE_NAME", null));
        assertTrue(Screens.prefs().getString("ELM_VERSION", "").contains("ELM327"));
        assertEquals(R.drawable.bt_g, icon(obd, R.id.imageBT));
        assertEquals(R.drawable.obd_g, icon(obd, R.id.imageOBD));
        assertEquals(R.drawable.car_g, icon(obd, R.id.imageCAR));
        assertTrue(obd.btRunning && obd.obdRunning);

        Elm327Adapter.carRpm = 3000;
        assertTrue(runUntil(() -> host.service(EngineSoundService.class).currentRpm == 4050, 5000));
        // The counter may lag the service by less than one 50 RPM step, hence the tolerance of 49.
        assertEquals(4050, Integer.parseInt(Screens.text(obd, R.id.txtCounter)), 49);
        // lastRpmReadRate is set only after RPM reads have gone on for a while, so this allows 20
        // s more.
        assertTrue(runUntil(() -> obd.lastRpmReadRate != null, 20000));

        obd.startToggle.performClick();
        host.run(100);
        assertEquals("ENGINE IS OFF...", ShadowToast.getTextOfLatestToast());
        assertNull(host.service(ObdService.class));
        assertNull(host.service(EngineSoundService.class));
        assertEquals(R.drawable.bt_r, icon(obd, R.id.imageBT));
        assertEquals(R.drawable.obd_r, icon(obd, R.id.imageOBD));
        assertEquals(R.drawable.car_r, icon(obd, R.id.imageCAR));

        // The engine button plays the R.raw.sb sample from the activity's own SoundPool.
        SoundPool samples = ReflectionHelpers.getField(obd, "soundPool");
        obd.findViewById(R.id.enginebtn).performClick();
        assertTrue(shadowOf(samples).wasResourcePlayed(R.raw.sb));

        int before = messages().size();
        AlertDialog picked = ShadowAlertDialog.getLatestAlertDialog();
        Elm327Adapter.carRpm = 2400;
        obd.startToggle.performClick();
        assertTrue(runUntil(() -> host.service(EngineSoundService.class) != null
                && host.service(EngineSoundService.class).currentRpm == 3150, 60000));
        List<String> again = messages().subList(before, messages().size());
        // The latest dialog is still the first picker, so reconnecting shows no new one and sends
        // no selection message.
        assertSame(picked, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(again.contains("SELECTED ADAPTER OBDII"));
        assertTrue(again.contains("CONNECTED TO OBDII"));
        // The second start reuses the saved protocol and reports it without searching.
        assertTrue(again.stream().anyMatch(m -> m.startsWith("LAST OBD PROTOCOL:\n")
                && m.contains("ISO 15765-4 (CAN 29/500)")));
        assertFalse(again.stream().anyMatch(m -> m.contains("AUTO OBD PROTOCOLS")));

        String rate = obd.lastRpmReadRate;
        // Pausing the mode screen stores the current read rate under LAST_RPM_READ_RATE.
        Screens.mode.pause();
        assertEquals(rate, Screens.prefs().getString("LAST_RPM_READ_RATE", null));
    }

    @Test
    public void withoutBluetoothTheBluetoothIconTurnsRed() {
        // With Bluetooth reported as unsupported, only the message and the red icon are checked.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertTrue(runUntil(() -> "NO BLUETOOTH SUPPORT".equals(Screens.text(obd, R.id.textMessage2)), 20000));
        assertEquals(R.drawable.bt_r, icon(obd, R.id.imageBT));
    }

    @Test
    public void withNoPairedDeviceItKeepsLookingUntilOneIsPaired() {
        pair();
        start();
        host.run(10000);
        // After ten simulated seconds with nothing paired, the service holds btState 14 and shows
        // no picker; a device paired later is still found without restarting.
        assertEquals(14, host.service(ObdService.class).btState);
        assertFalse(pickerShown());
        pair("OBDII");
        assertTrue(runUntil(this::pickerShown, 20000));
    }

    @Test
    public void aFailedConnectOffersThePickerAgain() {
        // When connecting fails the picker comes back as a new dialog, the message reads "FAILED
        // TO CONNECT" and the Bluetooth icon turns yellow.
        Elm327Adapter.connectFails = true;
        pair("OBDII");
        start();
        assertTrue(runUntil(this::pickerShown, 20000));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        pick(0);
        assertTrue(runUntil(() -> pickerShown() && ShadowAlertDialog.getLatestAlertDialog() != first, 20000));
        assertEquals("FAILED TO CONNECT", Screens.text(obd, R.id.textMessage2));
        assertEquals(R.drawable.bt_y, icon(obd, R.id.imageBT));

        // A socket failure also returns to the picker and adds the "TEMP SOCKET ERROR" message.
        Elm327Device.socketFails = true;
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        pick(0);
        assertTrue(runUntil(() -> pickerShown() && ShadowAlertDialog.getLatestAlertDialog() != second, 20000));
        assertTrue(messages().contains("TEMP SOCKET ERROR"));
        assertEquals("FAILED TO CONNECT", Screens.text(obd, R.id.textMessage2));
    }

    @Test
    public void aCarOnNoProtocolEscalatesToTheMailReport() {
        // With no protocol answering, every search fails, which leads to the mail report.
        Elm327Adapter.carProtocol = null;
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers an app that accepts plain-text ACTION_SEND, so the report's chooser has a
        // target.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        // The test never picks a row, so the connection rests on this saved device name.
        Screens.prefs().edit().putString("LAST_REMOTE_DEVICE_NAME", "OBDII").commit();
        pair("OBDII");
        start();

        // Up to 120 s of simulated time is allowed, since all 12 protocols are tried before giving
        // up.
        assertTrue(runUntil(() -> "MAIL OBD REPORT".equals(Screens.text(obd, R.id.textMessage2)), 120000));
        assertEquals(80, host.service(ObdService.class).maxTries);
        List<String> tried = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (ObdCommandId.OBDII_TRIED_PROGRESS.getValue().equals(sent.getAction())) {
                tried.add(sent.getStringExtra("UPDATE TRIED PROGRESS"));
            }
        }
        // Progress broadcasts count tries up to 79, one less than maxTries of 80; "80" never
        // appears.
        assertTrue(tried.containsAll(List.of("9", "39", "79")));
        assertFalse(tried.contains("80"));
        assertTrue(messages().stream().anyMatch(m -> m.startsWith("12 OF 12 AUTO OBD PROTOCOLS")));
        assertEquals(R.drawable.car_r, icon(obd, R.id.imageCAR));

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips any other started activities until the chooser is found.
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The chooser wraps the report, which is aimed at the registered app's package with the
        // support mail address as first recipient.
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", report.getPackage());
        assertEquals("appsupport@mail.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
