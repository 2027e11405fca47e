package com.shared.util;

import android.app.Activity;

import com.fenvirio.app.RequestQueueHolder;

/**
 * Readiness checks for objects that screens build lazily.
 */
public class AppHelper {

    /**
     * True when the object exists.
     */
    public static boolean isReady(Object object) {
        return object != null;
    }

    /**
     * Makes sure the shared request queue exists before an activity's requests use it.
     */
    public static void initialize(Activity activity) {
        if (RequestQueueHolder.getRequestQueue() == null) {
            RequestQueueHolder.initialize(activity);
        }
    }
}
