/*
 * Drives the expense screens through the UI and checks the results on the server's expenses list
 * and in the device database. The screens are the main screen's Expenses list, the expense editor
 * with its project and category picker and its receipt pickers, and the receipt viewer. Tests seed
 * the server with serverExpense before signing in, reach the editor through openExpenses,
 * newExpense or openFirstExpense, and then poll until the database or the server reaches the
 * expected state. Receipts come from photo and pdf, temporary files outside the app. They are
 * handed back as activity results or a share intent, after grantStorage has answered the storage
 * permission request.
 */
package com.fenvirio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenvirio.app.EditExpenseActivity;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.ViewReceiptActivity;
import com.fenvirio.app.selection.MetadataSelectActivity;
import com.fenvirio.models.Expense;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The expenses of the current version, through the real screens against the server replacement. */
public class ExpensesTest extends AppTestCase {

    @Test
    public void theExpensesScreenShowsTheWeeksExpensesAndTheirTotal() {
        // Two expenses for today on the server, with ids 700 and 701.
        serverExpense(LocalDate.now().toString(), 12.5, "Taxi");
        serverExpense(LocalDate.now().toString(), 7.5, "Lunch");
        Harvest main = signIn("jane@acme.test", "timesheet1");
        openExpenses(main);
        // Polls until the current week's page has at least three rows.
        runUntil(() -> rows(main) != null && rows(main).getAdapter().getCount() >= 3);
        ListView rows = rows(main);
        // Two expenses make three rows, and the list's entryTotal view shows 12.5 + 7.5 as $20.00.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("$20.00", ((TextView) rows.findViewById(R.id.entryTotal)).getText().toString());
    }

    @Test
    public void anExpenseAddedWithAPhotoReceiptReachesTheServerWithTheReceipt() throws Exception {
        EditExpenseActivity edit = newExpense(signIn("jane@acme.test", "timesheet1"), "Travel");
        assertEquals(View.GONE, edit.findViewById(R.id.entryCategorySpinner).getVisibility()); // the older editor's
        type(edit, R.id.edit_notes, "Taxi to the client");
        type(edit, R.id.entryAmount, "12.50");

        // The gallery button first asks for the storage permission; the picker intent is read only
        // after grantStorage has answered.
        click(edit, R.id.entryAddReceiptGallery);
        grantStorage(edit);
        Intent gallery = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Hands the photo's file URI back as the gallery's result.
        Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        // The view-receipt button appears once the receipt is attached.
        waitFor(() -> edit.findViewById(R.id.view_receipt_btn).getVisibility() == View.VISIBLE);

        click(edit, R.id.entrySave);
        // Saving finishes the editor at once; the upload is then awaited by polling the database.
        assertTrue(edit.isFinishing());
        // With null, uploaded waits only for a server id, whatever the total.
        runUntil(() -> uploaded(null));
        JsonObject saved = serverExpenses().get(0).getAsJsonObject();
        assertEquals((int) stored().getId(), saved.get("id").getAsInt());
        assertEquals(12.5, saved.get("total_cost").getAsDouble(), 0);
        assertEquals("Taxi to the client", saved.get("notes").getAsString());
        // The Travel category picked in the editor arrives on the server as category 41.
        assertEquals(41, saved.get("expense_category_id").getAsInt());
        assertNotNull(server.receipt(saved.get("id").getAsInt()));
    }

    @Test
    public void aMileageExpenseKeepsItsUnitsOnTheServer() {
        EditExpenseActivity edit = newExpense(signIn("jane@acme.test", "timesheet1"), "Mileage");
        // For Mileage the amount field holds units, not a cost.
        type(edit, R.id.entryAmount, "37.5");
        click(edit, R.id.entrySave);
        // Waits until the one stored expense has its server id, so the server's answer has been
        // stored.
        runUntil(() -> storedCount() == 1 && stored().getId() != null);
        assertEquals(37.5, serverExpenses().get(0).getAsJsonObject().get("units").getAsDouble(), 0);
        // 37.5 units at 0.50 each give the 18.75 that the device stores from the server's answer.
        assertEquals(18.75, stored().getTotalCost(), 0); // at 0.50 a mile, as the server answered
    }

