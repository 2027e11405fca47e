/*
 * Issue opens a support email with device details. report logs an analytics event and then builds
 * a body of diagnostics: subdomain, email, app version, locale display language, device model and
 * maker, and OS release. It hands that body to an ACTION_SENDTO chooser.
 */
package com.fenvirio.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;

import app.helper.AccountSession;
import app.helper.AnalyticsTracker;

import java.util.Locale;

public class Issue {
	/**
	 * Uses the account returned by AccountSession without a null check, so a signed-in account is
	 * required.
	 */
	private static String additionalDebugInfo(Context context) {
		Account account = AccountSession.getAccount(context);
		String subdomain = account.getSubdomain();
		String email = account.getEmail();
		String version = HarvestApplication.getAppVersionName(context);
		String language = Locale.getDefault().getDisplayLanguage();

		StringBuilder ret = new StringBuilder();
		ret.append("\n\nSubdomain: ");
		ret.append(subdomain);
		ret.append("\nEmail: ");
		ret.append(email);
		ret.append("\nApp version: ");
		ret.append(version);
		ret.append("\nLocale: ");
		ret.append(language);
		ret.append("\nPhone: ");
		ret.append(Build.MODEL);
		ret.append(" ");
		ret.append(Build.MANUFACTURER);
		ret.append("\nOS Version: ");
		ret.append(Build.VERSION.RELEASE);

		return ret.toString();
	}

	public static void report(Context context) {
		AnalyticsTracker.trackEvent(context, "support_email_sent", "ui_action");
		startEmailActivity(context, additionalDebugInfo(context), context.getString(R.string.contact_support));
	}

	/**
	 * Despite the parameter names, subject becomes the mail body and description becomes the
	 * chooser's title.
	 */
	private static void startEmailActivity(Context context, String subject, String description) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		// Each part is URI-encoded so the newlines and spaces in the body survive inside the
		// mailto query.
		emailIntent.setData(Uri.parse("mailto:support@helpdesk.example?subject=" + Uri.encode("[Android Issue]") + "&body=" + Uri.encode(subject)));
		context.startActivity(Intent.createChooser(emailIntent, description));
	}
}
