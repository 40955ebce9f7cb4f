package com.elralio.gcs_amap.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** The drone link: frames built and read by CopterClient. */
@RunWith(RobolectricTestRunner.class)
public class CopterClientTest {

    /** The relay box's byte link: hands the reader what the test feeds, else one idle byte (a drone streams without pause). */
    static class FakeLink implements ICommunicationModule {
        final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<>();
        final List<byte[]> fromApp = new CopyOnWriteArrayList<>();
        volatile boolean connected;

        public boolean connect(String mac) { connected = true; return true; }
        public void disconnect() { connected = false; }
        public boolean isConnected() { return connected; }
        public void write(byte[] data) { fromApp.add(data.clone()); }
        public BluetoothDevice getRomoteDevice() { return null; }

        public int readByte(byte[] buffer, int offset, int length) {
            byte[] chunk = toApp.poll();
            if (chunk == null) chunk = new byte[]{0};
            System.arraycopy(chunk, 0, buffer, offset, chunk.length);
            return chunk.length;
        }
    }

    private final CopterClient client = new CopterClient(RuntimeEnvironment.getApplication());
    private final FakeLink link = new FakeLink();

    @After
    public void tearDown() {
        client.cancelReadParam();
        client.disconnect();
        client.shutDownConnectExecutor(); // static executor: the next test starts a new one
    }

    @Test
    public void missionItemFrameRoundTripsAndReaderDropsCorruptedFrame() throws Exception {
        msg_mission_item item = new msg_mission_item();
        item.param1 = 1f; item.param3 = 12.5f;
        item.x = 22.5431f; item.y = 113.9412f; item.z = 30f;
        item.seq = 3; item.command = 16; item.frame = 3; item.autocontinue = 1;
        item.target_system = 1; item.target_component = 1;

        byte[] frame = (byte[]) call("createMessage", new Class<?>[]{GhostMessage.class}, item);
        assertEquals(6 + 37 + 2, frame.length);
        int crc = CopterClient.crc_accumulate(CopterClient.GHOST_MESSAGE_CRCS[39], CopterClient.crc_calculate(frame));
        assertEquals(crc & 0xFF, frame[frame.length - 2] & 0xFF);
        assertEquals(crc >> 8, frame[frame.length - 1] & 0xFF);
        GhostMessage decoded = (GhostMessage) call("receivedByte", new Class<?>[]{byte[].class}, frame);
        assertEquals(item.toString(), decoded.toString());

        // As the drone sends it: sysid == compid, sealed again with the same checksum.
        frame[3] = frame[4] = 1;
        seal(frame);
        byte[] corrupted = frame.clone();
        corrupted[6 + 16] ^= 0x01; // a bit of x
        final List<Object[]> wps = new CopyOnWriteArrayList<>();
        client.SetOnDataReceiveEvent(new SimpleDataReceiveEventImpl() {
            @Override
            public void getWP(short index, Locationwp wp) { wps.add(new Object[]{index, wp}); }
        });
        link.toApp.add(corrupted);
        link.toApp.add(frame);
        link.toApp.add(new byte[]{0}); // the reader takes a frame only once a byte follows it
        connectLink();
        waitFor(() -> !wps.isEmpty());

        assertEquals(1, wps.size());
        assertEquals((short) 3, wps.get(0)[0]);
        Locationwp wp = (Locationwp) wps.get(0)[1];
        assertEquals(22.5431f, (float) wp.lat, 0f);
        assertEquals(113.9412f, (float) wp.lng, 0f);
        assertEquals(30f, (float) wp.alt, 0f);
        assertEquals(12.5f, wp.p3, 0f);
        assertEquals(GhostCmd.WAYPOINT, wp.id);
    }

    /** Puts the fake link in as the module and connects: ConnectAsyncTask starts the ReceiveThread. */
    private void connectLink() throws Exception {
        Field module = CopterClient.class.getDeclaredField("module");
        module.setAccessible(true);
        module.set(client, link);
        client.connect("00:11:22:33:44:55", null);
    }

    /** The checksum ReceiveThread checks, low byte first. */
    private static void seal(byte[] f) {
        int crc = CopterClient.crc_accumulate(CopterClient.GHOST_MESSAGE_CRCS[f[5] & 0xFF], CopterClient.crc_calculate(f));
        f[f.length - 2] = (byte) (crc & 0xFF);
        f[f.length - 1] = (byte) (crc >> 8);
    }

    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = CopterClient.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(client, args);
    }

    /** Waits for a condition (delivering main-looper messages meanwhile), up to a generous bound. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 6000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }
}
