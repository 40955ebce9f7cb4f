package com.app.ehang.copter.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Network state of the phone, and a receiver for its changes.
 */
public class NetUtils {

    public interface OnNetStateChangeListener {
        void onConnect();

        void onDisconnect();
    }

    /** true while the phone has a connected network */
    public static boolean isConnectNet() {
        return NetworkUtils.isNetworkAvailable(ResourceManager.getContext());
    }

    /**
     * Registers on context a receiver of connectivity changes that reports each one to listener;
     * the caller unregisters the returned receiver.
     */
    public static BroadcastReceiver registNetReceiver(Context context, final OnNetStateChangeListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    listener.onConnect();
                } else {
                    listener.onDisconnect();
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        return receiver;
    }
}
