/*
 * Exercises the older timesheet, expense, pending-sync and sign-in screens against the fake
 * server, checking both their views and the server's stored entries and expenses. Their uploads go
 * through HarvestCommandService, which Robolectric only records as started. On each poll, runOlder
 * feeds those recorded starts to one service controller so that waits on server state can
 * progress. The @After hook waits for that service to go idle. Server state is seeded and read
 * under the server's monitor. List rows are built from the adapters rather than read from laid-out
 * views.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvirio.api.HarvestCommandService;
import com.fenvirio.app.EditExpenseEntry;
import com.fenvirio.app.EditTimesheetEntry;
import com.fenvirio.app.Expenses;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.Pending;
import com.fenvirio.app.SignIn;
import com.fenvirio.app.Timesheet;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.fenvirio.util.HarvestUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The older screens (Timesheet, Expenses, Pending, SignIn and their editors), started by their
 * explicit intents as Timesheet.callMe and SignIn.callMe do, against the server replacement.
 */
public class OlderScreensTest extends AppTestCase {
    /**
     * Today's date in the timesheet format, fixed when the test instance is made. It is used for
     * seeded spent_at values and expected request values.
     */
    private final String today = HarvestUtils.formatTimesheetDate(new Date());
    /**
     * Created lazily by commands(). It stays null when a test never starts the command service,
     * and then settle does nothing.
     */
    private ServiceController<HarvestCommandService> commands;

