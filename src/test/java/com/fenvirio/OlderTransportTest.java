package com.fenvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.util.HarvestUtils;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

/**
 * The older screens' jobs below the screens: sign-in, the daily sheet, entry and expense sync,
 * through their command service and v1 transport against the server replacement.
 */
public class OlderTransportTest extends AppTestCase {
    private final String today = HarvestUtils.formatTimesheetDate(new Date());

    private HarvestDatabaseHelper helper() {
        return HarvestApplication.getDatabaseHelper();
    }

    @Test
    public void aWrongPasswordTakesTheSecurityBranchAndTheRightOneStoresTheAccount() throws Exception {
        assertThrows(SecurityException.class, () -> call(() -> HarvestUtils.signIn("acme", "jane@acme.test", "wrong", helper(), app)));
        assertEquals(0, helper().getAccountDao().countOf());

        signInOlder();
        Account account = helper().getActiveAccount(app);
        assertEquals(1, (int) account.getId());
        assertEquals("acme", account.getSubdomain());
        assertEquals("timesheet1", account.getPassword());
        assertTrue(account.isAdmin());
        assertEquals("Eastern Time (US & Canada)", account.getTimezoneDesc());
    }

    @Test
    public void getDailyStoresTheDaysEntriesAndProjectsAndDropsWhatTheServerLacks() throws Exception {
        signInOlder();
        serverEntry(501, today, 2.5, "Standup");
        DayEntry gone = new DayEntry(); // synced earlier, deleted on the server since
        gone.setId(999);
        gone.setSpentAt(today);
        gone.setHours(1f);
        gone.setUpdatedAt(new Date(System.currentTimeMillis() - 60000));
        helper().saveEntity(gone);

        getDaily();

        assertEquals(1, helper().getDayEntriesForDate(today).size());
        DayEntry entry = helper().getDayEntriesForDate(today).get(0);
        assertEquals(501, (int) entry.getId());
        assertEquals(2.5f, entry.getHours(), 0f);
        assertEquals("Standup", entry.getNotes());
        assertEquals(21, (int) entry.getProject().getId());
        Project website = helper().getProjectDao().queryForId(21);
        assertEquals("Globex", website.getClient());
        assertEquals(1, (int) website.getCanCreateStuff());
        assertEquals(3, HarvestUtils.findActionableTasks(helper(), 21).size());
        assertEquals(2, HarvestUtils.findActionableProjects(helper()).size());
    }

    @Test
    public void syncOfANewEntryGetsItsServerIdBack() throws Exception {
        signInOlder();
        getDaily();
        DayEntry entry = new DayEntry();
        entry.setSpentAt(today);
        entry.setHours(1.5f);
        entry.setNotes("Wireframes");
        entry.setProject(helper().getProjectDao().queryForId(21));
        entry.setTask(HarvestUtils.getTaskForServerId(helper(), 21, 31));
        entry.setCreatedAt(new Date());
        entry.setUpdatedAt(new Date());
        entry.setLocalUpdate(true);
        entry.setUserId(1);
        helper().saveEntity(entry);

        helper().addServiceCommand(ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, entry.getLocalId()), app);
        runUntil(() -> helper().getDayEntryById(entry.getLocalId()).getId() != null);

        DayEntry synced = helper().getDayEntryById(entry.getLocalId());
        JsonObject onServer;
        synchronized (server) {
            onServer = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        }
        assertEquals(onServer.get("id").getAsInt(), (int) synced.getId());
        assertEquals("Wireframes", onServer.get("notes").getAsString());
        assertEquals(1.5, onServer.get("hours").getAsDouble(), 0);
        assertEquals(31, onServer.get("task_id").getAsInt());
        assertFalse(synced.isLocalUpdate());
        assertEquals(1, helper().getDayEntriesForDate(today).size());
    }

    @Test
    public void expensesForDayLoadsCategoriesProjectsAndTheWeekAndASyncedExpenseSendsItsReceipt() throws Exception {
        signInOlder();
        JsonObject meal = new JsonObject();
        for (Object[] field : new Object[][] {{"id", 601}, {"account_id", 1001}, {"user_id", 1}, {"project_id", 21},
                {"expense_category_id", 42}, {"total_cost", 30.0}, {"units", 1.0}}) {
            meal.addProperty((String) field[0], (Number) field[1]);
        }
        meal.addProperty("spent_at", today);
        meal.addProperty("notes", "Team lunch");
        meal.addProperty("created_at", "2024-01-08T09:00:00Z");
        meal.addProperty("updated_at", "2024-01-08T09:00:00Z");
        synchronized (server) {
            server.state().getAsJsonArray("expenses").add(meal);
        }
        helper().addServiceCommand(ServiceCommand.create(ServiceCommand.Type.ExpensesForDay, HarvestUtils.spentAtToInt(today)), app);
        runUntil(() -> weekExpenses() == 1);
        Expense lunch = helper().getExpenseDao().queryForAll().get(0);
        assertEquals(601, (int) lunch.getId());
        assertEquals(30.0, lunch.getScreenTotal(helper()), 0);
        assertNotNull(SharedPropertiesHelper.getCategoriesLastUpdate(app));
        assertEquals(0.5, helper().getExpenseCategoryById(43).getUnitPrice(), 0);
        assertNull(helper().getExpenseCategoryById(41).getUnitPrice());
        Project mobile = helper().getProjectDao().queryForId(22);
        assertEquals("Initech", mobile.getClient());
        assertEquals("EUR", mobile.getCurrency());

        File image = new File(app.getFilesDir(), "small_receipt.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        Files.write(image.toPath(), bytes);
        Expense expense = new Expense();
        expense.setSpentAt(today);
        expense.setProject(mobile);
        expense.setExpenseCategory(helper().getExpenseCategoryById(41));
        expense.setTotalCost(12.5);
        expense.setNotes("Taxi");
        expense.setImg(image.getCanonicalPath());
        expense.setCreatedAt(new Date());
        expense.setUpdatedAt(new Date());
        expense.setLocalUpdate(true);
        helper().saveEntity(expense);

        helper().addServiceCommand(ServiceCommand.create(ServiceCommand.Type.SyncExpenseEntry, expense.getLocalId()), app);
        runUntil(() -> {
            Expense stored = helper().getExpenseById(expense.getLocalId());
            synchronized (server) {
                return stored.getId() != null && server.receipt(stored.getId()) != null;
            }
        });
        Expense synced = helper().getExpenseById(expense.getLocalId());
        assertNull(synced.getImg());
        assertArrayEquals(bytes, server.receipt(synced.getId()));
        synchronized (server) {
            JsonObject onServer = server.state().getAsJsonArray("expenses").get(1).getAsJsonObject();
            assertEquals(synced.getId().intValue(), onServer.get("id").getAsInt());
            assertEquals(12.5, onServer.get("total_cost").getAsDouble(), 0);
            assertEquals("Taxi", onServer.get("notes").getAsString());
        }
    }

    private void signInOlder() throws Exception {
        call(() -> HarvestUtils.signIn("acme", "jane@acme.test", "timesheet1", helper(), app));
    }

    /** Queues the day's sheet and waits for its transaction: the projects, tasks and entries come in together. */
    private void getDaily() throws Exception {
        helper().addServiceCommand(ServiceCommand.create(ServiceCommand.Type.GetDaily, HarvestUtils.spentAtToInt(today)), app);
        runUntil(() -> helper().countProjects() > 0);
    }

    private int weekExpenses() {
        try {
            return HarvestUtils.getExpensesForWeek(helper(), today).size();
        } catch (Exception e) {
            return -1;
        }
    }
}
