/*
 * Sends expenses made on the device through Expense.sync, then checks both the server's expenses
 * list and the stored row. Setup signs in and waits until category 41 is stored. Each test builds
 * an expense with localExpense, saves it, and syncs it once per change, reloading the row by local
 * id before the next change. The tests cover a create with a receipt upload, an update and then a
 * delete of the same server record, and a validation refusal that leaves nothing behind.
 */
package com.fenvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.Project;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;

import app.error.ServerException;

/** Issue 11's expense rules, through ExpenseRequest as models.Expense.sync calls it. */
public class ExpenseRequestTest extends AppTestCase {
    private HarvestDatabaseHelper db;

    @Before
    public void signInAndFetchCategories() {
        signIn("jane@acme.test", "timesheet1");
        db = HarvestApplication.getDatabaseHelper();
        // Category 41 is the one the tests use, so waiting for it means the sign-in's category
        // fetch is done.
        waitFor(() -> db.getExpenseCategoryById(41) != null);
    }

    @Test
    public void anExpenseWithAReceiptArrivesWithItsFileAndComesBackWithTheServerId() throws Exception {
        File receipt = File.createTempFile("receipt", ".pdf");
        receipt.deleteOnExit();
        // A small PDF body with known bytes, compared with what the server receives.
        Files.write(receipt.toPath(), "%PDF-1.4 receipt".getBytes());
        Expense expense = localExpense(41, "Taxi", 12.5);
        expense.setImg(receipt.getPath());
        db.saveEntity(expense);

        Expense.sync(HarvestApplication.getCurrentAccount(), app, expense);

        JsonObject onServer = onlyServerExpense();
        assertEquals("Taxi", onServer.get("notes").getAsString());
        assertEquals(12.5, onServer.get("total_cost").getAsDouble(), 0);
        // The server holds the receipt's bytes unchanged, under the id of the new expense.
        assertArrayEquals(Files.readAllBytes(receipt.toPath()), server.receipt(onServer.get("id").getAsInt()));
        Expense stored = db.getExpenseById(expense.getLocalId());
        assertEquals(onServer.get("id").getAsInt(), (int) stored.getId());
        // After the upload the row points at the server's receipt URL, built from the server id,
        // and no longer keeps the local file path in img.
        assertTrue(stored.hasReceipt());
        assertTrue(stored.getReceiptUrl().endsWith("/expenses/" + stored.getId() + "/receipt.pdf"));
        assertNull(stored.getImg());
    }

    @Test
    public void anUpdateChangesTheSameServerExpenseAndADeleteRemovesIt() throws Exception {
        Expense expense = localExpense(41, "Taxi", 12.5);
        db.saveEntity(expense);
        Expense.sync(HarvestApplication.getCurrentAccount(), app, expense);
        // The id given on create, used below to show that the update reaches the same record.
        int serverId = onlyServerExpense().get("id").getAsInt();

        Expense stored = db.getExpenseById(expense.getLocalId());
        stored.setNotes("Taxi and train");
        stored.setTotalCost(30);
        db.saveEntity(stored);
        // Syncing the changed row updates the existing server expense instead of creating another
        // one.
        Expense.sync(HarvestApplication.getCurrentAccount(), app, stored);
        assertEquals(serverId, onlyServerExpense().get("id").getAsInt());
        assertEquals("Taxi and train", onlyServerExpense().get("notes").getAsString());
        assertEquals(30, onlyServerExpense().get("total_cost").getAsDouble(), 0);

        // Reloaded so the delete is made on the row as the update left it.
        stored = db.getExpenseById(expense.getLocalId());
        stored.setDeleted(true);
        db.saveEntity(stored);
        Expense.sync(HarvestApplication.getCurrentAccount(), app, stored);
        assertEquals(0, serverExpenses().size());
        // The delete also removes the local row.
        assertNull(db.getExpenseById(expense.getLocalId()));
    }

    @Test
    public void aValidationErrorOfTheServerRaisesItsKindAndMessage() throws Exception {
        Expense expense = localExpense(44, "Paper", 3); // a category of another account
        db.saveEntity(expense);
        try {
            Expense.sync(HarvestApplication.getCurrentAccount(), app, expense);
            fail("no error");
        } catch (ServerException.ClientError e) {
            assertEquals("ValidationError", e.getErrorCode());
            // The exception carries the server's error code and its message text.
            assertEquals("Choose a project, a category and a date.", e.getMessage());
        }
        assertEquals(0, serverExpenses().size());
        // The refused expense stays on the device with no server id.
        assertNull(db.getExpenseById(expense.getLocalId()).getId());
    }

    /** A new expense of today on project 21, as the editor makes it. */
    private Expense localExpense(int categoryId, String notes, double cost) {
        Expense expense = new Expense();
        // Project and category are stub objects that hold only their server ids.
        expense.setProject(new Project(21));
        expense.setExpenseCategory(new ExpenseCategory(categoryId));
        expense.setSpentAt(LocalDate.now().toString());
        expense.setNotes(notes);
        expense.setTotalCost(cost);
        expense.setBillable(true);
        expense.setLocalUUID(UUID.randomUUID().toString());
        // A random local UUID and the local update mark make it a new, unsent expense.
        expense.setLocalUpdate();
        return expense;
    }

    private JsonArray serverExpenses() {
        return server.state().getAsJsonArray("expenses");
    }

    private JsonObject onlyServerExpense() {
        // Fails the test unless the server holds exactly one expense.
        assertEquals(1, serverExpenses().size());
        return serverExpenses().get(0).getAsJsonObject();
    }
}
