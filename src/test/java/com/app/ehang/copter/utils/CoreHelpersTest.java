package com.app.ehang.copter.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.ehang.copter.bean.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The rules the core helpers carry and the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    /**
     * What App.onCreate keeps across a version change (guide step, version) is on disk for the next
     * start; clear() keeps nothing; unset values read as null and 0.
     */
    @Test
    public void preferencesReachTheDiskAndClearKeepsNothing() throws Exception {
        assertNull(PreferenceUtil.getString("never_written_key"));
        assertEquals(0, PreferenceUtil.getInt("prefrenceGuideStep"));

        PreferenceUtil.putInt("prefrenceGuideStep", 1);
        PreferenceUtil.putString("app_version_key", "1.2.3");
        PreferenceUtil.putBoolean("AUTO_LOGIN_KEY", true);
        File file = RuntimeEnvironment.getApplication().getSharedPreferencesPath("ehang_copter_preferences");
        String onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(onDisk, onDisk.contains("name=\"prefrenceGuideStep\" value=\"1\""));
        assertTrue(onDisk, onDisk.contains("<string name=\"app_version_key\">1.2.3</string>"));
        assertEquals(1, PreferenceUtil.getInt("prefrenceGuideStep"));

        PreferenceUtil.clear();
        assertNull(PreferenceUtil.getString("app_version_key"));
        assertEquals(0, PreferenceUtil.getInt("prefrenceGuideStep"));
        assertFalse(PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false));
        onDisk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(onDisk, onDisk.contains("name="));
    }

    /** Phone lying flat, its top pointing east: north is to its left, so the azimuth is +90 degrees. */
    @Test
    public void accelerometerAndMagnetometerGiveTheHeading() {
        SensorFusion fusion = new SensorFusion();
        fusion.setMode(SensorFusion.Mode.ACC_MAG);
        fusion.setAccel(new float[]{0f, 0f, 9.81f});
        fusion.setMagnet(new float[]{-22f, 0f, -42f});
        fusion.calculateAccMagOrientation();
        assertEquals(Math.PI / 2, fusion.getAzimuth(), 1e-3);
        assertEquals(0, fusion.getPitch(), 1e-3);
        assertEquals(0, fusion.getRoll(), 1e-3);
    }

    /** A drone position drawn on the map and sent back from the map comes back to the same place. */
    @Test
    public void mapAndDroneCoordinatesRoundTrip() {
        LatLng drone = new LatLng(22.5431, 114.0579);
        LatLng onMap = MapUtil.getInstance().AntiLatLng(drone);
        // inside China the map datum is offset by a few hundred metres
        assertTrue(CalculateDistance.GetShortDistance(drone, onMap) > 100);
        LatLng back = MapUtil.getInstance().OrgLatLng(onMap);
        assertEquals(drone.latitude, back.latitude, 1e-7);
        assertEquals(drone.longitude, back.longitude, 1e-7);
    }
}
