package com.elralio.gcs_amap.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Drone;
import standin.ShadowDrone;

/** Connecting: the app's BluetoothModule reaches the drone stand-in, heartbeats arrive, the 17 parameters are read. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDrone.class, ShadowDrone.Adapter.class})
public class DroneLinkTest {
    private final Drone drone = Drone.install();
    private final CopterClient client = new CopterClient(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        drone.stop();
        client.cancelReadParam();
        client.disconnect();
        client.shutDownConnectExecutor();
    }

    @Test
    public void connectsAndReadsTheParameters() throws Exception {
        drone.param("RTL_ALT", 4500);
        final List<String> results = new CopyOnWriteArrayList<>();
        client.setOnReadParamsListener(new CopterClient.OnReadParamsListener() {
            public void onStart() { }
            public void onProgress(int current, int total) { }
            public void onSuccess() { results.add("success"); }
            public void onFailure(CopterClient.ReadParamError error) { results.add(error.name()); }
        });
        client.connect(Drone.MAC, null);

        assertTrue(Drone.waitFor(client::isCopterConnected, 10000));
        assertTrue(Drone.waitFor(() -> !results.isEmpty(), 30000));
        assertEquals("success", results.get(0));
        assertEquals(FlightMode.ALT_HOLD, CopterClient.mode);
        CopterParams[] read = {CopterParams.FIRMWARE_VERSION, CopterParams.INS_ACCSCAL_X, CopterParams.INS_ACCSCAL_Y,
                CopterParams.INS_ACCSCAL_Z, CopterParams.INS_ACC2SCAL_X, CopterParams.INS_ACC2SCAL_Y, CopterParams.INS_ACC2SCAL_Z,
                CopterParams.PRODUCT_SERIES, CopterParams.RTL_ALT, CopterParams.WPNAV_SPEED, CopterParams.WPNAV_LOIT_SPEED,
                CopterParams.NOTI_ARMLED, CopterParams.NOTI_GPSLED, CopterParams.NOTI_HEADLED, CopterParams.BL_NUM,
                CopterParams.AUTO_VEDIO, CopterParams.FS_BATT_PERCENT};
        for (CopterParams p : read) {
            assertNotNull(p.name(), client.getCachedCopterParam(p));
            assertEquals(p.name(), drone.param(p.name()), client.getCachedCopterParam(p), 0f);
        }
        assertEquals(4500f, client.getCachedCopterParam(CopterParams.RTL_ALT), 0f);
    }
}
