package app.core.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a store rating once the app has been started often enough. init counts the starts;
 * register shows the question on the activity that posted the request, at most until it is
 * answered.
 */
public class AppRater {
    private static final String PREFS = "app_rater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONE = "done";
    private static final int LAUNCHES_BEFORE_ASKING = 10;

    /**
     * Posted on the bus by a screen that wants the question shown on the current activity.
     */
    public static class RegisterRequestEvent {
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(LAUNCH_COUNT, prefs.getInt(LAUNCH_COUNT, 0) + 1).apply();
    }

    /**
     * Does nothing once answered or before enough starts. "Later" asks again after as many more
     * starts.
     */
    public static void register(final Activity activity) {
        final SharedPreferences prefs = getPrefs(activity);
        if (prefs.getBoolean(DONE, false) || prefs.getInt(LAUNCH_COUNT, 0) < LAUNCHES_BEFORE_ASKING) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Enjoying the app? Please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONE, true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No store app on the device: the question is not asked again.
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt(LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DONE, true).apply();
                    }
                })
                .show();
    }
}
