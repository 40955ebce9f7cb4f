package com.elralio.gcs_amap.comms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The drone link packs every field little-endian: these codecs carry each frame. */
@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Test
    public void littleEndianCodecsRoundTrip() {
        byte[] b = Global.int32ToBytes(0x11223344);
        assertArrayEquals(new byte[]{0x44, 0x33, 0x22, 0x11}, b);
        assertEquals(0x11223344, Global.bytesToInt32(b, 0));
        assertEquals(0x3344, Global.bytesToInt16(b, 0));
        assertEquals(-1.5f, Global.bytesTofloat(Global.floatToBytes(-1.5f), 0), 0f);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF}, Global.shortToBytes((short) -2));
    }
}
