/*
 * Thin static wrappers for the older screens: each log call tags its entry with the simple name of
 * the class it is given, the preference calls pass straight through to Preferences, and the two
 * view helpers act on a view the caller already holds.
 */
package com.fenvirio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.helper.ViewUtils;
import com.fenvirio.models.Preferences;

/**
 * Helpers of the older screens: logging tagged with the calling class, the account preference
 * store (the same one AppPreferences uses), the soft keyboard and row text.
 */
public class ActivityUtils {

    public static void loge(Class source, Throwable t) {
        // String.valueOf turns an exception without a message into the text "null", so Log always
        // receives a message string.
        Log.e(source.getSimpleName(), String.valueOf(t.getMessage()), t);
    }

    public static void loge(Class source, String message, Throwable t) {
        Log.e(source.getSimpleName(), message, t);
    }

    public static void logi(Class source, String message) {
        Log.i(source.getSimpleName(), message);
    }

    public static void logi(Class source, Throwable t) {
        Log.i(source.getSimpleName(), String.valueOf(t.getMessage()), t);
    }

    public static void logv(Class source, String message) {
        Log.v(source.getSimpleName(), message);
    }

    public static SharedPreferences getPrefs(Context context) {
        return Preferences.getPreferences(context);
    }

    public static void clearPrefs(Context context) {
        Preferences.clearPreferences(context);
    }

    public static void showKeys(Activity activity, View view) {
        // The activity is not used; only the given view is passed on to ViewUtils.
        ViewUtils.showKeyboard(view);
    }

    /**
     * The view under id must exist below root and be a TextView or a subclass, or the cast or
     * setText call throws.
     */
    public static void fillFieldText(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
