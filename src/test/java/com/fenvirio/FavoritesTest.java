/*
 * Tests favorites through the UI and checks them on the server's favorites list. A favorite is a
 * project and task pair. The tests use the time editor's favorite checkbox, the main screen's
 * bottom sheet opened by the fab, and the edit screen with drag-to-reorder and delete. Loading is
 * followed through FavoritesSheet.itemCount, which is reset before each test, and server changes
 * are read through serverFavorites, a copy taken under the server's lock. serverFavorite seeds
 * favorites before sign-in, and reopen pauses and resumes the main screen so it loads them again.
 */
package com.fenvirio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvirio.app.EditTimesheetActivity;
import com.fenvirio.app.Harvest;
import com.fenvirio.app.favorites.EditFavoritesActivity;
import com.fenvirio.app.favorites.FavoritesSheet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


/** Favorites: marked in the time editor, listed in the timesheet's sheet, edited, synced. */
public class FavoritesTest extends AppTestCase {

    @Before
    public void forgetTheLastSheet() {
        FavoritesSheet.itemCount = 0; // the count the last sheet loaded, kept in a static field
    }

    @Test
    public void aTaskMarkedInTheEditorIsOfferedInTheSheetAndStartsANewEntry() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        EditTimesheetActivity editor = newEntry(main);
        click(editor, R.id.favorite);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // first-time dialog
        // Marking sends the editor's pair to the server, here project 22 and task 32.
        waitFor(() -> serverFavorites().size() == 1);
        JsonObject favorite = serverFavorites().get(0).getAsJsonObject();
        assertEquals(22, favorite.get("project_id").getAsInt());
        assertEquals(32, favorite.get("task_id").getAsInt());
        // Closed before the main screen is resumed, so the main screen is the one showing.
        editor.finish();

        // Pausing and resuming makes the main screen load the favorites again, now one.
        reopen(main);
        waitFor(() -> FavoritesSheet.itemCount == 1);
        click(main, R.id.fab);
        // the favorite and the "other projects" footer
        waitFor(() -> sheetList(main).getAdapter().getCount() == 2);
        ListView sheet = sheetList(main);
        // Clicking the first row, the favorite, opens a new entry on its pair.
        sheet.performItemClick(sheet.getChildAt(0), 0, 0);
        EditTimesheetActivity entry = waitForStart(EditTimesheetActivity.class);
        assertEquals("Mobile App", ((Button) entry.findViewById(R.id.project_btn)).getText().toString());
        assertEquals("Development", ((Button) entry.findViewById(R.id.task_btn)).getText().toString());

