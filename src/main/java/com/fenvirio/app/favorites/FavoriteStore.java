/*
 * Static helpers that read and change the current user's rows in the Favorite table through
 * Cupboard and queue server jobs for changes that must reach the API. Rows are scoped by the user
 * id of the current account. A favorite created before its task has a server id is stored with a
 * localTaskId only; assignTaskId later fills in the task id, clears localTaskId and queues the
 * create, while removeFavorite deletes such rows by localTaskId without a server call.
 */
package com.fenvirio.app.favorites;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.RequestQueueHolder;
import app.helper.AppPreferences;
import app.helper.ViewUtils;
import app.sync.tasks.FavoriteCreateTask;
import app.sync.tasks.FavoriteDeleteTask;
import com.fenvirio.models.Account;
import com.fenvirio.models.v2.Favorite;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import java.util.Date;
import java.util.List;

public class FavoriteStore {

    /**
     * projectId must not be null, since longValue() is called on it.
     */
    public static void createFavorite(Integer projectId, Integer taskId, String localTaskId) {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        Favorite f = new Favorite();
        Favorite.User user = new Favorite.User();
        user.id = currentUserId();

        Favorite.Project project = new Favorite.Project();
        project.id = projectId.longValue();

        Favorite.Task task = new Favorite.Task();
        if (taskId != null) {
            task.id = taskId.longValue();
        }

        f.user = user;
        f.project = project;
        f.task = task;


        Date now = new Date();
        f.localTaskId = localTaskId;
        f.createdAt = now;
        f.updatedAt = now;
        // New favorites go after the existing ones: if the user's highest display order is 3, this
        // one gets 4.
        f.displayOrder = maxDisplayOrder() + 1;
        f.commit(database);

        if (taskId != null) {
            // we have the ID already, so we can safely send now
            RequestQueueHolder.getRequestQueue().addJobInBackground(new FavoriteCreateTask(f));
        }
    }

