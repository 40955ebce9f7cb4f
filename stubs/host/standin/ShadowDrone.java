/**
 * Stand-in for the radio between the phone and the drone's G-box (Robolectric shadows): an RFCOMM
 * socket to a {@link Drone}'s address is a new socket whose piped streams the drone serves (none
 * in range: the socket is closed, so connect() fails); a search ({@link Adapter}) finds the drones
 * in range as the app's receivers read it: ACTION_DISCOVERY_STARTED, ACTION_FOUND, then
 * ACTION_DISCOVERY_FINISHED, on the main looper's clock.
 * Use {@code @Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})}.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowDrone extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Drone drone = Drone.AIR.get(realDevice.getAddress());
        if (drone != null && drone.inRange) drone.attach(socket);
        else socket.close();
        return socket;
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        private static final long FOUND_MS = 1000, INQUIRY_MS = 3000;
        private Handler inquiry;

        @Implementation
        @Override
        protected boolean startDiscovery() {
            if (isDiscovering()) cancelDiscovery();
            super.startDiscovery();
            final Context context = RuntimeEnvironment.getApplication();
            if (inquiry == null) inquiry = new Handler(Looper.getMainLooper());
            context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            inquiry.postDelayed(() -> {
                for (Drone d : Drone.AIR.values()) {
                    if (d.inRange) {
                        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                                .putExtra(BluetoothDevice.EXTRA_DEVICE, d.device)
                                .putExtra(BluetoothDevice.EXTRA_NAME, d.device.getName())
                                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
                    }
                }
            }, FOUND_MS);
            inquiry.postDelayed(this::cancelDiscovery, INQUIRY_MS);
            return true;
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            boolean was = isDiscovering();
            super.cancelDiscovery();
            if (inquiry != null) inquiry.removeCallbacksAndMessages(null);
            if (was) RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return true;
        }
    }
}
