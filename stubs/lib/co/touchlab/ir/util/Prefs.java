// Stand-in for the issue reporter library's settings: the mode the status check gave and the
// versions the user wants no download prompt for.
package co.touchlab.ir.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("issue_reporter", Context.MODE_PRIVATE);
    }

    public static void setMode(Context context, String mode) {
        prefs(context).edit().putString("mode", mode).apply();
    }

    public static boolean neverCheckForVersion(Context context, int versionCode) {
        return prefs(context).getBoolean("never_" + versionCode, false);
    }

    public static void setNeverCheckForVersion(Context context, int versionCode, boolean never) {
        prefs(context).edit().putBoolean("never_" + versionCode, never).apply();
    }
}
