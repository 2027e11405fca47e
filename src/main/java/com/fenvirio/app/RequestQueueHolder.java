/*
 * Keeps one app-wide JobManager in a static field; initialize must run before getRequestQueue,
 * which otherwise returns null.
 */
package com.fenvirio.app;

import android.content.Context;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;

public class RequestQueueHolder {
    private static JobManager requestQueue;

    public static void initialize(Context context) {
        // configuration of the shared queue
        Configuration.Builder builder = new Configuration.Builder(context.getApplicationContext());
        // Runs between 1 and 3 consumers, with a load factor of 3 jobs per consumer, and keeps
        // idle consumers alive for 120 seconds.
        builder.minConsumerCount(1);
        builder.maxConsumerCount(3);
        builder.loadFactor(3);
        builder.consumerKeepAlive(2*60);

        requestQueue = new JobManager(builder.build());
    }

    public static JobManager getRequestQueue() {
        return requestQueue;
    }
}
