/*
 * Screen listing expenses for the range of dates around the selected day, where getSpentAt
 * supplies that day. refreshData reads the range from the database, drops rows marked deleted,
 * shows the rest, and calcTotal sums what the adapter holds. A server sync is requested by
 * queueing an ExpensesForDay ServiceCommand through the helper. When an ACTION_EXPENSES_UPDATED
 * broadcast arrives, refreshSheet reloads the screen. Adding an entry is refused until categories
 * have been loaded at least once.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import co.touchlab.ir.UserActionLog;

import com.fenvirio.ActivityUtils;
import com.fenvirio.R;
import com.fenvirio.api.AbstractHarvestRequest;
import app.error.ApiRuntimeException;
import com.fenvirio.api.ExpensesForDayRequest;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Expenses extends AbstractDateBasedCommandActivity {
	/**
	 * 1000 * 60 * 3 = 180,000 milliseconds.
	 */
	public static final int AUTO_REFRESH_CATEGORIES_INTERVAL = 1000 * 60 * 3; // 3
																			  // minutes

	@Override
	protected String getLastRefreshKey() {
		// The selected date is part of the key, so each date keeps its own last-refresh time.
		return "EXPENSES_LAST_REFRESH-" + getSpentAt();
	}

	@Override
	protected void displayHeader() {

		// Shows the first and last dates of the range. It falls back to the parent header when the
		// range is empty or formatting either end throws.
		List<String> range = HarvestUtils.buildExpensesRangeForDate(getSpentAt());

		if (range.size() > 0) {
			try {
				String start = HarvestUtils.formatMediumTimesheetDateFromString(range.get(0));
				String end = HarvestUtils.formatMediumTimesheetDateFromString(range.get(range.size() - 1));

				timesheetDate.setText(start + " - " + end);
			} catch (Exception e) {
				super.displayHeader();
			}
		} else {
			super.displayHeader();
		}
	}

	@Override
	protected void refreshData() {
		ActivityUtils.logi(getClass(), "Refreshing expenses");

		try {
			List<Expense> expensesForWeek = HarvestUtils.getExpensesForWeek(getHelper(), getSpentAt());

			List<Expense> target = new ArrayList<Expense>();
			for (int y = 0; y < expensesForWeek.size(); y++) {
				if (!expensesForWeek.get(y).isDeleted())
					target.add(expensesForWeek.get(y));
			}

			// The raw cast drops the generic type so the expense list can be passed to showList.
			showList((List) target);
		} catch (SQLException e) {
			ActivityUtils.loge(getClass(), e);
			// The error is logged, then rethrown unchecked, so a database failure during refresh
			// is not hidden.
			throw new ApiRuntimeException(e);
		}
	}

	@Override
	protected void notifyStrings(List<String> ns) {
		super.notifyStrings(ns);

		ns.add("ACTION_EXPENSES_UPDATED");
		ns.add(ConnectivityManager.CONNECTIVITY_ACTION);
		ns.add("NETWORK_STATUS_CHANGED");
	}

	@Override
	protected void notifyEvent(Intent intent, String action) {
		// Only expense updates reload the sheet. Connectivity and network-status broadcasts go to
		// the parent.
		if (action.equals("ACTION_EXPENSES_UPDATED"))
		{
			refreshSheet();
		}
		else
		{
			super.notifyEvent(intent, action);
		}
	}

	/**
	 * Adds up the totals of the rows shown. It returns "-" as soon as two rows' projects differ in
	 * currency. The symbol comes from the last row's project, and "$" is used when the list is
	 * empty. The format always uses US symbols: 1234.5 + 10 gives "$1,244.50", and 0.5 gives
	 * "$0.50".
	 */
	@Override
	protected String calcTotal() {
		AbstractCommandActivity.CommandRowAdapter adapter = (AbstractCommandActivity.CommandRowAdapter) getTimesheet().getAdapter();
		DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
		HarvestDatabaseHelper h = getHelper();
		Dao<Project, Integer> projDao = h.getProjectDao();

		Map<Integer, Project> projMap = new HashMap<Integer, Project>();

		double total = 0.0;
		final int entryCount = adapter.getCount();
		String currency = null;
		String currencySymbol = null;

		Project project;
		Expense ex;

		for (int i = 0; i < entryCount; i++) {
			ex = (Expense) adapter.getItem(i);
			project = ex.getProject();

			// Caches projects by id, so each project is refreshed at most once per total. A failed
			// refresh is logged and not cached. The next row with that id retries, and the
			// unrefreshed project is still used for the currency check.
			if (projMap.containsKey(project.getId())) {
				project = projMap.get(project.getId());
			} else {
				try {
					projDao.refresh(project);
					projMap.put(project.getId(), project);
				} catch (SQLException e) {
					ActivityUtils.loge(getClass(), e);
				}
			}

			if (currency == null)
				currency = project.getCurrency();
			else if (!currency.equals(project.getCurrency()))
				return "-";

			currencySymbol = project.getCurrencySymbol();

			total += ex.getScreenTotal(getHelper());
		}

		StringBuilder builder = new StringBuilder();
		// Falls back to "$" when there are no rows, or when the last row's project has no symbol.
		if (currencySymbol == null)
			currencySymbol = "$";
		builder.append(currencySymbol).append(df.format(total));

		return builder.toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timesheet, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// addEntry goes through the same category check as the on-screen add button.
		switch (item.getItemId()) {
			case R.id.calendar: {
				chooseTimesheetDate();
				break;
			}
			case R.id.signIn: {
				SignIn.callMe(Expenses.this);
				break;
			}
			case R.id.reportIssue: {
				HarvestUtils.reportIssue(this);
				break;
			}
			case R.id.addEntry: {
				callAddExpense();
				break;
			}
			default: {
				handled = super.onOptionsItemSelected(item);
				break;
			}
		}

		return handled;
	}

	public static void callMe(Activity source) {
		Intent i = new Intent(source, Expenses.class);
		source.startActivity(i);
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing this screen.
		moveTaskToBack(true);
	}

	@Override
	protected int activityLayout() {
		return R.layout.timesheet;
	}

	@Override
	protected View.OnClickListener createAddEntryHander() {
		return new UserActionLog.OnClickListener("Expenses: createAddEntryHander") {
			@Override
			public void onClickLogged(View view) {
				callAddExpense();
			}
		};
	}

	private void callAddExpense() {
		// Until categories have a last-update time, it shows a toast and does not open the editor.
		if (catsLoaded()) {
			EditExpenseEntry.callMe(Expenses.this, getSpentAt());
		} else {
			Toast.makeText(Expenses.this, "Loading configuration data.  Please wait.", Toast.LENGTH_LONG).show();
		}
	}

	private boolean catsLoaded() {
		return SharedPropertiesHelper.getCategoriesLastUpdate(this) != null;
	}

	@Override
	protected String networkRefreshLabel() {
		return "Syncing with Server...";
	}

	@Override
	protected void updateDataFromServer() {

		// The command carries the selected day converted to an int. A failure to queue it is only
		// logged.
		ServiceCommand serviceCommand = ServiceCommand.create(ServiceCommand.Type.ExpensesForDay,
		  HarvestUtils.spentAtToInt(getSpentAt()));
		try {
			getHelper().addServiceCommand(serviceCommand, this);
		} catch (SQLException e) {
			ActivityUtils.loge(getClass(), e);
		}
	}

	@Override
	protected AbstractHarvestRequest buildDummyRequest() {
		return new ExpensesForDayRequest();
	}

	@Override
	protected Integer selectedMenu() {
		return R.id.icoExpenses;
	}

	/**
	 * Only builds the intent, with the date under "TIMESHEET_DATE"; the caller must start it.
	 */
	public static Intent createCallWithDate(Context source, String spentAt) {
		Intent intent = new Intent(source, Expenses.class);
		intent.putExtra("TIMESHEET_DATE", spentAt);

		return intent;
	}
}