    @Test
    public void signInStoresTheAccountWithItsPasswordAndOpensTheTimesheet() {
        SignIn signIn = launch(new Intent(app, SignIn.class));
        // The server refuses the wrong password, which the screen reports in a toast.
        submit(signIn, "acme", "jane@acme.test", "wrong");
        waitFor(() -> "User login failed.  Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // An empty subdomain ends with the network-error toast, and no account is stored.
        submit(signIn, "", "jane@acme.test", "timesheet1");
        waitFor(() -> "There appears to be a network error.  Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(helper().getActiveAccount(app));

        // Good credentials open the timesheet and store the subdomain, email and password on the
        // active account.
        submit(signIn, "acme", "jane@acme.test", "timesheet1");
        waitForStart(Timesheet.class);
        Account account = helper().getActiveAccount(app);
        assertEquals("acme", account.getSubdomain());
        assertEquals("jane@acme.test", account.getEmail());
        assertEquals("timesheet1", account.getPassword());
        // the copy of the database that the screen makes stays in the app's own folder
        assertFalse(new File(Environment.getExternalStorageDirectory(), app.getPackageName()).exists());
    }

    @Test
    public void theTimesheetListsTheDaysEntriesWithTheirTotalAndGoesToAnotherDay() throws Exception {
        String yesterday = day(-1);
        // Two entries today and one yesterday give the server a day with two entries and a day
        // with one.
        serverEntry(501, today, 1.5, "Standup");
        serverEntry(502, today, 0.75, null);
        serverEntry(503, yesterday, 2, "Review");
        Timesheet sheet = signedIn();
        TextView status = sheet.findViewById(R.id.networkStatus);
        // The sheet has loaded once both of today's entries are listed and the status line is
        // hidden.
        runOlder(() -> list(sheet).getCount() == 2 && status.getVisibility() == View.GONE);
        View row = row(sheet, 0);
        assertEquals("[WEB] Website", text(row, R.id.projectName));
        assertEquals("Development", text(row, R.id.taskName));
        assertEquals("1:30", text(row, R.id.hours));
        // 1.5 plus 0.75 hours is 2.25 hours, shown as 2:15.
        assertEquals("2:15", text(sheet, R.id.entryTotal));
        // The status view keeps its last text after it is hidden, which shows what was displayed
        // during the fetch.
        assertEquals("Syncing with Server...", status.getText().toString()); // shown while the sheet was fetched
        // network() changes the active network and broadcasts the change, which the sheet shows in
        // its status line.
        network(false);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Network Not Available", status.getText().toString());
        network(true);
        waitFor(() -> status.getVisibility() == View.GONE);

        // This local entry is absent on the server. The wait below expects exactly one entry for
        // yesterday locally, so fetching yesterday must drop it.
        DayEntry gone = new DayEntry(); // synced earlier, deleted on the server since
        gone.setId(999);
        gone.setSpentAt(yesterday);
        gone.setHours(1f);
        gone.setNotes("Deleted on the server");
        gone.setUpdatedAt(new Date(System.currentTimeMillis() - 60000));
        helper().saveEntity(gone);
        Shadows.shadowOf(sheet).clickMenuItem(R.id.calendar);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = yesterday.split("-");
        // DatePicker months are zero-based, so the month parsed from the year-month-day string is
        // lowered by one.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        runOlder(() -> list(sheet).getCount() == 1 && "Review".equals(firstRowText(sheet, R.id.taskNotes))
                && helper().getDayEntriesForDate(yesterday).size() == 1);
        // Only the 2-hour review entry remains for yesterday.
        assertEquals("2:00", text(sheet, R.id.entryTotal));

        // Both the link and the menu item start the editor with the day being shown, which is
        // yesterday after the date change.
        click(sheet, R.id.addEntryLink);
        Intent editor = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(EditTimesheetEntry.class.getName(), editor.getComponent().getClassName());
        assertEquals(yesterday, editor.getStringExtra(EditTimesheetEntry.SPENT_AT));
        Shadows.shadowOf(sheet).clickMenuItem(R.id.addEntry);
        assertEquals(yesterday, Shadows.shadowOf(app).getNextStartedActivity().getStringExtra(EditTimesheetEntry.SPENT_AT));
    }

    @Test
    public void aNewEntryTakesProjectTaskHoursAndNotesAndIsSentToTheServerAndListed() {
        Timesheet sheet = signedIn();
        // Projects must be stored locally before the editor's project spinner has anything to
        // offer.
        runOlder(() -> helper().countProjects() > 0);
        click(sheet, R.id.addEntryLink);
        EditTimesheetEntry editor = launch(Shadows.shadowOf(app).getNextStartedActivity());
        // The save or start button stays disabled until a project is chosen.
        assertFalse(editor.findViewById(R.id.toggleTimesheet).isEnabled());
        assertEquals(View.GONE, editor.findViewById(R.id.project_btn).getVisibility()); // the current editor's
        select(editor, R.id.entryProjectSpinner, o -> o instanceof Project && ((Project) o).getId() == 21);
        select(editor, R.id.entryTaskSpinner, o -> "Development".equals(((Task) o).getName()));
        click(editor, R.id.entryTimeView);
        TimePickerDialog hours = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 1 hour 18 minutes. Idling the looper lets the dialog's callback update the four
        // digit views.
        hours.updateTime(1, 18);
        hours.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The four digit views together read 0, 1, 1, 8.
        assertEquals("0118", text(editor, R.id.entryTimeBigHour) + text(editor, R.id.entryTimeLittleHour)
                + text(editor, R.id.entryTimeBigMinute) + text(editor, R.id.entryTimeLittleMinute));
        click(editor, R.id.entryAddNotes);
        answer("Sprint review");
        assertEquals("Sprint review", text(editor, R.id.notesDisplay));
        // With time entered the button reads Save rather than Start.
        assertEquals("Save", text(editor, R.id.toggleTimesheet));
        // turn recreates the activity as rotation would, and the label and entered values must
        // survive that.
        editor = turn(editor);
        assertEquals("Save", text(editor, R.id.toggleTimesheet));

        click(editor, R.id.toggleTimesheet);
        // runOlder drives the command service until the server holds one entry and the sheet lists
        // it.
        runOlder(() -> serverEntries().size() == 1 && list(sheet).getCount() == 1);
        JsonObject stored = serverEntries().get(0);
        assertEquals(21, stored.get("project_id").getAsInt());
        // 32 is the id of the chosen project's Development task.
        assertEquals(32, stored.get("task_id").getAsInt());
        // 1 hour 18 minutes is 78 / 60 = 1.3 hours.
        assertEquals(1.3, stored.get("hours").getAsDouble(), 0);
        assertEquals(today, stored.get("spent_at").getAsString());
        assertEquals("Sprint review", text(row(sheet, 0), R.id.taskNotes));
        assertEquals("1:18", text(sheet, R.id.entryTotal));
    }

    @Test
    public void aListedEntrysTimerStartsAndStopsOnTheServerAndTheEntryIsRevertedAndDeleted() throws Exception {
        serverEntry(501, today, 1.5, "Standup");
        Timesheet sheet = signedIn();
        runOlder(() -> list(sheet).getCount() == 1);
        EditTimesheetEntry editor = open(sheet);
        // An entry that already has hours offers Start. Revert stays hidden while the entry has no
        // sync error.
        assertEquals("Start", text(editor, R.id.toggleTimesheet));
        assertEquals(View.GONE, editor.findViewById(R.id.entryRevert).getVisibility());
        click(editor, R.id.toggleTimesheet);
        // Starting sets timer_started_at on the server's entry, and the row then shows its timer
        // icon.
        runOlder(() -> serverEntries().stream().anyMatch(OlderScreensTest::timerRuns) && firstRow(sheet, R.id.timerIcon) == View.VISIBLE);
        // The editor is reopened from the row so that it reads the entry's new running state.
        editor = open(sheet);
        assertEquals("Stop", text(editor, R.id.toggleTimesheet));
        click(editor, R.id.toggleTimesheet);
        runOlder(() -> serverEntries().stream().noneMatch(OlderScreensTest::timerRuns) && firstRow(sheet, R.id.timerIcon) == View.GONE);

        DayEntry refused = helper().getDayEntriesForDate(today).get(0); // as a refused upload leaves it
        refused.setNotes("Local edit");
        // The error text is what makes the editor offer Revert.
        refused.setSyncErrorString("Refused");
        helper().saveEntity(refused);
        editor = open(sheet);
        click(editor, R.id.entryRevert);
        confirm();
        // Reverting restores the server's copy: the notes return to Standup and the error is
        // cleared, both locally and in the row.
        runOlder(() -> helper().getDayEntriesForDate(today).stream().anyMatch(e -> "Standup".equals(e.getNotes()) && e.getSyncErrorString() == null)
                && "Standup".equals(firstRowText(sheet, R.id.taskNotes)));

        editor = open(sheet);
        click(editor, R.id.entryDelete);
        confirm();
        // Deleting removes the entry from the server and from the local table.
        runOlder(() -> serverEntries().isEmpty() && helper().getDayEntriesForDate(today).isEmpty());
    }

    @Test
    public void expensesListTheDaysExpensesAndANewOneWithAmountNotesAndPhotoIsUploaded() throws Exception {
        // Seeds one expense in category 42 for 30.00, which the list shows as Meals.
        serverExpense(601, 42, 30.0);
        Expenses expenses = expensesScreen();
        assertEquals("Meals", text(row(expenses, 0), R.id.category));
        assertEquals("$30.00", text(row(expenses, 0), R.id.totalCost));
        assertEquals(View.GONE, row(expenses, 0).findViewById(R.id.billable).getVisibility()); // not billable
        click(expenses, R.id.addEntryLink);
        EditExpenseEntry editor = launch(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, editor.findViewById(R.id.category_btn).getVisibility()); // the current editor's
        select(editor, R.id.entryProjectSpinner, o -> o instanceof Project && ((Project) o).getId() == 21);
        // Categories are matched by their display text.
        select(editor, R.id.entryCategorySpinner, o -> "Travel".equals(o.toString()));
        click(editor, R.id.entryAmountRow);
        // answer types into the amount dialog. The editor shows 12.5 formatted as money, 12.50.
        answer("12.5");
        assertEquals("$12.50", text(editor, R.id.entryAmount));
        click(editor, R.id.entryAddNotes);
        answer("Taxi");
        click(editor, R.id.entryAddReceiptCamera);
        // The camera request carries the output URI. The test writes a 40 by 30 JPEG there itself
        // before returning RESULT_OK, as a camera app would.
        Intent camera = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        Shadows.shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        // Once a photo is attached, the receipt button offers to clear it.
        assertEquals("Clear receipt photo", text(editor, R.id.entryAddReceiptLabel));

        click(editor, R.id.entrySave);
        // skip(1) passes over the seeded expense. The wait ends when the new expense's receipt has
        // reached the server and the list has two rows.
        runOlder(() -> serverExpenses().stream().skip(1).anyMatch(e -> server.receipt(e.get("id").getAsInt()) != null)
                && list(expenses).getCount() == 2);
        JsonObject taxi = serverExpenses().get(1);
        assertEquals(21, taxi.get("project_id").getAsInt());
        // 41 is the id of the Travel category.
        assertEquals(41, taxi.get("expense_category_id").getAsInt());
        assertEquals(12.5, taxi.get("total_cost").getAsDouble(), 0);
        assertEquals("Taxi", taxi.get("notes").getAsString());
        // 30.00 plus 12.50 gives a day total of 42.50.
        assertEquals("$42.50", text(expenses, R.id.entryTotal));
    }

    @Test
    public void aListedExpenseTakesUnitsOfItsCategoryAndIsDeleted() {
        serverExpense(601, 42, 30.0);
        synchronized (server) {
            // The seeded expense is made billable on the server before the screen fetches it.
            serverExpenses().get(0).addProperty("billable", true);
        }
        Expenses expenses = expensesScreen();
        EditExpenseEntry editor = open(expenses);
        assertEquals("Edit Expense", text(editor, R.id.expenseHeader));
        select(editor, R.id.entryCategorySpinner, o -> "Mileage".equals(o.toString()));
        click(editor, R.id.entryAmountRow);
        answer("37.5");
        // Mileage is unit-based: 37.5 miles shows as 18.75, which is 0.50 per mile.
        assertEquals("$18.75 (37.5 mile)", text(editor, R.id.entryAmount));
        click(editor, R.id.entrySave);
        // 43 is the Mileage category. The row must show the new cost before the stored fields are
        // checked.
        runOlder(() -> serverExpenses().stream().anyMatch(e -> e.get("expense_category_id").getAsInt() == 43)
                && "$18.75".equals(firstRowText(expenses, R.id.totalCost)));
        assertEquals(37.5, serverExpenses().get(0).get("units").getAsDouble(), 0);
        assertTrue(serverExpenses().get(0).get("billable").getAsBoolean()); // the older body sends no billable

        editor = open(expenses);
        click(editor, R.id.entryDelete);
        confirm();
        // Deleting empties both the server's expenses and the list.
        runOlder(() -> serverExpenses().isEmpty() && list(expenses).getCount() == 0);
    }

    @Test
    public void pendingListsTheEntriesWaitingToSyncAndTheSyncButtonSendsThemOnceTheServerAnswers() {
        Timesheet sheet = signedIn();
        click(sheet, R.id.icoExpenses);
        Expenses expenses = waitForStart(Expenses.class);
        // The wait lets the setup fetches of projects and categories finish and the service go
        // idle, so their uploads don't mix with the pending ones.
        runOlder(() -> helper().countProjects() > 0 && SharedPropertiesHelper.getCategoriesLastUpdate(app) != null
                && !commands().get().isCommandServiceRunning());
        // Binding Pending to the controller's own service instance makes its sync button drive the
        // same service that runOlder feeds.
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HarvestCommandService.class), commands().get().onBind(null));
        // While offline, the new entry and expense are kept locally as pending.
        network(false);
        click(sheet, R.id.addEntryLink);
        EditTimesheetEntry editor = launch(Shadows.shadowOf(app).getNextStartedActivity());
        select(editor, R.id.entryProjectSpinner, o -> o instanceof Project && ((Project) o).getId() == 21);
        click(editor, R.id.toggleTimesheet); // starts a timer on the project's first task
        click(expenses, R.id.addEntryLink);
        EditExpenseEntry expense = launch(Shadows.shadowOf(app).getNextStartedActivity());
        select(expense, R.id.entryProjectSpinner, o -> o instanceof Project && ((Project) o).getId() == 21);
        select(expense, R.id.entryCategorySpinner, o -> "Travel".equals(o.toString()));
        click(expense, R.id.entryAmountRow);
        answer("12.5");
        click(expense, R.id.entrySave); // local id 1 in its own table, as the entry's
        click(sheet, R.id.icoPending);
        Pending pending = waitForStart(Pending.class);
        // Pending lists both the timer entry and the expense.
        runOlder(() -> list(pending).getCount() == 2);
        assertEquals("[WEB] Website", text(row(pending, 0), R.id.projectName));
        assertEquals("$12.50", text(row(pending, 1), R.id.totalCost));

