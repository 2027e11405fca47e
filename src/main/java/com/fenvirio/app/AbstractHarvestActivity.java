/*
 * Base activity for screens that read from the ORMLite database helper. On create and on resume it
 * records the activity with UserActionLog and installs an uncaught-exception handler. When that
 * handler fires, it looks up the active account and turns it into issue parameters. wireScreen
 * sets up the four bottom menu buttons, so a subclass must call it after setContentView has
 * inflated a layout that holds those views. The active account is found in two steps: its id comes
 * from shared properties, then the row is loaded through the helper's account DAO.
 */
package com.fenvirio.app;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.UserActionLog;
import co.touchlab.ir.process.AppMonitorDefaultExceptionHandler;
import co.touchlab.ir.util.ExceptionCallBack;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.List;

public abstract class AbstractHarvestActivity extends
		OrmLiteBaseActivity<HarvestDatabaseHelper> {

	public static final String SYNC_ERROR_MESSAGE = "SYNC_ERROR_MESSAGE";

	/**
	 * Returns the view id of this screen's menu button, which wireScreen compares with each button
	 * id. Returning null leaves every button unhighlighted and clickable.
	 */
	protected abstract Integer selectedMenu();

	/**
	 * Any exception from the screenshot call is logged at info level and swallowed, so a failed
	 * capture never reaches the caller.
	 */
	public void addScreenshotToIssue() {
		try {

			IssueReporter.saveScreenshot(this, "Screenshot", true, false);

		} catch (Exception e) {
			ActivityUtils.logi(getClass(), e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UserActionLog.activityStarted(this);
		// Runs on every onCreate and onResume, so the handler always refers to the most recently
		// shown activity.
		AbstractHarvestActivity.replaceExceptionHandler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		UserActionLog.activityResumed(this);
		AbstractHarvestActivity.replaceExceptionHandler(this);
	}

	/**
	 * The callback ignores its Context argument and uses the captured activity instead. It reads
	 * the active account only when the handler fires, so the parameters reflect the account at
	 * crash time.
	 */
	public static void replaceExceptionHandler(final AbstractHarvestActivity context) {
		ActivityUtils.logi(context.getClass(), "in replaceExceptionHandler");

		AppMonitorDefaultExceptionHandler.replaceExceptionHandler(context, new ExceptionCallBack() {
			@Override
			public List<IssueParam> exceptionTrigger(Context c) {
				final Account activeAccount = context.getActiveAccount();
				return HarvestUtils.buildIssueParams(activeAccount);
			}
		});
	}

	/**
	 * The four blocks share one pattern. The button whose id matches selectedMenu() gets the "on"
	 * backgrounds and no click listener. Each other button gets a logged listener that opens its
	 * screen. For example, Expenses returns R.id.icoExpenses, so its button is highlighted and
	 * Timesheet, Pending and Settings stay clickable. The bold font is loaded from assets on every
	 * call.
	 */
	protected void wireScreen() {
		Integer id = selectedMenu();

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/DroidSans_Bold.ttf");

		{
			final int menuId = R.id.icoTimesheet;
			if (id != null && id.equals(menuId)) {
				findViewById(menuId).setBackgroundResource(R.drawable.menu_button_on);
				findViewById(R.id.icoTimesheetImg).setBackgroundResource(R.drawable.menu_timesheet_on);
			} else {
				findViewById(menuId).setOnClickListener(new UserActionLog.OnClickListener("icoTimesheet") {
					@Override
					public void onClickLogged(View view) {
						Timesheet.callMe(AbstractHarvestActivity.this);
						// Zero enter and exit animations make switching between the menu's screens
						// appear instant.
						overridePendingTransition(0, 0);
					}
				});
			}
			((TextView) findViewById(R.id.icoTimesheetText)).setTypeface(tf, Typeface.BOLD);
		}

		{
			final int menuId = R.id.icoExpenses;
			if (id != null && id.equals(menuId)) {
				findViewById(menuId).setBackgroundResource(R.drawable.menu_button_on);
				findViewById(R.id.icoExpensesImg).setBackgroundResource(R.drawable.menu_expenses_on);
			} else {
				findViewById(R.id.icoExpenses).setOnClickListener(new UserActionLog.OnClickListener("icoExpenses") {
					@Override
					public void onClickLogged(View view) {
						Expenses.callMe(AbstractHarvestActivity.this);
						overridePendingTransition(0, 0);
					}
				});
			}
			((TextView) findViewById(R.id.icoExpensesText)).setTypeface(tf, Typeface.BOLD);
		}

		{
			final int menuId = R.id.icoPending;
			if (id != null && id.equals(menuId)) {
				findViewById(menuId).setBackgroundResource(R.drawable.menu_button_on);
				findViewById(R.id.icoPendingImg).setBackgroundResource(R.drawable.menu_pending_on);
			} else {
				findViewById(R.id.icoPending).setOnClickListener(new UserActionLog.OnClickListener("icoPending") {
					@Override
					public void onClickLogged(View view) {
						Pending.callMe(AbstractHarvestActivity.this);
						overridePendingTransition(0, 0);
					}
				});
			}
			((TextView) findViewById(R.id.icoPendingText)).setTypeface(tf, Typeface.BOLD);
		}

		{
			final int menuId = R.id.icoSettings;
			if (id != null && id.equals(menuId)) {
				findViewById(menuId).setBackgroundResource(R.drawable.menu_button_on);
				findViewById(R.id.icoSettingsImg).setBackgroundResource(R.drawable.menu_settings_on);
			} else {
				findViewById(R.id.icoSettings).setOnClickListener(new UserActionLog.OnClickListener("icoSettings") {
					@Override
					public void onClickLogged(View view) {
						// The Settings button opens the SignIn screen.
						SignIn.callMe(AbstractHarvestActivity.this);
						overridePendingTransition(0, 0);
					}
				});
			}
			((TextView) findViewById(R.id.icoSettingsText)).setTypeface(tf, Typeface.BOLD);
		}
	}

	protected Integer getActiveAccountId() {
		return SharedPropertiesHelper.getActiveUserId(this);
	}

	/**
	 * Returns null when no active user id is stored, and also when queryForId finds no row for
	 * that id. A SQLException is rethrown unchecked, so callers, including the crash callback,
	 * need no checked handling.
	 */
	public Account getActiveAccount() {
		HarvestDatabaseHelper h = getHelper();
		Integer accountId = getActiveAccountId();

		try {
			return accountId == null ? null : h.getAccountDao().queryForId(accountId);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
