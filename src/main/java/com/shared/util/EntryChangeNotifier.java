package com.shared.util;

import android.content.Context;

import com.fenvirio.app.BusHolder;

import app.core.model.UnsyncedCountEvent;

/**
 * Tells the screens that a timesheet entry was saved locally, so the unsynced badge recounts.
 */
public class EntryChangeNotifier {

    public static void notifyChanged(Context context) {
        BusHolder.bus().post(new UnsyncedCountEvent());
    }
}
