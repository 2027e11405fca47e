/*
 * Fetches one day's expenses and brings the local expense table in line with the response. The day
 * is kept as the string spentAt, either given directly or converted from an integer. actionString
 * turns it into a day-of-year/year path, and isGet returns true. doYourThing runs inside one
 * database transaction. It gathers the local expenses HarvestUtils returns for the week of
 * spentAt, then saves each expense element from the response. It deletes local expenses the
 * response did not mention and finally broadcasts ACTION_EXPENSES_UPDATED with the day.
 */
package com.fenvirio.api;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.util.HarvestUtils;
import app.xml.parse.XmlUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExpensesForDayRequest extends AbstractHarvestRequest {
	public static final String ACTION_EXPENSES_UPDATED = "ACTION_EXPENSES_UPDATED";
	public static final String FOR_DATE = "FOR_DATE";

	private String spentAt;

	public ExpensesForDayRequest() {};

	public ExpensesForDayRequest(final Account account, final HarvestDatabaseHelper databaseHelper, final Context context, final String spentAt) {
		super(account, databaseHelper, context);
		this.spentAt = spentAt;
		setDumpText(true);
	}

	public ExpensesForDayRequest(final Account account, final HarvestDatabaseHelper databaseHelper, final Context context, final Integer spentAt) {
		// The integer day is turned into the string form through HarvestUtils.intToSpentAt, so
		// both constructors end with a string spentAt.
		this(account, databaseHelper, context, HarvestUtils.intToSpentAt(spentAt));
	}

	@Override
	protected boolean isGet() {
		return true;
	}

	@Override
	protected Object doYourThing(final Document doc, final HarvestDatabaseHelper databaseHelper) {
		try {
			databaseHelper.createTransactionManager().callInTransaction(
					new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							final Element docElem = doc.getDocumentElement();

							final List<Expense> forWeek = HarvestUtils.getExpensesForWeek(databaseHelper, spentAt);

							// Keys local expenses by id, and whatever is still in the map once the
							// response is processed was not returned by the server. Entries
							// flagged server-new are never added, so they are never deleted here.
							Map<Integer, Expense> expenseMap = new HashMap<Integer, Expense>();
							for (Expense entry : forWeek) {
								if (!entry.isServerNew())
									expenseMap.put(entry.getId(), entry);
							}

							final Element expensesElem = XmlUtils.findElement(docElem, "expenses");
							final NodeList expenseNodeList = expensesElem.getElementsByTagName("expense");

							for (int i = 0; i < expenseNodeList.getLength(); i++) {
								final Element expenseElem = (Element) expenseNodeList.item(i);
								Expense expense = HarvestUtils.saveExpense(databaseHelper, expenseElem);
								// A null result removes nothing from the map, so the matching
								// local expense can still be deleted below.
								if (expense != null)
									expenseMap.remove(expense.getId());
							}

							// Local expenses missing from the server response are removed unless updated within the last 30 seconds
							final Date now = new Date();
							for (Expense entry : expenseMap.values()) {
								// Uses the absolute gap. An entry updated 10 s ago gives 10000,
								// which is not over 30000, so it is kept; one updated 45 s ago
								// gives 45000 and is deleted.
								if (Math.abs(entry.getUpdatedAt().getTime() - now.getTime()) > 30000) {
									databaseHelper.getExpenseDao().delete(entry);
								}
							}

							final Intent notifyIntent = new Intent(ACTION_EXPENSES_UPDATED);
							notifyIntent.putExtra(FOR_DATE, spentAt);
							// Sent from inside the transaction callback, so listeners hear of it
							// before callInTransaction returns.
							ExpensesForDayRequest.this.notify(notifyIntent);

							return null;
						}
					}
			);
		} catch (SQLException e) {
			// SQL failures, including those that rolled the transaction back, reach the caller
			// unchecked.
			throw new RuntimeException(e);
		}
		return null;
	}

	public static void notifyMe(final Context c) {
		final Intent notifyIntent = new Intent(ACTION_EXPENSES_UPDATED);
		// Unlike the broadcast from doYourThing, this one carries no FOR_DATE extra.
		c.sendBroadcast(notifyIntent);
	}

	@Override
	protected String actionString() {
		final Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(HarvestUtils.parseTimesheetDate(spentAt));
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
		// A spentAt falling on day 32 of its year yields /expenses/32/ followed by the year. An
		// unparseable spentAt aborts with a RuntimeException.
		return "/expenses/" + cal.get(Calendar.DAY_OF_YEAR) + "/" + cal.get(Calendar.YEAR);
	}

	public int getCommandId() {
		return HarvestUtils.spentAtToInt(spentAt);
	}
}
