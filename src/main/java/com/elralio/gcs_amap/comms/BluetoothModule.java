/*
 * Opens and holds one RFCOMM socket to a remote device found by MAC address, and offers it as the
 * byte link of ICommunicationModule. connect first tears down any earlier socket, then resolves
 * the device, opens the socket and caches its two streams; disconnect closes the socket and clears
 * the socket and stream fields. write and readByte copy a stream field into a local before using
 * it, so a disconnect between the null check and the call still leaves them the stream they
 * checked. readByte asks only for what available() reports, so it never waits for data.
 */
package com.elralio.gcs_amap.comms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth Classic link: an RFCOMM socket to the relay box on the serial-port profile.
 */
public class BluetoothModule implements ICommunicationModule {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;

    @Override
    public boolean connect(String mac) {
        // Closing first means a second connect never leaves the previous socket open.
        disconnect();
        try {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // This call blocks until the link is up or throws IOException when it cannot be made.
            socket.connect();
            input = socket.getInputStream();
            output = socket.getOutputStream();
            return true;
        } catch (IOException | IllegalArgumentException e) {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; either
            // failure ends here with the fields cleared and false returned.
            disconnect();
            return false;
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // A close failure is only logged; the fields below are still cleared, so
                // isConnected reports false either way.
                e.printStackTrace();
            }
        }
        socket = null;
        input = null;
        output = null;
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    @Override
    public void write(byte[] data) throws IOException {
        OutputStream out = output;
        if (out == null) {
            throw new IOException("not connected");
        }
        out.write(data);
        out.flush();
    }

    @Override
    public int readByte(byte[] buffer, int offset, int length) {
        InputStream in = input;
        if (in == null) {
            return -1;
        }
        try {
            int available = in.available();
            // With 10 bytes waiting and length 4, it reads at most 4; with none waiting it returns
            // 0 at once.
            return available > 0 ? in.read(buffer, offset, Math.min(available, length)) : 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public BluetoothDevice getRomoteDevice() {
        return device;
    }
}
