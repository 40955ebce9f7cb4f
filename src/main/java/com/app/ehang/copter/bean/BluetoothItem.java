package com.app.ehang.copter.bean;

/**
 * A drone found over Bluetooth: the name shown and its address. Two items are the same device
 * when their addresses are equal.
 */
public class BluetoothItem {
    public String name;
    public String mac;

    public BluetoothItem(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothItem && mac != null && mac.equals(((BluetoothItem) o).mac);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }
}