        CheckBox mark = entry.findViewById(R.id.favorite);
        waitFor(mark::isChecked); // the editor knows the pair is a favorite
        // Unchecking removes the favorite from the server.
        mark.performClick();
        waitFor(() -> serverFavorites().size() == 0);
    }

    @Test
    public void aFavoriteTheServerRefusesShowsItsErrorOnTheMainScreen() {
        Harvest main = signIn("jane@acme.test", "timesheet1");
        EditTimesheetActivity editor = newEntry(main);
        // The next favorites request answers 422.
        server.failNext("/api/v2/favorites", 422, null, null);
        click(editor, R.id.favorite);
        // The failure's message is shown in an alert on the main screen.
        waitFor(() -> "Injected failure".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The refused favorite is not on the server.
        assertEquals(0, serverFavorites().size());
    }

    @Test
    public void aFavoriteRemovedElsewhereLeavesTheSheetOnTheNextResume() {
        // Two favorites, with display orders 0 and 1.
        serverFavorite(201, 21, 31, 0);
        serverFavorite(202, 22, 32, 1);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        runUntil(() -> FavoritesSheet.itemCount == 2);
        // Removes favorite 202 on the server, as another device would.
        server.state().getAsJsonArray("favorites").remove(1);
        reopen(main);
        // After the resume, the sheet's count drops to one.
        runUntil(() -> FavoritesSheet.itemCount == 1);
    }

    @Test
    public void theStartButtonOfAFavoriteStartsATimerForToday() {
        serverFavorite(202, 22, 32, 0);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        runUntil(() -> FavoritesSheet.itemCount == 1);
        click(main, R.id.fab);
        waitFor(() -> sheetList(main).getAdapter().getCount() == 2);
        // The start button of the first row, the favorite on project 22 and task 32.
        sheetList(main).getChildAt(0).findViewById(R.id.start_btn).performClick();
        runUntil(() -> server.state().getAsJsonArray("entries").size() == 1);
        JsonObject entry = server.state().getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals(32, entry.get("task_id").getAsInt());
        assertEquals(new LocalDate().toString(), entry.get("spent_at").getAsString());
        // A non-null timer_started_at means the new entry has a running timer.
        assertTrue(entry.has("timer_started_at") && !entry.get("timer_started_at").isJsonNull());
    }

    @Test
    public void serverFavoritesComeDownAndAreReorderedAndDeletedInTheEditScreen() {
        serverFavorite(201, 21, 31, 0);
        serverFavorite(202, 22, 32, 1);
        Harvest main = signIn("jane@acme.test", "timesheet1");
        runUntil(() -> FavoritesSheet.itemCount == 2);
        click(main, R.id.fab);
        // Two favorites plus the footer make three rows.
        waitFor(() -> sheetList(main).getAdapter().getCount() == 3);
        // The edit button lies outside the list, so it is found from the sheet's root view.
        sheetList(main).getRootView().findViewById(R.id.edit).performClick();
        EditFavoritesActivity edit = waitForStart(EditFavoritesActivity.class);
        assertEquals("Edit favorites", edit.getTitle().toString());
        RecyclerView rows = edit.findViewById(R.id.recycler_view);
        waitFor(() -> rows.getChildCount() == 2);
        // Rows follow display_order, so favorite 201, with order 0, is first.
        assertEquals("[WEB] Website", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());

        // Dragging the first row onto the second swaps them, and the new orders reach the server.
        drag(rows, rows.getChildAt(0), rows.getChildAt(1));
        waitFor(() -> order(201) == 1 && order(202) == 0);
        // Lets the list redraw before its rows are read again.
        ShadowLooper.idleMainLooper();
        assertEquals("Mobile App", ((TextView) rows.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Deletes the row that is now first, favorite 202.
        rows.getChildAt(0).findViewById(R.id.delete).performClick();
        waitFor(() -> serverFavorites().size() == 1 && order(201) == 0); // the rest renumbered
    }

    /** The list of the sheet shown last on the screen's bottom sheet. */
    private static ListView sheetList(Activity activity) {
        ViewGroup sheets = activity.findViewById(R.id.bottomsheet);
        // The last child of the bottom sheet container is the sheet opened most recently.
        return sheets.getChildAt(sheets.getChildCount() - 1).findViewById(R.id.list);
    }

    private JsonArray serverFavorites() {
        // Copied under the server's lock, since the app's threads may change the array while a
        // test reads it.
        synchronized (server) {
            return server.state().getAsJsonArray("favorites").deepCopy();
        }
    }

    private void serverFavorite(int id, int project, int task, int order) {
        JsonObject favorite = new JsonObject();
        favorite.addProperty("id", id);
        favorite.addProperty("account_id", 1001);
        favorite.addProperty("user_id", 1);
        favorite.addProperty("project_id", project);
        favorite.addProperty("task_id", task);
        favorite.addProperty("display_order", order);
        favorite.addProperty("created_at", "2024-01-01T10:00:00Z");
        favorite.addProperty("updated_at", "2024-01-01T10:00:00Z");
        server.state().getAsJsonArray("favorites").add(favorite);
    }

    private int order(int id) {
        for (JsonElement favorite : serverFavorites()) {
            if (favorite.getAsJsonObject().get("id").getAsInt() == id) {
                return favorite.getAsJsonObject().get("display_order").getAsInt();
            }
        }
        // -1 when no favorite has that id.
        return -1;
    }

    /** Drags a row by its handle onto another row and drops it there. */
    private static void drag(RecyclerView list, View row, View target) {
        View handle = row.findViewById(R.id.drag_handle);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The start point is the handle's centre in list coordinates: its window position minus
        // the list's, plus half its size.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The drop point is the vertical middle of the target row, already in list coordinates.
        float to = target.getTop() + target.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // A halfway move before the last one gives the drag an intermediate step.
        touch(list, MotionEvent.ACTION_MOVE, x, y + (to - y) / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, to);
        touch(list, MotionEvent.ACTION_UP, x, to);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0 and meta state 0; each event is followed by idling the main looper so its
        // effect is applied.
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    /** Pauses and resumes a screen, as when another screen opened over it has closed. */
    private static void reopen(Activity activity) {
        // Reads the ActivityController kept in the activity shadow's field named controller, to
        // drive the activity's lifecycle.
        ActivityController<?> controller = ReflectionHelpers.getField(Shadows.shadowOf(activity), "controller");
        controller.pause().resume();
    }
}
