package com.fenvirio.app;

import android.content.Context;

import d.b.a.a.k_2;
import d.b.a.a.v.a;

public class RequestQueueHolder {
    /**
     * Stays null until initialize runs. Built from the application context, so it holds no
     * reference to an activity.
     */
    private static k_2 requestQueue;

    public static void initialize(Context context) {
        // configuration of the shared queue
        a.b builder = new a.b(context.getApplicationContext());
        builder.e(1);
        builder.d(3);
        builder.c(3);
        builder.b(2*60);

        requestQueue = new k_2(builder.a());
    }

    public static k_2 getRequestQueue() {
        return requestQueue;
    }
}
