/*
 * Tests rules of the adapters behind the older Timesheet and Expenses screens. CommandRowAdapter
 * merges rows by local id and keeps them in ascending creation time. Expenses.calcTotal adds up
 * costs only within one currency. The project spinner enables only Project rows. Each test builds
 * the real activity, which provides a context and the outer instance the inner adapter needs.
 */
package com.fenvirio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvirio.R;
import com.fenvirio.data.Commandable;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.Project;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The rules the older lists and spinners rest on: row merging, the expense total, project choice. */
@RunWith(RobolectricTestRunner.class)
public class OlderListRulesTest {

    @Test
    public void rowsMergeByLocalIdKeepCreationOrderAndDropWhatIsGone() {
        Timesheet sheet = Robolectric.buildActivity(Timesheet.class).setup().get();
        // CommandRowAdapter is an inner class, so it is created through an activity instance.
        AbstractCommandActivity.CommandRowAdapter rows = sheet.new CommandRowAdapter(sheet, R.layout.timesheet_row,
                new ArrayList<>(Arrays.asList(entry(1, 20, "Design"), entry(2, 10, "Standup"))));
        // Local id 2 is already there, so adding it again leaves one row. Creation times 10 and 20
        // put it first, giving ids 2, 1.
        rows.add(entry(2, 10, "Standup"));
        assertEquals(Arrays.asList(2, 1), localIds(rows));

        // reset drops id 2, which is missing from the new list, replaces id 1 with its new notes
        // and adds id 3. Created at 5, id 3 sorts first, giving 3, 1.
        rows.reset(Arrays.asList(entry(1, 20, "Design review"), entry(3, 5, "Planning")));
        assertEquals(Arrays.asList(3, 1), localIds(rows));
        assertEquals("Design review", ((DayEntry) rows.getItem(1)).getNotes());
    }

    @Test
    public void expensesInOneCurrencyAddUpAndTwoCurrenciesHaveNoTotal() throws Exception {
        Expenses expenses = Robolectric.buildActivity(Expenses.class).setup().get();
        Project dollars = project(21, "USD", "$");
        Project euros = project(22, "EUR", "€");
        AbstractCommandActivity.CommandRowAdapter rows = expenses.new CommandRowAdapter(expenses, R.layout.expense_row,
                new ArrayList<>(Arrays.asList(expense(1, dollars, 1234.5), expense(2, dollars, 10))));
        // calcTotal reads the rows from the activity's list, so the adapter is set on it first.
        expenses.getTimesheet().setAdapter(rows);
        // 1234.5 + 10 = 1244.5, formatted with the project's dollar symbol and a thousands
        // separator.
        assertEquals("$1,244.50", expenses.calcTotal());
        rows.add(expense(3, euros, 5));
        // A single euro row mixes currencies, so the total becomes a dash.
        assertEquals("-", expenses.calcTotal());
    }

    @Test
    public void onlyProjectsArePickedAndAnEntrysProjectIsFoundAmongThem() {
        Timesheet sheet = Robolectric.buildActivity(Timesheet.class).setup().get();
        Project website = new Project(21);
        Project mobile = new Project(22);
        ProjectSpinnerAdapter projects = new ProjectSpinnerAdapter(sheet, android.R.layout.simple_spinner_dropdown_item,
                Arrays.asList("Select Project...", "Globex", website, "Initech", mobile));
        // String rows, the placeholder at 0 and the heading at 3, are disabled. Project rows are
        // enabled.
        assertFalse(projects.isEnabled(0));
        assertFalse(projects.isEnabled(3));
        assertTrue(projects.isEnabled(4));
        // Projects are matched by id, so a fresh Project(22) is found at 4. An id that is not
        // listed falls back to 0, the placeholder.
        assertEquals(4, projects.findSelectedProjectIndex(new Project(22)));
        assertEquals(0, projects.findSelectedProjectIndex(new Project(99)));

        OtherSpinnerAdapter categories = new OtherSpinnerAdapter(sheet, android.R.layout.simple_spinner_dropdown_item,
                Arrays.asList("Select Category...", "Travel"), true);
        // Here only the placeholder at 0 is disabled, and the string row Travel is enabled.
        assertFalse(categories.isEnabled(0));
        assertTrue(categories.isEnabled(1));
    }

    private static DayEntry entry(int localId, long createdAt, String notes) {
        DayEntry entry = new DayEntry();
        entry.setLocalId(localId);
        entry.setCreatedAt(new Date(createdAt));
        entry.setNotes(notes);
        return entry;
    }

    private static List<Integer> localIds(AbstractCommandActivity.CommandRowAdapter rows) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(rows.getItem(i).getLocalId());
        }
        return ids;
    }

    private static Project project(int id, String currency, String symbol) throws Exception {
        Project project = new Project(id);
        project.setCurrency(currency);
        project.setCurrencySymbol(symbol);
        // Only the stored row carries the currency, and the returned Project has just its id, so
        // the dollar total above depends on the currency being looked up from the database.
        HarvestApplication.getDatabaseHelper().getProjectDao().create(project);
        return new Project(id);
    }

    /**
     * Returned as Commandable, the type the row adapter's list is built from.
     */
    private static Commandable expense(int localId, Project project, double total) {
        Expense expense = new Expense();
        expense.setLocalId(localId);
        expense.setProject(project);
        expense.setTotalCost(total);
        return expense;
    }
}
