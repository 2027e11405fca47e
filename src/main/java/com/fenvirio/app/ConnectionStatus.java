package com.fenvirio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import api.request.NetworkHelper;
import app.model.StatusFlag;

/**
 * Keeps whether the device is online in connected, and posts a StatusFlag with the new state on the
 * bus each time it changes. Harvest registers an instance for connectivity broadcasts; screens call
 * refresh (under any of its names) before reading the flag.
 */
public class ConnectionStatus extends BroadcastReceiver {
    public static boolean connected;

    /**
     * Reads the current state into connected; posts StatusFlag only when it differs from before.
     */
    public static void refresh(Context context) {
        boolean now = NetworkHelper.isNetworkAvailable(context);
        if (now != connected) {
            connected = now;
            BusHolder.bus().post(new StatusFlag(now));
        }
    }

    public static void initialize(Context context) {
        refresh(context);
    }

    public static void check(Context context) {
        refresh(context);
    }

    public static void checkConnection(Context context) {
        refresh(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        refresh(context);
    }
}
