package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

/**
 * The byte link to the drone's relay box.
 */
public interface ICommunicationModule {
    boolean connect(String mac);

    void disconnect();

    boolean isConnected();

    void write(byte[] data) throws IOException;

    /**
     * Reads what has arrived, without blocking: the count read, 0 if nothing is waiting, below 0
     * when the link is gone.
     */
    int readByte(byte[] buffer, int offset, int length);

    BluetoothDevice getRomoteDevice();
}
