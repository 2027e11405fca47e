/*
 * Robolectric tests that sign in, open the Reports and Team screens from the navigation drawer and
 * feed Firebase push intents into the app's messaging service. Each test first changes the fake
 * server's JSON state while holding the `server` lock, then uses the inherited `waitFor` until the
 * UI or the local database shows the change. Report pages are read from the last HTML loaded into
 * the page's WebView. A page counts only when it holds the expected date-range paragraph, so an
 * older page is not taken for a newer one. Push helpers build the listener service directly and
 * take the services it started from the shadow application's queue.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenvirio.app.DrawerAdapter.DrawerItem;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.HarvestFcmListenerService;
import com.fenvirio.app.InvoiceActivity;
import com.fenvirio.app.notification.PushNotificationUpdateCheckService;
import com.fenvirio.app.reports.UserTimeReportActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.function.Supplier;

/** Time reports, team status and push notifications, through the real screens. */
public class ReportsTest extends AppTestCase {
    private final LocalDate today = LocalDate.now();
    /**
     * `previousOrSame` keeps today when today is a Monday; on a Wednesday it goes back two days,
     * and `sunday` is then four days ahead, so the pair bounds the current week.
     */
    private final LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
    private final LocalDate sunday = monday.plusDays(6);

    @Test
    public void reportsShowMyTimeThisWeekAndTheTeamTabForAdmins() {
        // Jane's 2.5 hours fall in this week, but the 4 hours land on the Sunday before `monday`
        // and must be left out. Her total is therefore 2.50 and the team total 2.5 + 1 = 3.50.
        addEntry(1, today, 2.5);
        addEntry(1, monday.minusDays(1), 4);
        addEntry(2, today, 1);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        openDrawerItem(main, R.string.menu_reports);
        // The method reference binds to the fragment returned by `report` once, and `getView` is
        // called again on each wait until its view exists.
        String mine = waitForPage(report(main, 0)::getView, monday, sunday);
        assertTrue(mine, mine.contains("Time report: Jane Roe"));
        assertTrue(mine, mine.contains("<td>Total</td><td>2.50</td>"));
        String team = waitForPage(report(main, 1)::getView, monday, sunday);
        assertTrue(team, team.contains("<td>Sam Poe</td><td>1.00</td>"));
        assertTrue(team, team.contains("<td>Total</td><td>3.50</td>"));
    }

    @Test
    public void aMemberWhoIsNoAdminGetsOnlyTheMyTimeReport() {
        synchronized (server) {
            // Changed before sign-in so that the membership read at sign-in already lacks the
            // admin flag.
            server.state().getAsJsonArray("memberships").get(0).getAsJsonObject().addProperty("is_admin", false);
        }
        Harvest main = signIn("jane@acme.test", "timesheet1");
        openDrawerItem(main, R.string.menu_reports);
        String mine = waitForPage(report(main, 0)::getView, monday, sunday);
        assertTrue(mine, mine.contains("Time report: Jane Roe"));
        ViewPager pager = main.getSupportFragmentManager().findFragmentByTag("current_fragment").getView()
                .findViewById(R.id.viewpager);
        // One page means the Team tab was never added for a non-admin.
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void aReportCoversTheIntervalShownAndPreviousNextAndTodayMoveIt() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        openDrawerItem(main, R.string.menu_reports);
        Fragment mine = report(main, 0);
        waitForPage(mine::getView, monday, sunday);
        // Stepping back from a week view moves exactly seven days.
        click(mine, R.id.prev);
        waitForPage(mine::getView, monday.minusDays(7), monday.minusDays(1));
        ((Spinner) mine.getView().findViewById(R.id.interval)).setSelection(0); // Month
        LocalDate first = today.withDayOfMonth(1);
        // Switching to Month re-centres on the month holding today, not the week shown before. The
        // range runs from the 1st to the day before the next month's 1st.
        waitForPage(mine::getView, first, first.plusMonths(1).minusDays(1));
        click(mine, R.id.next);
        waitForPage(mine::getView, first.plusMonths(1), first.plusMonths(2).minusDays(1));
        Shadows.shadowOf(main).clickMenuItem(R.id.action_today);
        // Today returns to the current month and keeps the Month interval.
        waitForPage(mine::getView, first, first.plusMonths(1).minusDays(1));
    }

