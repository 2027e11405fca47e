/*
 * Checks how day entries made on the device reach the server's entries list and how server entries
 * come back into the device database. Each test starts signed in, with projects stored and queued
 * commands finished. Entries are built and saved by localEntry. They are then sent in one of two
 * ways: straight through DayEntrySync2.submitEntry, which runs on the test thread and throws
 * ServerException when the server refuses, or through sync, which drives the command service so
 * its toasts can be read. The server's state is edited in place as JSON through server.state(),
 * and fetches started through WeekDates are awaited by polling the database.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.HarvestCommandService;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.models.Task;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.stream.Collectors;

import api.request.DayEntrySync2;
import api.request.WeeklyUpdateCheck;
import app.error.ServerException;
import app.format.DateFormats;
import app.helper.WeekDates;

/** The rules of sending day entries to the server (DayEntrySync2, as the command service calls it). */
public class DayEntrySyncTest extends AppTestCase {
    /**
     * Joda's LocalDate prints yyyy-MM-dd, the same form the server's spent_at uses, so it can be
     * compared with the server JSON directly.
     */
    private final String today = new LocalDate().toString();
    private HarvestDatabaseHelper db;
    private Account account;

    /** The command queue is static: no command thread of another test may run into this one. */
    @Before
    public void signInWithTheProjectsSynced() {
        signIn("jane@acme.test", "timesheet1");
        db = HarvestApplication.getDatabaseHelper();
        account = HarvestApplication.getCurrentAccount();
        runUntil(() -> db.countProjects() > 0 && commandsDone()); // the sign-in's day fetch is done
    }

    @Test
    public void aNewEntryGetsItsServerIdBackAndASecondSaveUpdatesIt() throws Exception {
        DayEntry entry = localEntry(1.5f);
        DayEntrySync2.submitEntry(account, app, entry);
        DayEntrySync2.submitEntry(account, app, entry); // sent again before the answer was stored
        // One server entry after two sends means the repeat went to the same record instead of
        // creating a second one.
        assertEquals(1, entries().size());
        DayEntry stored = db.getDayEntryById(entry.getLocalId());
        // The row reloaded by local id carries the id the server gave to the entry it created.
        assertEquals(entries().get(0).getAsJsonObject().get("id").getAsInt(), (int) stored.getId());

        stored.setHours(2.25f);
        stored.setUpdatedAt(new Date());
        // Rows read back with getDayEntryById are sent only after populateChildStubObjects; every
        // resend in these tests does this.
        stored.populateChildStubObjects();
        DayEntrySync2.submitEntry(account, app, stored);
        // Still one record, now with 2.25 hours, and still one local row for today: the update
        // changed the same record on both sides.
        assertEquals(1, entries().size());
        assertEquals(2.25, entries().get(0).getAsJsonObject().get("hours").getAsDouble(), 0);
        assertEquals(1, db.getDayEntriesForDate(today).size());
    }

    @Test
    public void aDeletedEntryIsGoneOnTheServerAndHere() throws Exception {
        DayEntry entry = localEntry(1.5f);
        DayEntrySync2.submitEntry(account, app, entry);
        DayEntry stored = db.getDayEntryById(entry.getLocalId());
        stored.setDeleted(true);
        stored.populateChildStubObjects();
        DayEntrySync2.submitEntry(account, app, stored);
        // The delete of a synced entry removes both the server record and the local row.
        assertEquals(0, entries().size());
        assertTrue(db.getDayEntriesForDate(today).isEmpty());

        DayEntry neverSent = localEntry(1f); // deleted before it reached the server: dropped here only
        neverSent.setDeleted(true);
        DayEntrySync2.submitEntry(account, app, neverSent);
        // The unsent deleted entry neither reaches the server nor stays as a local row.
        assertTrue(db.getDayEntriesForDate(today).isEmpty());
    }

