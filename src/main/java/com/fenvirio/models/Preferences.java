package com.fenvirio.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Two stores. getPreferences keeps the signed-in account's state (active user, last update times,
 * impersonation, cached summaries) and is wiped by clearPreferences on sign-in and sign-out.
 * getUserPreferences is the default store that settings screens write (notification switches,
 * dismissed messages, the install referrer); it survives a change of account.
 */
public class Preferences {

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("PREF_FILE", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getUserPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void clearPreferences(Context context) {
		getPreferences(context).edit().clear().commit();
	}
}