    @Test
    public void teamStatusListsTheMembersAndARowOpensThatPersonsReport() {
        addEntry(2, today, 1.5);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        openDrawerItem(main, R.string.menu_team);
        RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("current_fragment").getView()
                .findViewById(android.R.id.list);
        // Three rows are expected from the seeded team. Row 1 is Sam, with today's entry, and row
        // 0 has no entry today.
        waitFor(() -> list.getChildCount() == 3);
        View sam = list.getChildAt(1);
        assertEquals("Sam Poe", text(sam, R.id.teamStatusName));
        assertEquals("Website", text(sam, R.id.teamStatusProjectName));
        // 1.5 hours is shown as hours and minutes, 1:30.
        assertEquals("1:30", text(sam, R.id.teamStatusTime));
        assertEquals(main.getString(R.string.no_activity_today), text(list.getChildAt(0), R.id.teamStatusProjectName));
        sam.performClick();
        UserTimeReportActivity report = waitForStart(UserTimeReportActivity.class);
        // An activity has no fragment view, so its decor view is searched for the web view.
        String page = waitForPage(() -> report.getWindow().getDecorView(), monday, sunday);
        assertTrue(page, page.contains("Time report: Sam Poe"));
        assertTrue(page, page.contains("<td>Total</td><td>1.50</td>"));
    }

    @Test
    public void aDataUpdatePushSyncsTheWeekFromTheServer() {
        signIn("jane@acme.test", "timesheet1");
        // Added after sign-in, so only a sync started by the push can bring this entry into the
        // local table.
        int id = addEntry(1, today, 3);
        synchronized (server) {
            server.state().getAsJsonArray("memberships").get(0).getAsJsonObject().addProperty("timesheet_version", 7);
        }
        push("type", "data_update", "timesheet_version", "7", "company_cache_version", "1");
        // The push only starts the update-check service, and Robolectric does not run it, so the
        // test runs it by hand.
        runStartedService(PushNotificationUpdateCheckService.class);
        waitFor(() -> count("dayentry_rev2 where hours = 3 and id = " + id) == 1 // the version is stored after the sync
                && "7".equals(HarvestApplication.getCurrentAccount().getTimesheetVersion()));
        push("type", "data_update", "timesheet_version", "6", "company_cache_version", "1"); // older than the app's
        // A version below the stored 7 must start no update check. `nextStarted` finds nothing of
        // that type in the queue.
        assertNull(nextStarted(PushNotificationUpdateCheckService.class));
    }

