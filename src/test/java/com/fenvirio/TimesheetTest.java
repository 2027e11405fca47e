/*
 * Exercises the day timesheet through the real screens against the server replacement. It covers
 * entries read from the server, entries created, edited and deleted in the editor, timers started
 * and stopped from a row and from the notification, week submission, and how the week strip
 * follows the day pager. Tests seed the server's JSON state before signing in, act on views, then
 * poll with runUntil until the server state, the local database and the screen show the expected
 * result. The private helpers reach the day page, its list and the week strips through the two
 * ViewPagers of the DateNavigationFragment tagged current_fragment.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvirio.app.DateNavigationFragment;
import com.fenvirio.app.EditTimesheetActivity;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.HarvestCommandService;
import com.fenvirio.app.SubmitForApprovalActivity;
import com.fenvirio.app.selection.MetadataSelectActivity;
import com.fenvirio.models.DayEntry;
import com.fenvirio.views.WeekView;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import app.helper.WeekDates;

/** The time entries of a day, through the real screens, against the server replacement. */
public class TimesheetTest extends AppTestCase {
    /**
     * Joda's ISO yyyy-MM-dd form of today. It serves both as the spent_at value seeded on the
     * server and as the key for local day queries. It is fixed when the instance is built, while
     * helpers such as todayTab call new LocalDate() again.
     */
    private final String today = new LocalDate().toString();

    /** The command queue is static: no command thread of another test may run into this one. */
    @Test
    public void anEntryOnTheServerShowsInTodaysListAndTheWeekStrip() {
        serverEntryForToday();
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // The list fills after sync, so it is polled. A child count above one is taken to mean the
        // entry row is bound at position 0.
        runUntil(() -> rows(main, today).getChildCount() > 1);
        View row = rows(main, today).getChildAt(0);
        assertEquals("[WEB] Website", text(row, R.id.projectName));
        assertEquals("Design", text(row, R.id.taskName));
        // The seeded 1.5 hours shows as 1:30, hours and minutes.
        assertEquals("1:30", text(row, R.id.hours));
        // The week strip's total is bound separately from the day list, so it is polled as well.
        runUntil(() -> "1:30".equals(text(todayTab(main), R.id.total)));
    }

