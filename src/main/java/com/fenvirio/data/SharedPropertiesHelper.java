/*
 * Reads and writes the active user id and named last-update timestamps in the SharedPreferences
 * from ActivityUtils.getPrefs. Missing entries are marked by sentinel values, and each write is
 * committed synchronously.
 */
package com.fenvirio.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvirio.ActivityUtils;

public class SharedPropertiesHelper {
	public static final String ACTIVE_USER = "ACTIVE_USER";

	public static Integer getActiveUserId(Context context) {
		SharedPreferences prefs = ActivityUtils.getPrefs(context);
		// -1 marks that no user is stored, so an id of -1 written by setActiveUserId reads back as
		// null.
		int activeUser = prefs.getInt(ACTIVE_USER, -1);
		return activeUser == -1 ? null : activeUser;
	}

	public static void setActiveUserId(Integer id, Context context) {
		SharedPreferences prefs = ActivityUtils.getPrefs((Context) context);
		SharedPreferences.Editor editor = prefs.edit();
		// id is unboxed for putInt, so it must be non-null.
		editor.putInt(ACTIVE_USER, id);
		editor.commit();
	}

	public static final String LAST_UPDATE_PREFIX = "LAST_UPDATE_";

	private static Long getLastUpdate(Context context, String keySuffix) {
		SharedPreferences prefs = ActivityUtils.getPrefs((Context) context);
		// The key is LAST_UPDATE_ plus the suffix, for example LAST_UPDATE_PROJECTS; 0 reads as
		// null, so a stored timestamp of 0 looks the same as no entry.
		long millis = prefs.getLong(LAST_UPDATE_PREFIX + keySuffix, 0);
		return millis == 0 ? null : millis;
	}

	private static void setLastUpdate(Context context, String keySuffix, Long ts) {
		SharedPreferences prefs = ActivityUtils.getPrefs((Context) context);
		SharedPreferences.Editor editor = prefs.edit();
		// ts is unboxed for putLong, so it must be non-null.
		editor.putLong(LAST_UPDATE_PREFIX + keySuffix, ts);
		editor.commit();
	}


	public static Long getCategoriesLastUpdate(Context context) {
		return getLastUpdate(context, "EXPENSE_CATEGORIES");
	}

	public static void setCategoriesLastUpdate(Context context, Long val) {
		setLastUpdate(context, "EXPENSE_CATEGORIES", val);
	}

	public static Long getProjectsLastUpdate(Context context) {
		return getLastUpdate(context, "PROJECTS");
	}

	public static void setProjectsLastUpdate(Context context, Long val) {
		setLastUpdate(context, "PROJECTS", val);
	}

	/**
	 * The caller's key shares the LAST_UPDATE_ prefix with the fixed category and project keys.
	 */
	public static Long getCommandLastUpdate(Context context, String key) {
		return getLastUpdate(context, key);
	}

	public static void setCommandLastUpdate(Context context, String key, Long val) {
		setLastUpdate(context, key, val);
	}

}
