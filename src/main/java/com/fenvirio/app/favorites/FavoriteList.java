/*
 * Holds the favorites of one cursor as an editable in-memory list and writes every edit back. The
 * constructor copies each row into a FavoriteItem through itemFromCursor; move() and remove()
 * change the list, update the Favorite table through Cupboard and then renumber all rows with
 * saveOrder(), which also queues a server update for each favorite that has a server id. The SQL
 * column names and the static itemFromCursor and createSubtitle are shared with the other
 * favorites views.
 */
package com.fenvirio.app.favorites;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.app.RequestQueueHolder;
import app.sync.tasks.FavoriteUpdateTask;
import app.sync.tasks.FavoriteDeleteTask;
import com.fenvirio.models.v2.Favorite;

import nl.qbusict.cupboard.CupboardFactory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class FavoriteList extends FavoriteData {

    private SQLiteDatabase database;
    private List<FavoriteItem> items;

    public FavoriteList(Cursor cursor) {
        database = HarvestApplication.getDatabaseHelper().getWritableDatabase();
        items = new LinkedList<FavoriteItem>();

        if (cursor != null) {
            // Rewinding to before the first row makes the loop read every row even if the cursor
            // was already moved; a null cursor gives an empty list.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                FavoriteItem item = itemFromCursor(cursor);
                items.add(item);
            }
        }
    }

    /**
     * Used a shared method for creating the subtitle string across all displayed lists and sheets of favorites.
     */
    public static SpannableString createSubtitle(Context context, String projectName, String taskName) {
        SpannableString subtitle = new SpannableString(taskName);
        // Styles the text from projectName.length() to its end. Callers pass the task name first,
        // so for task "Design" and text "Design (Acme)" the span covers 6 to 13, which is "
        // (Acme)". projectName must not be longer than taskName, or setSpan throws.
        subtitle.setSpan(new TextAppearanceSpan(context, R.style.favStyleLight), projectName.length(), taskName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return subtitle;
    }

    /**
     * Builds an item from the cursor's current row. For projectCode "WEB", projectName "Site",
     * taskName "Design" and client "Acme" the title is "[WEB] Site" and the subtitle "Design
     * (Acme)"; with an empty or null code the title is just the project name. A NULL serverId
     * becomes null, and displayOrder is always 0 because it is not read.
     */
    public static FavoriteItem itemFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(SQL.ID));
        int serverIdIndex = cursor.getColumnIndex(SQL.SERVER_ID);
        Long serverId = cursor.isNull(serverIdIndex) ? null : cursor.getLong(serverIdIndex);
        String clientName = cursor.getString(cursor.getColumnIndex(SQL.CLIENT));
        String projectCode = cursor.getString(cursor.getColumnIndex(SQL.PROJECT_CODE));
        String projectName = cursor.getString(cursor.getColumnIndex(SQL.PROJECT_NAME));
        String taskName = cursor.getString(cursor.getColumnIndex(SQL.TASK_NAME));

        String title;

        if (!TextUtils.isEmpty(projectCode)) {
            title = "[" + projectCode + "] " + projectName;
        } else {
            title = projectName;
        }

        String subtitle = taskName + " (" + clientName + ")";

        return new FavoriteItem(id, serverId, 0, title, subtitle, taskName);
    }

    /**
     * Numbers the items 0, 1, 2 and so on in list order and stamps every row with the same update
     * time. For [A, B, C] after move(0, 2) the list is [B, C, A], so B gets 0, C gets 1 and A gets
     * 2. Each row is read back after its update so the queued FavoriteUpdateTask carries the new
     * values; rows without a server id change only locally.
     */
    private void saveOrder() {
        Date now = new Date();
        int order = 0;

        for (FavoriteItem item : items) {
            ContentValues values = new ContentValues(2);
            values.put(SQL.DISPLAY_ORDER, order);
            values.put(SQL.UPDATED_AT, now.getTime());

            CupboardFactory.cupboard().withDatabase(database).update(
                    Favorite.class,
                    values,
                    SQL.ID + " = ?",
                    String.valueOf(item.getId())
            );

            Favorite f = CupboardFactory.cupboard().withDatabase(database).get(Favorite.class, item.getId());
            if (f != null && f.serverId != null) {
                // update server-side
                RequestQueueHolder.getRequestQueue().addJobInBackground(new FavoriteUpdateTask(f));
            }

            order += 1;
        }
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public FavoriteEntry getItem(int position) {
        if (position < 0 || position >= size()) {
            throw new IndexOutOfBoundsException("index = " + position);
        }

        return items.get(position);
    }

    @Override
    public void move(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return; // no movement, do nothing
        }

        // Removing first and inserting afterwards means toPosition counts in the shortened list;
        // an index out of range throws IndexOutOfBoundsException.
        FavoriteItem item = items.remove(fromPosition);
        items.add(toPosition, item);

        saveOrder();
    }

    @Override
    public void remove(int position) {
        // The row is deleted locally, a delete job is queued only when the favorite has a server
        // id, and the remaining rows are renumbered so display orders stay 0 to n-1.
        FavoriteItem item = items.remove(position);

        CupboardFactory.cupboard().withDatabase(database).delete(Favorite.class, item.getId());

        if (item.getServerId() != null) {
            RequestQueueHolder.getRequestQueue().addJobInBackground(new FavoriteDeleteTask(item.getServerId()));
        }

        saveOrder();
    }

    public static interface SQL {
        public static final String ID = "_id";
        public static final String SERVER_ID = "serverId";
        public static final String CLIENT = "client";
        public static final String PROJECT_ID = "projectId";
        public static final String PROJECT_CODE = "projectCode";
        public static final String PROJECT_NAME = "projectName";
        public static final String TASK_ID = "taskId";
        public static final String TASK_NAME = "taskName";
        public static final String DISPLAY_ORDER = "displayOrder";
        public static final String UPDATED_AT = "updatedAt";
    }

    public final static class FavoriteItem extends FavoriteData.FavoriteEntry {
        private final long id;
        private final Long serverId;
        private final String title;
        private final String subtitle;
        private final String taskName;
        private final int displayOrder;

        FavoriteItem(long id, Long serverId, int displayOrder, String title, String subtitle, String taskName) {
            this.id = id;
            this.serverId = serverId;
            this.displayOrder = displayOrder;
            this.title = title;
            this.subtitle = subtitle;
            this.taskName = taskName;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getSubtitle() {
            return subtitle;
        }

        @Override
        public String getTaskName() {
            return taskName;
        }

        @Override
        public int getDisplayOrder() {
            return displayOrder;
        }

        public Long getServerId() {
            return serverId;
        }

        @Override
        public String toString() {
            return title;
        }
    }
}