    @Test
    public void anEntryAddedWithThePickerIsStoredAndUploaded() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        EditTimesheetActivity editor = newEntry(main);
        assertEquals(View.GONE, editor.findViewById(R.id.entryTimeView).getVisibility()); // the older editor's
        // The editor opens with this project already chosen. The server later records it as
        // project 22.
        assertEquals("Mobile App", ((Button) editor.findViewById(R.id.project_btn)).getText().toString());
        type(editor, R.id.edit_notes, "Sprint review");
        // 1:18 is 78 minutes, which is uploaded as 78 / 60 = 1.3 hours, as the assert on hours
        // checks.
        enterDuration(editor, "1:18");
        click(editor, R.id.entrySaveButton);
        // Polls until the one local entry has received a server id.
        runUntil(() -> uploaded(today));
        JsonObject stored = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals(22, stored.get("project_id").getAsInt());
        assertEquals(32, stored.get("task_id").getAsInt());
        assertEquals(1.3, stored.get("hours").getAsDouble(), 0);
        assertEquals("Sprint review", stored.get("notes").getAsString());
        // The local entry's id must be the id the server assigned.
        assertEquals(stored.get("id").getAsInt(), (int) localEntry(today).getId());
        runUntil(() -> rows(main, today).getChildCount() > 1);
        assertEquals("1:18", text(rows(main, today).getChildAt(0), R.id.hours));
    }

    @Test
    public void aProjectAndTaskCreatedInThePickerAreMadeOnTheServerWithTheEntry() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // Projects must be synced locally before the editor opens, so the picker has something to
        // list.
        runUntil(() -> HarvestApplication.getDatabaseHelper().countProjects() > 0);
        timesheet(main).getView().findViewById(R.id.fab).performClick();
        EditTimesheetActivity editor = waitForStart(EditTimesheetActivity.class);
        // The editor starts the picker for result by itself. That intent is taken from the shadow
        // and launched by hand, and its result is handed back the same way below.
        Intent pickerIntent = Shadows.shadowOf(editor).getNextStartedActivityForResult().intent;
        MetadataSelectActivity picker = launch(pickerIntent);
        create(picker, R.id.project_name, "Audit");
        create(picker, R.id.task_name, "Review");
        Shadows.shadowOf(editor).receiveResult(pickerIntent, Activity.RESULT_OK, Shadows.shadowOf(picker).getResultIntent());
        enterDuration(editor, "1:00");
        click(editor, R.id.entrySaveButton);
        runUntil(() -> uploaded(today));
        JsonObject entry = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        // The new project is expected fourth in the server's projects, and the new task fifth in
        // its tasks, after the seeded ones.
        JsonObject project = server.state().getAsJsonArray("projects").get(3).getAsJsonObject();
        assertEquals("Audit", project.get("name").getAsString());
        assertEquals(project.get("id"), entry.get("project_id"));
        assertEquals("Review", server.state().getAsJsonArray("tasks").get(4).getAsJsonObject().get("name").getAsString());
        assertEquals(1.0, entry.get("hours").getAsDouble(), 0);
        // The local entry's project must carry the server-assigned id, not a local one.
        assertEquals(project.get("id").getAsInt(), (int) localEntry(today).getProject().getId());
    }

    @Test
    public void aTaskTheProjectAlreadyHasIsNotCreatedAgain() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        runUntil(() -> HarvestApplication.getDatabaseHelper().countProjects() > 0);
        click(main, R.id.fab);
        EditTimesheetActivity editor = waitForStart(EditTimesheetActivity.class);
        MetadataSelectActivity picker = launch(Shadows.shadowOf(editor).getNextStartedActivityForResult().intent);
        pick(picker, "Mobile App");
        click(picker, R.id.create);
        Activity form = launch(Shadows.shadowOf(picker).getNextStartedActivityForResult().intent);
        // Typing the name of a task the project already has makes the form show the help text and
        // disable Save, so no duplicate can be created.
        type(form, R.id.task_name, "development");
        assertEquals("This task is already on the project. Pick it from the list instead.",
                ((TextView) form.findViewById(R.id.help)).getText().toString());
        assertFalse(form.findViewById(R.id.save_btn).isEnabled());
    }

    @Test
    public void anEditedEntryIsUpdatedOnTheServer() {
        serverEntryForToday();
        EditTimesheetActivity editor = openRow(signIn("jane@acme.test", "timesheet1"));
        type(editor, R.id.edit_notes, "Kickoff and plan");
        // 3:00 uploads as 3.0 hours.
        enterDuration(editor, "3:00");
        click(editor, R.id.entrySaveButton);
        // Fetched once and then polled until the server has written the new hours into it.
        JsonObject stored = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        runUntil(() -> stored.get("hours").getAsDouble() == 3.0);
        assertEquals("Kickoff and plan", stored.get("notes").getAsString());
        // An edit updates the existing entry, so the server still holds exactly one.
        assertEquals(1, server.state().getAsJsonArray("entries").size());
    }

    @Test
    public void anEntryDeletedInTheEditorIsGoneHereAndOnTheServer() {
        serverEntryForToday();
        Harvest main = signIn("jane@acme.test", "timesheet1");
        EditTimesheetActivity editor = openRow(main);
        click(editor, R.id.entryDeleteButton);
        // Deletion waits for the confirmation dialog, and only its positive button goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Server, local database and screen are polled in turn, because each catches up at its own
        // pace.
        runUntil(() -> server.state().getAsJsonArray("entries").size() == 0);
        runUntil(() -> HarvestApplication.getDatabaseHelper().getDayEntriesForDate(today).isEmpty());
        runUntil(() -> ((ViewFlipper) timesheetPage(main, today).findViewById(R.id.empty_flipper))
                .getCurrentView().getId() == R.id.quotation); // the synced empty day
    }

    @Test
    public void theRowButtonStartsAndStopsTheTimerOnTheServerWithItsNotification() {
        serverEntryForToday();
        Harvest main = signIn("jane@acme.test", "timesheet1");
        runUntil(() -> rows(main, today).getChildCount() > 1);
        // A running timer shows on the server as a timestamp in timer_started_at, and in
        // notification id 1.
        timerButton(main).performClick();
        JsonObject stored = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        runUntil(() -> stored.get("timer_started_at").isJsonPrimitive() && timerNotification() != null);
        // The command thread ends first: a command queued while it stops waits for the next start.
        runUntil(() -> rows(main, today).getCount() > 1
                && ((DayEntry) rows(main, today).getItemAtPosition(0)).isTimerActive()
                && !HarvestCommandService.running.get());
        // The second click on the same row stops the timer, which sets timer_started_at back to
        // JSON null.
        timerButton(main).performClick();
        runUntil(() -> stored.get("timer_started_at").isJsonNull());
    }

    @Test
    public void theNotificationsStopActionStopsTheTimerOnTheServer() throws Exception {
        serverEntryForToday();
        // Seeds a timer that has been running for 1800 seconds, that is 30 minutes, as an ISO-8601
        // instant truncated to whole seconds.
        server.state().getAsJsonArray("entries").get(0).getAsJsonObject()
                .addProperty("timer_started_at", Instant.now().minusSeconds(1800).truncatedTo(ChronoUnit.SECONDS).toString());
        signIn("jane@acme.test", "timesheet1");
        runUntil(() -> timerNotification() != null);
        // The notification's first action is the stop action. Its PendingIntent is sent directly,
        // as a tap on the action would send it.
        timerNotification().actions[0].actionIntent.send();
        JsonObject stored = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        runUntil(() -> stored.get("timer_started_at").isJsonNull());
        // The local copy learns of the stop only after sync, so it is polled separately from the
        // server.
        runUntil(() -> HarvestApplication.getDatabaseHelper().getDayEntriesForDate(today).stream()
                .anyMatch(entry -> !entry.isTimerActive()));
    }

    @Test
    public void aWeekSubmittedFromTheDayListIsPendingOnTheServerAndInTheList() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // The options menu is created and updated asynchronously, so the item may be null or
        // hidden at first.
        runUntil(() -> submitItem(main) != null && submitItem(main).isVisible());
        assertEquals("Submit for approval", submitItem(main).getTitle().toString());
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.submit));
        SubmitForApprovalActivity submit = waitForStart(SubmitForApprovalActivity.class);
        click(submit, R.id.submit_btn);
        // The submit screen finishes once the submission is done, which is what the test waits
        // for.
        runUntil(submit::isFinishing);
        JsonObject approval = server.state().getAsJsonArray("approvals").get(0).getAsJsonObject();
        // The approval period starts at the start of today's week, and approved false marks it
        // pending.
        assertEquals(WeekDates.getWeekStartOf(new LocalDate()).toString(), approval.get("period_start").getAsString());
        assertFalse(approval.get("approved").getAsBoolean());
        // The day list learns of the pending state only on refresh, which turns the title into
        // Resubmit.
        pullToRefresh(timesheetPage(main, today).findViewById(R.id.refresh_empty));
        runUntil(() -> "Resubmit for approval".equals(submitItem(main).getTitle().toString()));
    }

    @Test
    public void theWeekStripShowsTheDaysAndFollowsTheDayPager() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        ViewPager days = timesheet(main).getView().findViewById(R.id.day_view_pager);
        LocalDate monday = WeekDates.getWeekStartOf(new LocalDate());
        WeekView week = week(main, monday);
        // The strip always holds seven days from Mon to Sun. The selected child is today's offset
        // from the week start. Example: on a Wednesday, index difference 2 selects child 2.
        assertEquals(7, week.getChildCount());
        assertEquals("Mon", text(week.getChildAt(0), R.id.week_day));
        assertEquals("Sun", text(week.getChildAt(6), R.id.week_day));
        assertTrue(week.getChildAt(WeekDates.getDayIndex(new LocalDate()) - WeekDates.getDayIndex(monday)).isSelected());
        // Tapping child 5 (Saturday) moves the day pager to that date's index.
        week.getChildAt(5).performClick();
        assertEquals(WeekDates.getDayIndex(monday.plusDays(5)), days.getCurrentItem());
        // Moving the pager back one selects Friday in the strip, so the selection follows the
        // pager both ways.
        days.setCurrentItem(days.getCurrentItem() - 1);
        assertTrue(week.getChildAt(4).isSelected());
        assertFalse(week.getChildAt(5).isSelected());
        // From Friday (offset 4), three days ahead is next Monday. The week pager moves only after
        // the looper idles, and then next week's child 0 is selected.
        days.setCurrentItem(days.getCurrentItem() + 3);
        ShadowLooper.idleMainLooper();
        assertTrue(week(main, monday.plusDays(7)).getChildAt(0).isSelected());
    }

    /**
     * Returns null while the options menu has not been created yet.
     */
    private static MenuItem submitItem(Harvest main) {
        Menu menu = Shadows.shadowOf(main).getOptionsMenu();
        return menu == null ? null : menu.findItem(R.id.submit);
    }

    private Notification timerNotification() {
        // Id 1 is the notification the timer tests look for.
        return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** Types the duration and leaves the field, which is when the editor reads it. */
    private static void enterDuration(EditTimesheetActivity editor, String duration) {
        EditText field = editor.findViewById(R.id.durationEdit);
        // Focus is taken first so that clearFocus below is a real focus loss, which is when the
        // editor reads the value.
        field.requestFocus();
        field.setText(duration);
        field.clearFocus();
    }

    /** The start/stop button of today's first row, as the list binds it now. */
    private static View timerButton(Harvest main) {
        ListView list = rows(main, new LocalDate().toString());
        // getView with a null convertView binds a fresh row from the adapter's current data
        // instead of reusing an on-screen child, which can lag behind.
        View button = list.getAdapter().getView(0, null, list).findViewById(R.id.action_btn);
        assertEquals(View.VISIBLE, button.getVisibility());
        return button;
    }

    /** Waits for the first row of today's list and taps it. */
    private EditTimesheetActivity openRow(Harvest main) {
        runUntil(() -> rows(main, today).getChildCount() > 1);
        ListView list = rows(main, today);
        // Position 0 is clicked with item id 0.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return waitForStart(EditTimesheetActivity.class);
    }

    /** Opens the create screen of the picker's current step, names the new project (of Hooli) or task and saves it. */
    private void create(MetadataSelectActivity picker, int nameField, String name) {
        // Lets the picker's pending main-thread work run before Create is clicked.
        ShadowLooper.idleMainLooper();
        click(picker, R.id.create);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(picker).getNextStartedActivityForResult();
        Activity form = launch(started.intent);
        // The title shows whether the project form or the task form opened. Only the project form
        // has a client field.
        assertEquals(nameField == R.id.project_name ? "New project" : "New task", form.getTitle().toString());
        if (nameField == R.id.project_name) {
            type(form, R.id.client_name, "Hooli");
        }
        type(form, nameField, name);
        click(form, R.id.save_btn);
        // The form's result is handed back to the picker by hand, as the picker's own result is
        // handed to the editor.
        Shadows.shadowOf(picker).receiveResult(started.intent, Activity.RESULT_OK, Shadows.shadowOf(form).getResultIntent());
    }

    /** The day's one entry on the device. */
    private static DayEntry localEntry(String day) {
        List<DayEntry> entries = HarvestApplication.getDatabaseHelper().getDayEntriesForDate(day);
        // Fails unless the day has exactly one local entry.
        assertEquals(1, entries.size());
        return entries.get(0);
    }

    /** Whether the day's one entry on the device has its server id. */
    private static boolean uploaded(String day) {
        List<DayEntry> entries = HarvestApplication.getDatabaseHelper().getDayEntriesForDate(day);
        // False for zero or several entries, or while the one entry has no server id yet.
        return entries.size() == 1 && entries.get(0).getId() != null;
    }

    /** Today's entry of 1:30 on Website / Design, "Kickoff". */
    private void serverEntryForToday() {
        // Project 21 and task 31 are the server's Website and Design, as the first test reads
        // them. A JSON null timer_started_at means no timer is running.
        JsonObject entry = new JsonObject();
        entry.addProperty("id", 500);
        entry.addProperty("account_id", 1001);
        entry.addProperty("user_id", 1);
        entry.addProperty("project_id", 21);
        entry.addProperty("task_id", 31);
        entry.addProperty("spent_at", today);
        entry.addProperty("hours", 1.5);
        entry.addProperty("notes", "Kickoff");
        entry.addProperty("created_at", "2024-01-01T10:00:00Z");
        entry.addProperty("updated_at", "2024-01-01T10:00:00Z");
        entry.add("timer_started_at", JsonNull.INSTANCE);
        server.state().getAsJsonArray("entries").add(entry);
    }

    private static DateNavigationFragment timesheet(Harvest main) {
        return (DateNavigationFragment) main.getSupportFragmentManager().findFragmentByTag("current_fragment");
    }

    private static View timesheetPage(Harvest main, String day) {
        ViewPager days = timesheet(main).getView().findViewById(R.id.day_view_pager);
        // Asks the day pager's adapter for the page at the date's day index and uses that page's
        // view.
        return ((Fragment) days.getAdapter().instantiateItem(days, WeekDates.getDayIndex(LocalDate.parse(day)))).getView();
    }

    private static ListView rows(Harvest main, String day) {
        return timesheetPage(main, day).findViewById(R.id.list);
    }

    private static void pullToRefresh(View layout) {
        // A downward drag of 490 pixels, from y 10 to y 500, over 100 milliseconds, which the
        // refresh layout treats as a pull.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 500, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 500, 0));
    }

    private static View todayTab(Harvest main) {
        LocalDate weekStart = WeekDates.getWeekStartOf(new LocalDate());
        // The child at today's day index minus the week start's day index, the same offset the
        // week strip test uses.
        return week(main, weekStart).getChildAt(WeekDates.getDayIndex(new LocalDate()) - WeekDates.getDayIndex(weekStart));
    }

    private static WeekView week(Harvest main, LocalDate weekStart) {
        ViewPager weeks = timesheet(main).getView().findViewById(R.id.week_view_pager);
        // Week strips are matched by their tag, which holds their start date. Only the pages the
        // pager currently holds as children can be found, and any other week fails as an
        // assertion.
        for (int i = 0; i < weeks.getChildCount(); i++) {
            if (weekStart.equals(weeks.getChildAt(i).getTag())) {
                return (WeekView) weeks.getChildAt(i);
            }
        }
        throw new AssertionError("no week strip for " + weekStart);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
