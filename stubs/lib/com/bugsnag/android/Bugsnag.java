// Stand-in for Bugsnag's static entry point: init makes the one Client the other calls use.
package com.bugsnag.android;

import android.content.Context;

public final class Bugsnag {
    private static Client client;

    private Bugsnag() {
    }

    public static synchronized Client init(Context context) {
        if (client == null) {
            client = new Client(context.getApplicationContext());
        }
        return client;
    }

    public static Client getClient() {
        if (client == null) {
            throw new IllegalStateException("You must call Bugsnag.init before any other Bugsnag methods");
        }
        return client;
    }

    public static void setUser(String id, String email, String name) {
        getClient().setUser(id, email, name);
    }

    /**
     * Only logged by this stub's Client; Bugsnag sends the report.
     */
    public static void notify(Throwable exception, Severity severity) {
        getClient().notify(exception, severity);
    }
}
