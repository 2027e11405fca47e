/*
 * Runs HarvestDatabaseHelper against Robolectric's SQLite. One test lists sqlite_master after a
 * first open, and one stamps an old version number on the file to force a rebuild. Two more take a
 * day entry and an expense through save, update, query and delete. Each test creates its own
 * helper and closes it afterwards, so no open connection carries over into the next test.
 */
package com.fenvirio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The local database: its schema on a fresh install, and the entries the screens save into it. */
@RunWith(RobolectricTestRunner.class)
public class HarvestDatabaseHelperTest {
    // A helper of its own: the app's shared one outlives a test (the test process runs many).
    private final HarvestDatabaseHelper helper = new HarvestDatabaseHelper(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        // Releases the connection the test opened, so the next test's helper opens its database
        // anew.
        helper.close();
    }

    @Test
    public void aFreshInstallCreatesEveryTableAndIndex() {
        SQLiteDatabase db = helper.getReadableDatabase();
        Set<String> names = new HashSet<>();
        // sqlite_master holds tables and indexes alike by name, so this one query covers both
        // kinds checked below; try-with-resources closes the cursor.
        try (Cursor c = db.rawQuery("select name from sqlite_master", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        for (String name : new String[] {"account", "dayentry_rev2", "project", "task", "servicecommand",
                "expensecategory", "expense", "approval", "syncstubdayentry", "syncstubexpense", "Invoice",
                "Contact", "Favorite", "task_composite_index", "dayentry_spentat_index"}) {
            assertTrue(name + " in " + names, names.contains(name));
        }
        // This is the schema version a fresh install reports, and it has to be raised together
        // with the helper's version whenever the schema changes.
        assertEquals(97, db.getVersion());
    }

    @Test
    public void aDatabaseOlderThanVersion50IsRebuiltAtTheCurrentVersion() {
        // Opens harvest.db directly, before the helper does, and stamps version 49 on it, so the
        // helper's first open finds a file older than 50.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("harvest.db"), null);
        old.setVersion(49);
        old.close();
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(97, db.getVersion());
        // rawQuery prepares the statement and throws if the expense table lacks syncErrorString,
        // so merely running it proves that the rebuilt schema is current.
        db.rawQuery("select syncErrorString from expense", null).close();
    }

    @Test
    public void aDayEntryIsStoredUpdatedListedForSyncAndDeleted() {
        DayEntry entry = dayEntry("2015-03-05", 1.5f);
        entry.setNotes("Design review");
        entry.setLocalUpdate();
        // Saving a new entity is expected to give it a local id.
        helper.saveEntity(entry);
        assertNotNull(entry.getLocalId());
        helper.saveEntity(dayEntry("2015-03-06", 2f));
        DayEntry deleted = dayEntry("2015-03-06", 3f);
        deleted.setDeleted(true);
        helper.saveEntity(deleted);
        // Three entries are saved across two dates, but one is flagged deleted, so the query over
        // three dates expects 2; the date with nothing saved adds none.
        assertEquals(2, helper.getDayEntriesForDates(List.of("2015-03-05", "2015-03-06", "2015-03-07")).size());
        // Only the entry marked by setLocalUpdate is expected here; neither the plain entry nor
        // the deleted one appears.
        assertEquals(List.of(entry.getLocalId()), localIds(helper.getLocalEntries(false)));

        entry.setHours(2.25f);
        entry.setSyncErrorString("Project archived");
        helper.saveEntity(entry);
        // Saving again with the same local id updates the row in place, so the date lookup returns
        // the same id with the new hours and the old notes.
        DayEntry back = helper.getDayEntriesForDate("2015-03-05").get(0);
        assertEquals(entry.getLocalId(), back.getLocalId());
        assertEquals(2.25f, back.getHours(), 0f);
        assertEquals("Design review", back.getNotes());
        assertEquals(7, (int) back.getProject().getId());
        // Once the entry carries a sync error string, the test expects it to move from the false
        // list to the true list.
        assertEquals(List.of(), localIds(helper.getLocalEntries(false)));
        assertEquals(List.of(entry.getLocalId()), localIds(helper.getLocalEntries(true)));

        // With the second argument true, saveEntity removes the row, so neither the id lookup nor
        // the date lookup finds it afterwards.
        helper.saveEntity(entry, true);
        assertNull(helper.getDayEntryById(entry.getLocalId()));
        assertEquals(List.of(), helper.getDayEntriesForDate("2015-03-05"));
    }

    @Test
    public void anExpenseIsStoredUpdatedAndDeleted() {
        Expense expense = new Expense();
        expense.setSpentAt("2015-03-05");
        expense.setNotes("Taxi");
        expense.setProject(new Project(7));
        expense.setExpenseCategory(new ExpenseCategory(3));
        expense.setTotalCost(12.5);
        expense.setUnits(2);
        expense.setLocalUpdate();
        helper.saveEntity(expense);
        assertNotNull(expense.getLocalId());

        expense.setTotalCost(14);
        helper.saveEntity(expense);
        // The date range includes an empty day, and the one saved expense is expected as the only,
        // first result.
        Expense back = helper.getExpensesForDates(List.of("2015-03-04", "2015-03-05")).get(0);
        assertEquals(expense.getLocalId(), back.getLocalId());
        assertEquals("Taxi", back.getNotes());
        assertEquals(14, back.getTotalCost(), 0);
        assertEquals(2, back.getUnits(), 0);
        assertEquals(7, (int) back.getProject().getId());
        assertEquals(3, (int) back.getExpenseCategory().getId());
        // Unlike the day entry above, this expense stays in the false list, since it was updated
        // without a sync error string.
        assertEquals(List.of(expense.getLocalId()), localIds(helper.getLocalEntries(false)));

        helper.saveEntity(expense, true);
        assertNull(helper.getExpenseById(expense.getLocalId()));
    }

    /**
     * Every entry built here points at project 7, which the update test checks after reloading.
     */
    private static DayEntry dayEntry(String spentAt, float hours) {
        DayEntry entry = new DayEntry();
        entry.setSpentAt(spentAt);
        entry.setHours(hours);
        entry.setProject(new Project(7));
        return entry;
    }

    private static List<Integer> localIds(List<PersistedEntity> entities) {
        // Keeps the list's order, so the comparisons against List.of also check the order.
        return entities.stream().map(PersistedEntity::getLocalId).collect(java.util.stream.Collectors.toList());
    }
}
