// Stand-in for play-services' ConnectionResult: why a GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final String message;

    public ConnectionResult(int statusCode, android.app.PendingIntent pendingIntent, String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