    @Test
    public void aNewerServerCopyWinsOverTheEditQuietlyWhileOtherServerErrorsAreShown() throws Exception {
        DayEntry entry = localEntry(1.5f);
        DayEntrySync2.submitEntry(account, app, entry);
        JsonObject onServer = entries().get(0).getAsJsonObject();
        // Moves the server copy's updated_at one hour ahead, cut to whole seconds, so it is newer
        // than the local edit made below.
        onServer.addProperty("updated_at", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString());
        DayEntry stored = db.getDayEntryById(entry.getLocalId());
        stored.setHours(4f);
        stored.setUpdatedAt(new Date());
        // Marks the edit as a pending change made on the device, which is what the server weighs
        // against its newer copy.
        stored.setLocalUpdate();
        db.saveEntity(stored);
        try {
            stored.populateChildStubObjects();
            DayEntrySync2.submitEntry(account, app, stored);
            fail("a stale edit was taken");
        } catch (ServerException e) {
            // The direct send reports the refusal under this code, because the server's copy is
            // newer.
            assertEquals("MoreRecentServerUpdateOverridesClientUpdateError", e.getErrorCode());
        }
        // The same refusal through the command service shows no toast, and the server keeps its
        // 1.5 hours.
        sync(stored);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(1.5, onServer.get("hours").getAsDouble(), 0);
        WeekDates.fetchDayEntries(app, today, true, true); // the next fetch takes the server's copy
        // Passes once the local row holds the server's 1.5 hours and is no longer marked as a
        // local update.
        runUntil(() -> db.getDayEntryById(entry.getLocalId()).getHours() == 1.5f
                && !db.getDayEntryById(entry.getLocalId()).isLocalUpdate());

        // Removes the first task id of the first project on the server, so a new entry on the pair
        // used by localEntry is no longer valid.
        server.state().getAsJsonArray("projects").get(0).getAsJsonObject().getAsJsonArray("task_ids").remove(0);
        DayEntry other = localEntry(1f); // Design is no longer a task of Website
        sync(other);
        // Unlike the newer-copy case, this refusal is shown as a toast with the server's message,
        // and the server still holds only the first entry.
        assertEquals("Choose a project, a task of that project and a date.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, entries().size());
    }

    @Test
    public void theDateKeyOfAFetchCommandDecodesToTheDayItWasMadeFor() {
        // Puts entry 900 on the server for that day, so the day fetch has one entry to store.
        serverEntry("2024-03-06");
        // Clearing first lets peekNextStartedService return the intent of this fetch's own
        // command.
        Shadows.shadowOf(app).clearStartedServices();
        WeekDates.fetchDayEntries(app, "2024-03-06", true, false);
        Intent day = Shadows.shadowOf(app).peekNextStartedService();
        // The command's target id encodes a date; converting it back must give the day that was
        // asked for.
        assertEquals("2024-03-06", DateFormats.toDateString(
                ((ServiceCommand) day.getSerializableExtra("SERVICE_COMMAND")).getCommandTargetId()));
        runUntil(() -> db.getDayEntriesForDate("2024-03-06").size() == 1);

        Shadows.shadowOf(app).clearStartedServices();
        // With the last argument true the fetch covers the week, and the target becomes that
        // week's Monday: 2024-03-06 is a Wednesday, so the target is 2024-03-04.
        WeekDates.fetchDayEntries(app, "2024-03-06", true, true);
        Intent week = Shadows.shadowOf(app).peekNextStartedService();
        assertEquals("2024-03-04", DateFormats.toDateString(
                ((ServiceCommand) week.getSerializableExtra("SERVICE_COMMAND")).getCommandTargetId()));
    }

    @Test
    public void theDaySyncOfTheExpenseFetchStoresTheServersEntriesAndDropsTheOnesItNoLongerHas() throws Exception {
        DayEntry gone = localEntry(1f); // synced an hour ago, since deleted on another device
        // A server id marks the entry as already synced; id 777 is not in the server's list, which
        // holds only 900.
        gone.setId(777);
        // Backdated by 3600000 ms, which is one hour.
        gone.setUpdatedAt(new Date(System.currentTimeMillis() - 3600000));
        db.saveEntity(gone);
        serverEntry(today);
        JsonObject membership = server.state().getAsJsonArray("memberships").get(0).getAsJsonObject();
        // Raises the membership's timesheet_version by one, so the server reports a timesheet
        // newer than the one the device has.
        membership.addProperty("timesheet_version", membership.get("timesheet_version").getAsInt() + 1);
        WeekDates.fetchExpenses(app, today, false);
        // Passes only when today's rows are exactly entry 900: the server's entry is stored and
        // 777 is removed.
        runUntil(() -> db.getDayEntriesForDate(today).stream().map(DayEntry::getId)
                .collect(Collectors.toList()).equals(Collections.singletonList(900)));
    }

    @Test
    public void aWeekSyncThatFailsLeavesTheNewTimesheetVersionToTheNextCheck() throws Exception {
        // Week number of today, in the form WeeklyUpdateCheck takes.
        int week = DateFormats.weekForDate(DateFormats.today());
        serverEntry(today);
        JsonObject membership = server.state().getAsJsonArray("memberships").get(0).getAsJsonObject();
        membership.addProperty("timesheet_version", membership.get("timesheet_version").getAsInt() + 1);
        // The next request whose path holds /daily/ answers 500, so the first check fails while it
        // fetches the days.
        server.failNext("/daily/", 500, null, null);
        assertThrows(ServerException.class, () -> call(new WeeklyUpdateCheck(account, app, false, week)::fetch));
        // A second check with no failure queued must still see the raised version and store
        // today's entry, so the failed check must not have recorded that version as seen.
        call(new WeeklyUpdateCheck(HarvestApplication.getCurrentAccount(), app, false, week)::fetch);
        assertEquals(1, db.getDayEntriesForDate(today).size());
    }

    /** A new entry for today on Website / Design, stored on the device as the editor stores it. */
    private DayEntry localEntry(float hours) throws Exception {
        DayEntry entry = new DayEntry();
        entry.setSpentAt(today);
        // Project 21 and its task 31; the task is looked up by project id and task server id.
        entry.setProject(db.getProjectDao().queryForId(21));
        entry.setTask(Task.getTaskForServerId(21, 31));
        entry.setHours(hours);
        entry.setCreatedAt(new Date());
        entry.setUpdatedAt(new Date());
        entry.setLocalUUID(UUID.randomUUID().toString());
        entry.setUserId(account.getId());
        // Marks the entry as changed on the device; after saveEntity the tests read it back by
        // getLocalId.
        entry.setLocalUpdate();
        db.saveEntity(entry);
        return entry;
    }

    /** Syncs the entry through the command service, as a save in the editor does. */
    private void sync(DayEntry entry) {
        waitFor(AppTestCase::commandsDone); // else an earlier fetch's command thread takes the command
        // Cleared so getNextStartedService below returns the intent that runCommand started.
        Shadows.shadowOf(app).clearStartedServices();
        // Queues a SyncTimesheetEntry command that targets the entry's local id, which starts the
        // command service.
        db.runCommand(ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, entry.getLocalId()), app);
        // Builds the service from that intent and runs one start by hand, with flags 0 and start
        // id 1.
        HarvestCommandService service = Robolectric.buildService(HarvestCommandService.class,
                Shadows.shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // The service stopping itself is the sign that the command has finished.
        waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(); // shows what the service posted before it stopped
    }

    /** Another device's entry 900 of half an hour on Mobile App / Meetings. */
    private void serverEntry(String day) {
        JsonObject entry = new JsonObject();
        // Fixed id 900, the id the expense-fetch test expects to find on the device.
        entry.addProperty("id", 900);
        entry.addProperty("account_id", 1001);
        entry.addProperty("user_id", 1);
        entry.addProperty("project_id", 22);
        entry.addProperty("task_id", 33);
        entry.addProperty("spent_at", day);
        entry.addProperty("hours", 0.5);
        entry.addProperty("updated_at", "2024-03-06T10:00:00Z");
        entries().add(entry);
    }

    private JsonArray entries() {
        // The live array of the server's state: adding to it, or editing its objects, changes what
        // the server answers.
        return server.state().getAsJsonArray("entries");
    }
}
