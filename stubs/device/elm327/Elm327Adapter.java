/*
 * Stand-in for the device: an ELM327 Bluetooth OBD-II adapter plugged into a car. It is the
 * host's shadow of BluetoothSocket, so it answers on the app's own socket: connect() starts the
 * adapter, which reads each command up to its carriage return and replies as an ELM327 does,
 * echo first, each reply ended by the ">" prompt. A run or test sets the car (its RPM and the
 * protocol it answers on) or makes the connect fail.
 */
package elm327;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@Implements(BluetoothSocket.class)
public class Elm327Adapter extends ShadowBluetoothSocket {

    /** The car's engine speed. */
    public static volatile int carRpm = 900;
    /** The protocol code (1 to C) the car answers on; null: the car answers on none. */
    public static volatile String carProtocol = "6";
    /** True: every connect fails, as with an adapter that is switched off. */
    public static volatile boolean connectFails = false;

    /** Protocol descriptions by code, as AT DP gives them. */
    private static final String[] PROTOCOLS = {"AUTO", "SAE J1850 PWM", "SAE J1850 VPW",
            "ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)",
            "ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)",
            "ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 (CAN 11/125)",
            "USER2 (CAN 11/50)"};
    /** Set-up commands that only change a setting and answer OK. */
    private static final String SETUP = "[ELHS][01]|KW[01]|AT[0-2]|ST[0-9A-F]{1,2}|SI|FI";

    private Thread adapter;
    private boolean echo = true;
    private boolean spaces = true;
    private int protocol = 0;

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (connectFails) {
            throw new IOException("no adapter answers");
        }
        super.connect();
        adapter = new Thread(this::serve, "ELM327");
        adapter.setDaemon(true);
        adapter.start();
    }

    @Override
    @Implementation
    protected void close() throws IOException {
        super.close();
        if (adapter != null) {
            adapter.interrupt();
        }
    }

    private void serve() {
        InputStream fromApp = getOutputStreamSink();
        OutputStream toApp = getInputStreamFeeder();
        StringBuilder line = new StringBuilder();
        try {
            for (int c = fromApp.read(); c != -1; c = fromApp.read()) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                String command = line.toString();
                line.setLength(0);
                String reply = (echo ? command + "\r" : "") + answer(command) + "\r\r>";
                toApp.write(reply.getBytes(StandardCharsets.US_ASCII));
                toApp.flush();
            }
        } catch (IOException e) {
            // the app closed the socket or its streams: the adapter is off
        }
    }

    private String answer(String command) {
        String c = command.replace(" ", "").toUpperCase(Locale.ROOT);
        if (c.equals("ATZ")) {
            echo = true;
            spaces = true;
            protocol = 0;
            return "\rELM327 v1.5";
        }
        if (c.startsWith("AT")) {
            String at = c.substring(2);
            if (at.matches("SP[0-9A-C]")) {
                protocol = Integer.parseInt(at.substring(2), 16);
                return "OK";
            }
            if (at.equals("DP")) {
                return PROTOCOLS[protocol];
            }
            if (!at.matches(SETUP)) {
                return "?";
            }
            if (at.matches("[ES][01]")) {
                boolean on = at.charAt(1) == '1';
                if (at.charAt(0) == 'E') {
                    echo = on;
                } else {
                    spaces = on;
                }
            }
            return "OK";
        }
        if (c.equals("010C")) {
            String car = carProtocol;
            if (car == null || (protocol != 0 && protocol != Integer.parseInt(car, 16))) {
                return "UNABLE TO CONNECT";
            }
            int value = carRpm * 4;
            String s = spaces ? " " : "";
            return String.format(Locale.ROOT, "41%s0C%s%02X%s%02X", s, s, value / 256, s, value % 256);
        }
        return "?";
    }
}
