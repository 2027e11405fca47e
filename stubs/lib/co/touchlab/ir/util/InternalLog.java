// Stand-in for the issue reporter library's own log, on the platform log.
package co.touchlab.ir.util;

import android.util.Log;

public class InternalLog {
    private static final String TAG = "IssueReporter";

    public static void logExecption(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
