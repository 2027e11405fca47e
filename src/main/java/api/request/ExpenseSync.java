/*
 * Syncs the expenses around a given date with the server. The path is
 * /expenses/<day-of-year>/<year>. parseResponse runs one transaction: it loads local expenses for
 * every ISO date WeekDates returns for the date, saves each returned expense, and deletes local
 * ones missing from the reply unless they changed within 30 seconds. It then commits the sync stub
 * and dispatches ACTION_EXPENSES_UPDATED carrying the date. The week-number constructor maps the
 * week to a date through DateFormats.dateForWeek.
 */
package api.request;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.Expense;
import com.fenvirio.models.SyncStubExpense;

import app.format.DateFormats;

import app.helper.WeekDates;
import app.xml.parse.DateUtils;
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

public class ExpenseSync extends SyncTask {
    private String date;

    public ExpenseSync(Account account, Context context, String date) {
        super(account, context);
        this.date = date;
    }

    public ExpenseSync(Account account, Context context, Integer weekNumber) {
        this(account, context, DateFormats.dateForWeek(weekNumber.intValue()));
    }

    @Override
    protected boolean shouldForceLoginOnFailure() {
        return true;
    }

    private List<Expense> loadExpenses(String forDate) {
        // The comparison set covers all dates WeekDates yields for forDate, not just that single
        // day.
        List<String> isoDates = WeekDates.getWeekDateStrings(WeekDates.parseIsoDate(forDate));
        return HarvestApplication.getDatabaseHelper().getExpensesForDates(isoDates);
    }

    /**
     * This static variant carries no FOR_DATE extra, unlike the intent dispatched from
     * parseResponse.
     */
    public static void broadcastExpensesUpdated(Context context) {
        Intent intent = new Intent("ACTION_EXPENSES_UPDATED");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected String getUrlPath() {
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(DateUtils.parseIsoDate(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        // The same date-to-path rule as the daily sync applies. A malformed date throws an
        // unchecked RuntimeException.
        return "/expenses/" + calendar.get(Calendar.DAY_OF_YEAR) + "/" + calendar.get(Calendar.YEAR);
    }

    protected Object parseResponse(final Object obj) {
        try {
            HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
            helper.createTransactionManager().callInTransaction(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Element node = ((Document) obj).getDocumentElement();
                    List<Expense> oldExpenses = loadExpenses(date);

                    Map<Integer, Expense> localExpensesMap = new HashMap<Integer, Expense>();

                    for (Expense oldExpense : oldExpenses) {
                        // Expenses marked onlyOnServer are never deletion candidates.
                        if (oldExpense.onlyOnServer()) {
                            continue;
                        }

                        localExpensesMap.put(oldExpense.getId(), oldExpense);
                    }

                    Element expenseElement = XmlUtils.findElement(node, "expenses");
                    NodeList expenses = expenseElement.getElementsByTagName("expense");

                    for (int i = 0; i < expenses.getLength(); i++) {
                        Element element = (Element) expenses.item(i);
                        Expense expense = Expense.saveExpense(element);

                        // When saveExpense returns null, nothing is removed from the map for that
                        // element.
                        if (expense != null) localExpensesMap.remove(expense.getId());
                    }

                    Date now = new Date();

                    // Local expenses missing from the response are deleted unless changed in the last 30 seconds
                    for (Expense onDelete : localExpensesMap.values()) {
                        if (Math.abs(onDelete.getUpdatedAt().getTime() - now.getTime()) > 30 * 1000) {
                            helper.getExpenseDao().delete(onDelete);
                        }
                    }

                    // The stub commit and the dispatch both run inside the transaction callback,
                    // before the transaction commits.
                    SyncStubExpense.commit(date);

                    Intent intent = new Intent("ACTION_EXPENSES_UPDATED");
                    intent.putExtra("FOR_DATE", date);
                    dispatch(intent);

                    return null;
                }
            });
        } catch (SQLException e) {
            // Database failures are rethrown unchecked; the result is always null.
            throw new RuntimeException(e);
        }

        return null;
    }
}
