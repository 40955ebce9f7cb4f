package com.app.ehang.copter.utils;

import com.app.ehang.copter.bean.BluetoothItem;

/**
 * The drone's Bluetooth address to reconnect to, and the names the user gave to devices, kept in
 * the preferences.
 */
public class BluetoothHelper {

    private static final String NEXT_AUTO_CONNECT_KEY = "next_auto_connect_bt";
    private static final String NAME_KEY_PREFIX = "bluetooth_name_";

    /** "" stops the automatic reconnect */
    public static void saveNextAutoConnectBt(String address) {
        PreferenceUtil.putString(NEXT_AUTO_CONNECT_KEY, address);
    }

    public static String getNextAutoConnect() {
        return PreferenceUtil.getString(NEXT_AUTO_CONNECT_KEY);
    }

    /** remembers item.name for the device item.mac */
    public static void saveBluetoothItem(BluetoothItem item) {
        PreferenceUtil.putString(NAME_KEY_PREFIX + item.mac, item.name);
    }

    /** the name saved for mac, else the device's own name */
    public static String getBluetoothName(String mac, String name) {
        String saved = PreferenceUtil.getString(NAME_KEY_PREFIX + mac);
        return StringUtil.isBlank(saved) ? name : saved;
    }
}
