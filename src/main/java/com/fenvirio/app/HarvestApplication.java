/*
 * Sets up process-wide state at startup and exposes it through static fields and accessors: the
 * database helper, the current account and the server scheme and domain. onCreate starts crash
 * reporting and the database, loads the saved account, and reads a preference that decides whether
 * the custom development domain is used. It then builds the user agent and starts networking, work
 * scheduling, Joda-Time and connectivity tracking. configureDomain keeps the scheme and host here
 * and in AuthConfig in step, and other code calls it again to switch servers.
 */
package com.fenvirio.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import com.bugsnag.android.Bugsnag;
import com.fenvirio.auth.AuthConfig;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import app.helper.AccountSession;
import app.helper.AppPreferences;
import app.helper.WorkScheduler;
import api.request.NetworkHelper;

public class HarvestApplication extends Application {
	/**
	 * Filled in onCreate; these statics stay null until then.
	 */
	private static HarvestDatabaseHelper databaseHelper;
	private static Account currentAccount;

	public static String scheme = "https";
	public static String domain = "timesheets.example";
	public static boolean customDomainEnabled = false;
	/**
	 * True when the app is built debuggable; set in onCreate.
	 */
	public static boolean inDebugMode = false;

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns the literal "Unknown" when the package lookup fails.
			return "Unknown";
		}
	}

	public static Account getCurrentAccount() {
		return currentAccount;
	}

	public static HarvestDatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	private String getUserAgent() {
		String userAgent = "TimesheetDroid(" + Build.VERSION.RELEASE + ") " +
				getAppVersionName(this) + " " +
				Build.MANUFACTURER + " " +
				Build.MODEL;
		// Removes platform and device tokens. For example, a model of "Lumia 950" leaves " 950",
		// and a " Pre/1.2" token is removed along with its leading space.
		return userAgent.replaceAll(
				"(iPhone|iPod|Android|iPad|BlackBerry|Mobile\\sSafari|Windows\\sPhone|Lumia|Opera\\sMobi|\\sPre\\/\\d\\.\\d)",
				"");
	}

	public static void configureDomain(Context context, boolean useEnvironmentDomain) {
		// With useEnvironmentDomain, the scheme and host come from the saved dev server address;
		// otherwise the defaults are restored. Both paths copy the result into AuthConfig.
		if (useEnvironmentDomain) {
			Pair<String, String> devData = AppPreferences.getDevServerAddress(context);
			scheme = devData.first;
			domain = devData.second;
		} else {
			scheme = "https";
			domain = "timesheets.example";
		}
		AuthConfig.scheme = scheme;
		AuthConfig.host = domain;
	}

	public static void setCurrentAccount(Account account) {
		currentAccount = account;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Bugsnag.init(this);
		getApplicationContext();
		databaseHelper = OpenHelperManager.getHelper(this, HarvestDatabaseHelper.class);
		currentAccount = AccountSession.getAccount(this);
		// Read before configureDomain below, which takes it as its argument.
		customDomainEnabled = AppPreferences.isDevPrefShow(this);
		inDebugMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		configureDomain(this, customDomainEnabled);
		AuthConfig.userAgent = getUserAgent();
		// AuthConfig and NetworkHelper get the same user agent string.
		NetworkHelper.setUserAgent(AuthConfig.userAgent);
		RequestQueueHolder.initialize(this);
		WorkScheduler.refreshPush(this);
		net.danlew.android.joda.JodaTimeAndroid.init(this);
		ConnectionStatus.initialize(this);
	}
}