    @Test
    public void paymentAndReminderPushesPostNotificationsThatOpenTheirScreens() {
        signIn("jane@acme.test", "timesheet1");
        push("type", "payment_received", "invoice_id", "61", "alert", "Globex paid invoice 1001");
        // The payment push stores the invoice locally before the notification is checked.
        waitFor(() -> count("Invoice where _id = 61") == 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // 100 is the notification id the test expects for payments, and 101 for submit reminders.
        Notification paid = Shadows.shadowOf(notifications).getNotification(100);
        assertEquals("Globex paid invoice 1001", paid.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] stack = Shadows.shadowOf(paid.contentIntent).getSavedIntents();
        // The content intent holds a back stack, and its last intent is the screen that opens.
        assertEquals(InvoiceActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertEquals(61, stack[stack.length - 1].getLongExtra("INVOICE_ID", 0));
        push("type", "submit_reminder", "date", "2024-03-04");
        Intent open = Shadows.shadowOf(Shadows.shadowOf(notifications).getNotification(101).contentIntent).getSavedIntent();
        assertEquals(Harvest.class.getName(), open.getComponent().getClassName());
        assertEquals("2024-03-04", open.getStringExtra("initial_date"));
        // `commit` writes at once, so the next push already sees payments turned off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("payment_notifications_enabled", false).commit();
        // Clears the earlier notification 100, so the final null check only shows what the second
        // payment push posted.
        notifications.cancelAll();
        push("type", "payment_received", "invoice_id", "62", "alert", "Initech paid invoice 1002");
        assertNull(Shadows.shadowOf(notifications).getNotification(100));
    }

    @Test
    public void aNewPushTokenIsRegisteredAsADeviceOfTheUser() {
        signIn("jane@acme.test", "timesheet1");
        String token = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> devices().contains(token)); // sign-in registers it
        String refreshed = token + "-refreshed";
        // Sends the new-token action straight to the listener service with the token as an extra.
        Robolectric.buildService(HarvestFcmListenerService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", refreshed)).create().startCommand(0, 1);
        waitFor(() -> devices().contains(refreshed));
    }

    private String devices() {
        synchronized (server) {
            // The JSON array becomes one string, so `contains` is a substring match on a token.
            return server.state().get("devices").toString();
        }
    }

    /** Delivers a push message with the given data, as Firebase does. */
    private void push(String... data) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments alternate key and value, so an odd count throws on `data[i + 1]`. Every value
        // is put as a String, even version numbers.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // A fresh service instance handles each message, with flags 0 and start id 1.
        Robolectric.buildService(HarvestFcmListenerService.class, message).create().startCommand(0, 1);
    }

    /** Runs the service the app started of the given type, as the platform would. */
    private void runStartedService(Class<? extends Service> type) {
        Intent started = nextStarted(type);
        assertNotNull(type.getSimpleName() + " was not started", started);
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    private Intent nextStarted(Class<? extends Service> type) {
        // Intents of other service types are taken off the queue and lost. The result is null once
        // the queue is empty.
        for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    private static long count(String tableAndCondition) {
        // The argument is pasted after FROM, so "Invoice where _id = 61" runs `select count(*)
        // from Invoice where _id = 61`.
        return HarvestApplication.getDatabaseHelper().getReadableDatabase()
                .compileStatement("select count(*) from " + tableAndCondition).simpleQueryForLong();
    }

    /** Adds a time entry of Acme's Website project to the server and gives its id. */
    private int addEntry(int userId, LocalDate day, double hours) {
        synchronized (server) {
            // Ids follow the array size: the first added entry gets 900 and the next 901, unique
            // while entries are only appended.
            int id = 900 + server.state().getAsJsonArray("entries").size();
            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("account_id", 1001);
            entry.addProperty("user_id", userId);
            entry.addProperty("project_id", 21);
            entry.addProperty("task_id", 31);
            // `LocalDate.toString` gives the ISO yyyy-MM-dd form.
            entry.addProperty("spent_at", day.toString());
            entry.addProperty("hours", hours);
            entry.addProperty("notes", "");
            entry.addProperty("created_at", "2024-01-01T10:00:00Z");
            entry.addProperty("updated_at", "2024-01-01T10:00:00Z");
            server.state().getAsJsonArray("entries").add(entry);
            return id;
        }
    }

    private static void openDrawerItem(Harvest main, int title) {
        ListView drawer = main.findViewById(R.id.navigation_list);
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            // Drawer rows are matched by their shown title, and rows that are not `DrawerItem`s
            // are skipped.
            if (item instanceof DrawerItem && ((DrawerItem) item).getTitle().equals(main.getString(title))) {
                drawer.performItemClick(null, i, drawer.getItemIdAtPosition(i));
                // Idling the main looper runs the fragment change posted by the click, so the
                // screen is in place on return.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no drawer item " + main.getString(title));
    }

    /** The report page of the Reports screen at a tab (0 My time, 1 Team). */
    private static Fragment report(Harvest main, int tab) {
        Fragment reports = main.getSupportFragmentManager().findFragmentByTag("current_fragment");
        ViewPager pager = reports.getView().findViewById(R.id.viewpager);
        // Asks the pager's adapter for the fragment at the tab index.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
    }

    /** Waits until the report's web view shows the page of the given range. */
    private String waitForPage(Supplier<View> root, LocalDate from, LocalDate to) {
        // A one-element array lets the lambda hand out the last page it read.
        String[] page = new String[1];
        waitFor(() -> {
            // Until the fragment or activity has a view, this yields null and the wait goes on.
            WebView view = root.get() == null ? null : root.get().findViewById(R.id.web_view);
            ShadowWebView.LoadDataWithBaseURL data = view == null ? null : Shadows.shadowOf(view).getLastLoadDataWithBaseURL();
            page[0] = data == null ? null : data.data;
            // The paragraph holds both ISO dates joined by " to ", so only a page for this exact
            // range ends the wait.
            return page[0] != null && page[0].contains("<p>" + from + " to " + to + "</p>");
        });
        return page[0];
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }
}