    @Test
    public void aPdfReceiptOverThreeMegabytesIsRefusedAndASmallerOneIsAttached() throws Exception {
        signIn("jane@acme.test", "timesheet1");
        // Launched directly, the editor starts its picker at once; that intent is taken off the
        // queue so the next started activity is the file picker.
        EditExpenseActivity edit = launch(new Intent(app, EditExpenseActivity.class));
        Shadows.shadowOf(edit).getNextStartedActivityForResult(); // the project and category picker
        click(edit, R.id.entryAddReceiptPDF);
        grantStorage(edit);
        Intent files = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", files.getType());
        // 3000001 bytes, one more than the file accepted below, is refused with an alert, and no
        // receipt button appears.
        Shadows.shadowOf(edit).receiveResult(files, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf(3000001))));
        assertEquals(edit.getString(R.string.receipt_too_large_message),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.view_receipt_btn).getVisibility());

        // This second pick comes after the grant above, with no new permission answer.
        click(edit, R.id.entryAddReceiptPDF);
        files = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        // Exactly 3000000 bytes is accepted and attached.
        Shadows.shadowOf(edit).receiveResult(files, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf(3000000))));
        waitFor(() -> edit.findViewById(R.id.view_receipt_btn).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anImageSharedFromAnotherAppBecomesTheReceiptOfANewExpense() throws Exception {
        signIn("jane@acme.test", "timesheet1");
        // An ACTION_SEND with the photo as EXTRA_STREAM, addressed straight to the editor, as a
        // share from another app arrives.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, EditExpenseActivity.class).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo()));
        EditExpenseActivity edit = launch(share);
        grantStorage(edit);
        waitFor(() -> edit.findViewById(R.id.view_receipt_btn).getVisibility() == View.VISIBLE);
        // With a shared receipt, the add-receipt label is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.entryAddReceiptLabel).getVisibility());
    }

    @Test
    public void anExpenseEditedAndThenDeletedOnTheDeviceFollowsOnTheServer() {
        serverExpense(LocalDate.now().toString(), 12.5, "Taxi");
        Harvest main = signIn("jane@acme.test", "timesheet1");
        // Opens expense 700, the one seeded on the server.
        EditExpenseActivity edit = openFirstExpense(main);
        type(edit, R.id.edit_notes, "Taxi and train");
        type(edit, R.id.entryAmount, "30");
        click(edit, R.id.entrySave);
        // Waits until the stored expense totals 30 and has no pending local change.
        runUntil(() -> uploaded(30.0));
        JsonObject onServer = serverExpenses().get(0).getAsJsonObject();
        // Still id 700: the edit updated the existing server expense.
        assertEquals(700, onServer.get("id").getAsInt());
        assertEquals(30, onServer.get("total_cost").getAsDouble(), 0);
        assertEquals("Taxi and train", onServer.get("notes").getAsString());

        edit = openFirstExpense(main);
        click(edit, R.id.entryDelete);
        // Confirms the delete dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the server's list and the device table must end up empty.
        runUntil(() -> serverExpenses().size() == 0 && storedCount() == 0);
    }

    @Test
    public void theReceiptButtonShowsTheServersReceiptImage() throws Exception {
        serverExpense(LocalDate.now().toString(), 12.5, "Taxi");
        // Stores the 40 by 30 photo as the receipt of expense 700.
        server.putReceipt(700, "image/png", Files.readAllBytes(photo().toPath()));
        Harvest main = signIn("jane@acme.test", "timesheet1");
        EditExpenseActivity edit = openFirstExpense(main);
        click(edit, R.id.view_receipt_btn);
        ViewReceiptActivity receipt = waitForStart(ViewReceiptActivity.class);
        ImageView image = receipt.findViewById(R.id.image);
        waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // Picasso hands over its results in batches
            return image.getDrawable() != null;
        });
        // Width 40 matches the photo, so the shown bitmap is the downloaded receipt.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aPdfReceiptIsDownloadedAndHandedToAPdfViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 receipt".getBytes();
        serverExpense(LocalDate.now().toString(), 12.5, "Taxi");
        server.putReceipt(700, "application/pdf", pdf);
        // Registers an activity that handles ACTION_VIEW of application/pdf, so the receipt screen
        // has a viewer to hand the file to.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.Viewer");
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW, "application/pdf");
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, pdfs);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        EditExpenseActivity edit = openFirstExpense(main);
        click(edit, R.id.view_receipt_btn);
        ViewReceiptActivity receipt = waitForStart(ViewReceiptActivity.class);
        // The receipt screen finishes itself after starting the viewer.
        waitFor(receipt::isFinishing);
        Intent view = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is handed out through this content provider authority, not as a file URI.
        assertEquals("com.fenvirio.multipicker.fileprovider", view.getData().getAuthority());
        // Reading through the content URI must give the server's PDF bytes unchanged.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(pdf, in.readAllBytes());
        }
    }

    /** Opens a new expense of Website in the category from the Expenses screen's button. */
    private EditExpenseActivity newExpense(Harvest main, String category) {
        openExpenses(main);
        // Waits for the list page and for the stored projects, which the picker lists.
        runUntil(() -> rows(main) != null && HarvestApplication.getDatabaseHelper().countProjects() > 0);
        click(main, R.id.fab);
        EditExpenseActivity edit = waitForStart(EditExpenseActivity.class);
        // The editor starts the picker for a result; the test launches that intent itself and then
        // feeds the picker's result back to the editor.
        MetadataSelectActivity select = launch(Shadows.shadowOf(edit).getNextStartedActivityForResult().intent);
        // Picks the project and then the category by their labels.
        pick(select, "[WEB] Website");
        pick(select, category);
        Shadows.shadowOf(edit).receiveResult(new Intent(edit, MetadataSelectActivity.class), Activity.RESULT_OK,
                Shadows.shadowOf(select).getResultIntent());
        return edit;
    }

    /** Opens the Expenses screen and the first expense of the week in the editor. */
    private EditExpenseActivity openFirstExpense(Harvest main) {
        openExpenses(main);
        runUntil(() -> rows(main) != null && rows(main).getAdapter().getCount() > 1);
        rows(main).performItemClick(null, 0, 0);
        return waitForStart(EditExpenseActivity.class);
    }

    private JsonArray serverExpenses() {
        return server.state().getAsJsonArray("expenses");
    }

    private static long storedCount() {
        try {
            // A SQLException becomes an AssertionError, so polled conditions can call this without
            // a throws clause.
            return HarvestApplication.getDatabaseHelper().getExpenseDao().countOf();
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Whether the device holds one expense with its server id and, where a total is given, of that
     * total with no local change left; false while none is stored yet.
     */
    private static boolean uploaded(Double total) {
        try {
            List<Expense> all = HarvestApplication.getDatabaseHelper().getExpenseDao().queryForAll();
            // && binds tighter than ||, so with a total both the total and the local change mark
            // are checked: uploaded(30.0) stays false while the row still has the mark, even once
            // it totals 30.
            return all.size() == 1 && all.get(0).getId() != null
                    && (total == null || all.get(0).getTotalCost() == total && !all.get(0).isLocalUpdate());
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** The only expense stored on the device. */
    private static Expense stored() {
        try {
            // get(0) throws when nothing is stored, so callers first wait for a stored expense.
            return HarvestApplication.getDatabaseHelper().getExpenseDao().queryForAll().get(0);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the app's request for the storage permission with a grant, as the user would. */
    private void grantStorage(Activity activity) {
        // Fails unless the activity's last permission request asked first for
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Grants the permission in the shadow application and then calls the activity's result
        // callback directly, with request code 0.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(0,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** A small real photo outside the app's storage, as a gallery app hands it out. */
    private static File photo() throws Exception {
        // A 40 by 30 RGB image, all black, written as PNG; the receipt viewer test checks its
        // width of 40.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        File file = File.createTempFile("receipt", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A PDF of the given size outside the app's storage, as a file manager hands it out. */
    private static File pdf(int size) throws Exception {
        File file = File.createTempFile("receipt", ".pdf");
        file.deleteOnExit();
        byte[] bytes = new byte[size];
        // Only the first 8 bytes hold the %PDF-1.4 header; the rest stay zero up to the requested
        // size.
        System.arraycopy("%PDF-1.4".getBytes(), 0, bytes, 0, 8);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void serverExpense(String day, double cost, String notes) {
        JsonObject expense = new JsonObject();
        // Ids count up from 700 in the order added, so the first seeded expense is 700 and the
        // second 701.
        expense.addProperty("id", 700 + serverExpenses().size());
        expense.addProperty("account_id", 1001);
        expense.addProperty("user_id", 1);
        expense.addProperty("project_id", 21);
        expense.addProperty("expense_category_id", 41);
        expense.addProperty("spent_at", day);
        expense.addProperty("notes", notes);
        expense.addProperty("total_cost", cost);
        expense.addProperty("units", 1.0);
        expense.addProperty("billable", true);
        expense.addProperty("created_at", "2024-01-01T10:00:00Z");
        expense.addProperty("updated_at", "2024-01-01T10:00:00Z");
        serverExpenses().add(expense);
    }

    private static void openExpenses(Harvest main) {
        ListView menu = main.findViewById(R.id.navigation_list);
        menu.performItemClick(null, 2, 0); // header, Timesheet, Expenses
    }

    /** The list of the shown week's page, once it has loaded. */
    private static ListView rows(Harvest main) {
        ViewPager pager = main.findViewById(R.id.day_view_pager);
        // Null until the pager has a page, so polling callers keep waiting.
        if (pager == null || pager.getChildCount() == 0) {
            return null;
        }
        // Asks the pager's adapter for the fragment at the current position.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        ListView list = page.getView() == null ? null : page.getView().findViewById(R.id.list);
        // Also null until the page's view and the list's adapter exist.
        return list == null || list.getAdapter() == null ? null : list;
    }
}