        connect(true); // the network is back, before the platform tells the screens
        click(pending, R.id.syncButton);
        // The sync sends both items, and the pending list empties once the server has stored them.
        runOlder(() -> serverEntries().size() == 1 && serverExpenses().size() == 1 && list(pending).getCount() == 0);
        assertEquals(21, serverEntries().get(0).get("project_id").getAsInt());
    }

    @Test
    public void reportIssueFromTheMenuKeepsAReportWithTheTextTheAccountTheActionLogAndAScreenshot() throws Exception {
        Timesheet sheet = signedIn();
        click(sheet, R.id.addEntryLink); // a logged click
        // Report issue opens a dialog with a text field and a screenshot checkbox.
        Shadows.shadowOf(sheet).clickMenuItem(R.id.reportIssue);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.issueText)).setText("The total looks wrong");
        ((CheckBox) dialog.findViewById(R.id.includeScreenshot)).setChecked(true);
        confirm();
        // Each report is kept in its own folder under files/issues, so exactly one folder is
        // expected.
        File[] reports = new File(app.getFilesDir(), "issues").listFiles();
        assertEquals(1, reports.length);
        String data = new String(Files.readAllBytes(new File(reports[0], "report.data").toPath()), StandardCharsets.UTF_8);
        // report.data holds the typed text and the account's email.
        assertTrue(data, data.contains("The total looks wrong") && data.contains("jane@acme.test"));
        assertEquals(1, reports[0].listFiles((dir, name) -> name.startsWith("Screenshot")).length);
        File log = reports[0].listFiles((dir, name) -> name.startsWith("log."))[0];
        String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The action log records the earlier click together with its handler name.
        assertTrue(logged, logged.contains("View 'Timesheet: createAddEntryHander' clicked"));
    }

    // ---------------------------------------------------------------- helpers

    /** Lets the older command service finish and its broadcasts land before the screens close. */
    @After
    public void settle() {
        // Waiting for the service to go idle and then idling the main looper lets its last
        // broadcasts be handled before Robolectric tears the screens down.
        if (commands != null) {
            runOlder(() -> !commands.get().isCommandServiceRunning());
            ShadowLooper.idleMainLooper();
        }
    }

    private HarvestDatabaseHelper helper() {
        return HarvestApplication.getDatabaseHelper();
    }

    private static void submit(SignIn signIn, String subdomain, String email, String password) {
        type(signIn, R.id.subdomain, subdomain);
        type(signIn, R.id.email, email);
        type(signIn, R.id.password, password);
        click(signIn, R.id.signInSubmit);
    }

    /** Recreates the screen, as turning the device does, and gives the new one. */
    private static <T extends Activity> T turn(T screen) {
        // Reads the shadow's private controller field. recreate destroys the activity and returns
        // the new instance, which callers must use from then on.
        ActivityController<T> controller = ReflectionHelpers.getField(Shadows.shadowOf(screen), "controller");
        return controller.recreate().get();
    }

    /** Signs in on the older sign-in screen and returns the timesheet it opens. */
    private Timesheet signedIn() {
        // The timesheet opens only once sign-in succeeds, so returning it also confirms the
        // sign-in.
        submit(launch(new Intent(app, SignIn.class)), "acme", "jane@acme.test", "timesheet1");
        return waitForStart(Timesheet.class);
    }

    /**
     * As runUntil, handing the older command service's starts to one instance, the one that
     * Pending binds to, as the platform would.
     */
    private void runOlder(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll drains every recorded service start. Only HarvestCommandService starts are
            // delivered, with flags 0 and start id 1, and all others are dropped.
            for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(HarvestCommandService.class.getName())) {
                    commands().withIntent(i).startCommand(0, 1);
                }
            }
            // The condition is checked after the queued commands have run, so it sees their
            // effects.
            return condition.getAsBoolean();
        });
    }

    private ServiceController<HarvestCommandService> commands() {
        // One controller is kept per test, so every start and the Pending binding reach the same
        // service instance.
        if (commands == null) {
            commands = Robolectric.buildService(HarvestCommandService.class).create();
        }
        return commands;
    }

    /** Switches the device's network and tells the screens, as the platform's broadcast does. */
    private void network(boolean connected) {
        // The broadcast carries the new NetworkInfo as an extra, alongside the active network that
        // connect has set.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connect(connected)));
    }

    private NetworkInfo connect(boolean connected) {
        // Sets the active network without broadcasting, so the screens learn of it only when they
        // next ask.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        Shadows.shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        return info;
    }

    private String day(int offset) {
        Calendar cal = Calendar.getInstance();
        // Calendar carries the offset across month and year boundaries.
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return HarvestUtils.formatTimesheetDate(cal.getTime());
    }

    /** Signs in and opens Expenses through the bottom menu, once its week is fetched. */
    private Expenses expensesScreen() {
        click(signedIn(), R.id.icoExpenses);
        Expenses expenses = waitForStart(Expenses.class);
        runOlder(() -> list(expenses).getCount() == 1);
        return expenses;
    }

    private void serverExpense(int id, int category, double total) {
        JsonObject expense = new JsonObject();
        // Every number goes through addProperty(String, Number), so ints and doubles are stored as
        // they are given.
        for (Object[] field : new Object[][] {{"id", id}, {"account_id", 1001}, {"user_id", 1}, {"project_id", 21},
                {"expense_category_id", category}, {"total_cost", total}, {"units", 1.0}}) {
            expense.addProperty((String) field[0], (Number) field[1]);
        }
        expense.addProperty("spent_at", today);
        // Fixed creation and update times keep the seeded expense the same in every run.
        expense.addProperty("created_at", "2024-01-08T09:00:00Z");
        expense.addProperty("updated_at", "2024-01-08T09:00:00Z");
        synchronized (server) {
            server.state().getAsJsonArray("expenses").add(expense);
        }
    }

    private List<JsonObject> serverExpenses() {
        // The list holds the server's own objects, not copies, so an edit through it changes
        // server state. That is why callers make such edits under the monitor.
        List<JsonObject> expenses = new ArrayList<>();
        synchronized (server) {
            server.state().getAsJsonArray("expenses").forEach(e -> expenses.add(e.getAsJsonObject()));
        }
        return expenses;
    }

    private List<JsonObject> serverEntries() {
        List<JsonObject> entries = new ArrayList<>();
        synchronized (server) {
            server.state().getAsJsonArray("entries").forEach(e -> entries.add(e.getAsJsonObject()));
        }
        return entries;
    }

    private static boolean timerRuns(JsonObject entry) {
        // A timer runs when timer_started_at is present and not JSON null.
        return entry.has("timer_started_at") && !entry.get("timer_started_at").isJsonNull();
    }

    /** Picks the spinner's first item that matches, as a tap on it in the drop-down does. */
    private static void select(Activity screen, int id, Predicate<Object> item) {
        Spinner spinner = screen.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.test(spinner.getItemAtPosition(i))) {
                // Setting the selection and then idling the looper lets the spinner's selection
                // listener run, as a tap would.
                spinner.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // When no item matches, the test fails here rather than going on with the old selection.
        throw new AssertionError("no such item");
    }

    /** Types the text into the latest dialog's field and confirms it. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(text);
        confirm();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work, so the dialog's effect is visible to the next
        // assertion.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list's first row and opens the editor it starts. */
    private <T extends Activity> T open(Activity screen) {
        // The click needs no view, only position 0. The editor it starts is then launched from the
        // recorded intent.
        list(screen).performItemClick(null, 0, 0);
        return launch(Shadows.shadowOf(app).getNextStartedActivity());
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.commandableList);
    }

    /** The adapter's row view at the position, as the list shows it. */
    private static View row(Activity screen, int position) {
        ListView list = list(screen);
        // Builds the row fresh from the adapter, so it can be read even when the list has not laid
        // it out.
        return list.getAdapter().getView(position, null, list);
    }

    /** In waits: the first row's view's visibility, or -1 while the list is empty. */
    private static int firstRow(Activity screen, int id) {
        // Returning -1 for an empty list lets a wait compare without throwing.
        return list(screen).getCount() == 0 ? -1 : row(screen, 0).findViewById(id).getVisibility();
    }

    /** In waits: the first row's text, or null while the list is empty. */
    private static String firstRowText(Activity screen, int id) {
        // Returning null for an empty list lets a wait compare without throwing.
        return list(screen).getCount() == 0 ? null : text(row(screen, 0), id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
