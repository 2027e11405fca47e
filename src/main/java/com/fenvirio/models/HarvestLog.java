/*
 * Static logging helpers over android.util.Log that always tag messages with the Harvest class's
 * name; logAndReturn logs a warning and passes its argument back, so it can wrap an expression
 * inline.
 */
package com.fenvirio.models;

import android.util.Log;

import com.fenvirio.app.Harvest;

public class HarvestLog {
	private static final boolean VERBOSE = false;

	public static Object logAndReturn(Object obj) {
		if (obj == null) {
			logw("logAndReturning object is NULL");
		} else {
			logw("logAndReturning object is " + obj.toString());
		}

		return obj;
	}

	public static void loge(String message, Throwable throwable) {
		Log.e(Harvest.class.getName(), message, throwable);
	}

	public static void loge(String message) {
		Log.e(Harvest.class.getName(), message);
	}

	public static void loge(Throwable throwable) {
		Log.e(Harvest.class.getName(), throwable.getMessage(), throwable);
	}

	public static void logi(String message) {
	}

	public static void logv(String message) {
	}

	public static void logw(String msg) {
		Log.w(Harvest.class.getName(), msg);
	}
}