    public static void showFirstTimeDialog(Activity activity) {
        // The flag is set as soon as the dialog is shown, so later calls skip it however it is
        // closed.
        if (!AppPreferences.isFavsSeen(activity)) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            View layout = inflater.inflate(R.layout.dialog_favorite_first_time, null);

            androidx.appcompat.app.AlertDialog.Builder builder = ViewUtils.createDialogBuilder(activity);
            builder.setView(layout);
            builder.setPositiveButton(R.string.got_it, null);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();

            AppPreferences.setFavsSeen(activity, true);
        }
    }

    public static int countServerFavorites() {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(database).query(Favorite.class);
        // Counts only the current user's favorites that have a server id.
        query.withSelection("userId = ? AND serverId NOT NULL", String.valueOf(currentUserId()));
        Cursor cursor = query.getCursor();
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public static long lastUpdatedAt() {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(database).query(Favorite.class);
        // Reads the largest updatedAt of the current user's favorites, in the milliseconds
        // saveOrder stores, from the single aggregate column.
        query.withProjection("MAX(" + FavoriteList.SQL.UPDATED_AT + ")");
        query.withSelection("userId = ?", String.valueOf(currentUserId()));
        Cursor cursor = query.getCursor();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            long result = cursor.getLong(0);
            cursor.close();
            return result;
        }

        return 0;
    }

    private static int maxDisplayOrder() {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(database).query(Favorite.class);
        query.withProjection("MAX(" + FavoriteList.SQL.DISPLAY_ORDER + ")");
        query.withSelection("userId = ?", String.valueOf(currentUserId()));
        Cursor cursor = query.getCursor();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            int result = cursor.getInt(0);
            cursor.close();
            return result;
        }

        return 0;
    }

    /**
     * Returns the newest updatedAt among the given favorites in milliseconds, or 0 for an empty
     * list; for times 100, 300 and 200 the result is 300. Every favorite needs a non-null
     * updatedAt.
     */
    public static long latestUpdate(List<Favorite> favorites) {
        long latest = 0;

        for (Favorite f : favorites) {
            if (f.updatedAt.getTime() > latest) {
                latest = f.updatedAt.getTime();
            }
        }

        return latest;
    }

    /**
     * Returns the current account's id, or null without an account; callers pass it through
     * String.valueOf, which turns null into the text "null".
     */
    private static Long currentUserId() {
        Account acct = HarvestApplication.getCurrentAccount();
        if (acct != null) {
            return acct.getId().longValue();
        } else {
            return null;
        }
    }

    public static void removeFavorite(Integer projectId, Integer taskId, String localTaskId) {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        // With a server task id the row is matched by projectId and taskId; otherwise it is
        // matched by localTaskId and no server call is made, since this class queues creates only
        // for favorites that have a task id.
        if (taskId != null) {
            DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(database).query(Favorite.class);
            query.withSelection(
                    "userId = ? AND projectId = ? AND taskId = ?",
                    String.valueOf(currentUserId()),
                    String.valueOf(projectId),
                    String.valueOf(taskId)
            );
            Cursor cursor = query.getCursor();

            // The server id is read before the delete, because once the row is gone it cannot be
            // looked up; only the first matching row's id is used.
            Long serverId = null;
            if (cursor.getCount() > 0) {
                Favorite f = CupboardFactory.cupboard().withCursor(cursor).get(Favorite.class);
                serverId = f.serverId;
            }
            cursor.close();

            CupboardFactory.cupboard().withDatabase(database).delete(
                    Favorite.class,
                    "userId = ? AND projectId = ? AND taskId = ?",
                    String.valueOf(currentUserId()),
                    String.valueOf(projectId),
                    String.valueOf(taskId)
            );

            if (serverId != null) {
                RequestQueueHolder.getRequestQueue().addJobInBackground(new FavoriteDeleteTask(serverId));
            }
        } else {
            CupboardFactory.cupboard().withDatabase(database).delete(
                    Favorite.class,
                    "userId = ? AND projectId = ? AND localTaskId = ?",
                    String.valueOf(currentUserId()),
                    String.valueOf(projectId),
                    localTaskId
            );
        }

    }

    /**
     * Should only be used when persisting changes directly! Does NOT notify the API.
     */
    public static void save(Favorite f) {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();
        f.commit(database);
    }

    /**
     * Moves the current user's favorites from one project id to another locally only; updatedAt is
     * not changed and no job is queued.
     */
    public static void updateProject(int sourceProjectId, int targetProjectId) {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        ContentValues values = new ContentValues(1);
        values.put("projectId", targetProjectId);

        CupboardFactory.cupboard().withDatabase(database).update(
                Favorite.class,
                values,
                "userId = ? AND projectId = ?",
                String.valueOf(currentUserId()),
                String.valueOf(sourceProjectId)
        );
    }

    public static void assignTaskId(String localTaskId, Integer taskId) {
        SQLiteDatabase database = HarvestApplication.getDatabaseHelper().getWritableDatabase();

        DatabaseCompartment.QueryBuilder query = CupboardFactory.cupboard().withDatabase(database).query(Favorite.class);
        // The favorite is read before the update because the update clears localTaskId, after
        // which this query would find nothing.
        query.withSelection("localTaskId = ?", localTaskId);
        Favorite f = (Favorite) query.get();

        ContentValues values = new ContentValues(2);
        values.put("taskId", taskId);
        values.put("localTaskId", (String) null);

        CupboardFactory.cupboard().withDatabase(database).update(
                Favorite.class,
                values,
                "userId = ? AND localTaskId = ?",
                String.valueOf(currentUserId()),
                localTaskId
        );

        // The in-memory copy is brought in line with the updated row before it is sent, and a
        // create is queued only when the favorite has no server id yet; taskId must not be null
        // here.
        if (f != null && f.serverId == null) {
            f.task.id = taskId.longValue();
            f.localTaskId = null;
            // create server-side
            RequestQueueHolder.getRequestQueue().addJobInBackground(new FavoriteCreateTask(f));
        }
    }
}
