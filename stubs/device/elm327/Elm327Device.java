/*
 * Stand-in for the device: the paired ELM327 adapter as a Bluetooth device. It is the host's
 * shadow of BluetoothDevice, so that each createRfcommSocketToServiceRecord call gets its own new
 * socket, as on a phone; Elm327Adapter serves each of them. Robolectric's own shadow hands out one
 * shared socket, which stays closed once the app has closed it. A test can make the socket's
 * creation fail.
 */
package elm327;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class Elm327Device extends ShadowBluetoothDevice {

    /** True: no socket can be created, as when the adapter offers no serial port service. */
    public static volatile boolean socketFails = false;

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (socketFails) {
            throw new IOException("no serial port service");
        }
        return Shadow.newInstanceOf(BluetoothSocket.class);
    }
}
