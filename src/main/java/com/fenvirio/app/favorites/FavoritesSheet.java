package com.fenvirio.app.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.fenvirio.R;
import com.fenvirio.app.EditTimesheetActivity;
import com.fenvirio.app.TimesheetEntries;
import app.format.DateFormats;
import app.helper.AnalyticsTracker;

/**
 * Bottom sheet listing a client's favorite tasks, with a footer row and an edit button. adapter
 * stays null until the first updateCursor call.
 */
public class FavoritesSheet {

    private BottomSheetLayout bottomSheet;
    private BottomSheetLayout.OnSheetStateChangeListener sheetCallback;

    private Activity activity;
    private CursorAdapter adapter;
    private View footerView;
    private boolean isToday;

    private BottomSheetLayout.State sheetState = BottomSheetLayout.State.HIDDEN;

    /**
     * This field is static, so the count from the most recent updateCursor call is shared by all
     * sheets.
     */
    public static int itemCount;

    public FavoritesSheet(Activity activity) {
        this.activity = activity;
        bottomSheet = (BottomSheetLayout) activity.findViewById(R.id.bottomsheet);
        sheetCallback = new com.flipboard.bottomsheet.BottomSheetLayout.OnSheetStateChangeListener() {
            @Override
            public void onSheetStateChanged(BottomSheetLayout.State state) {
                // sheetState still holds the previous state here. As a result, expandSheet() runs
                // only when PEEKED follows HIDDEN or PREPARING, not on every peek.
                if (state == BottomSheetLayout.State.PEEKED) {
                    if (sheetState == BottomSheetLayout.State.HIDDEN || sheetState == BottomSheetLayout.State.PREPARING) {
                        bottomSheet.expandSheet();
                    }
                }

                sheetState = state;
            }
        };
        footerView = LayoutInflater.from(activity).inflate(R.layout.list_item_favorite_footer, null, false);
    }

    public int getFavoriteCount() {
        if (adapter == null) {
            return 0;
        } else {
            return adapter.getCount();
        }
    }

    /**
     * The first cursor creates the adapter and later cursors are swapped in. If the count drops to
     * zero while isSheetShowing() is true, dismissSheet() is called, the same call
     * dismissSheetDelayed makes.
     */
    public void updateCursor(Cursor cursor) {
        if (adapter == null) {
            adapter = new FavoriteTasksAdapter(activity, cursor);
        } else {
            adapter.swapCursor(cursor);
        }

        if (bottomSheet != null && bottomSheet.isSheetShowing() && getFavoriteCount() == 0) {
            bottomSheet.dismissSheet();
        }

        itemCount = getFavoriteCount();
    }

    public void showFavorites(final String spentAt) {
        bottomSheet.removeOnSheetStateChangeListener(sheetCallback);
        bottomSheet.addOnSheetStateChangeListener(sheetCallback);
        // Each call builds a fresh view and re-evaluates isToday for spentAt.
        bottomSheet.showWithSheetView(buildSheetView(spentAt));
    }

    public void dismissSheetDelayed(int delay) {
        // Handler binds to the calling thread's Looper, so this must be called on a thread that has
        // one, such as the main thread. isSheetShowing() is checked again when the delay ends
        // because the sheet may have changed in the meantime.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                    bottomSheet.dismissSheet();
                }
            }
        }, delay);
    }

    private View buildSheetView(final String spentAt) {
        // spentAt must not be null. The result decides whether rows show the start button.
        isToday = spentAt.equals(DateFormats.today());

        View view = LayoutInflater.from(activity).inflate(R.layout.view_favorite_tasks, bottomSheet, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        // The footer is added before the adapter is set, because older ListView versions reject
        // footers added afterwards.
        footerView = LayoutInflater.from(activity).inflate(R.layout.list_item_favorite_footer, null, false);
        listView.addFooterView(footerView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                // A position equal to the favorite count is the footer: moveToPosition lands after
                // the last row, so isAfterLast tells favorites and footer apart. Any other
                // out-of-range position only shows a toast.
                if (!cursor.isAfterLast()) {
                    // a normal favorite
                    int projectId = cursor.getInt(cursor.getColumnIndex(FavoriteList.SQL.PROJECT_ID));
                    int taskId = cursor.getInt(cursor.getColumnIndex(FavoriteList.SQL.TASK_ID));
                    EditTimesheetActivity.startForNewEntry(activity, spentAt, projectId, taskId);
                    AnalyticsTracker.trackEvent(activity, "favorites_time_entry_created", "ui_action");
                } else if (position == getFavoriteCount()) {
                    // the "present projects" row
                    EditTimesheetActivity.startWithForcedSelection(activity, spentAt, true);
                    AnalyticsTracker.trackEvent(activity, "favorites_presented_projects", "ui_action");
                } else {
                    Toast.makeText(activity, "invalid index : " + position, Toast.LENGTH_SHORT).show();
                }

                // Every click, including an invalid index, dismisses the sheet after 600 ms.
                dismissSheetDelayed(600);
            }
        });

        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        Button editButton = (Button) view.findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditFavoritesActivity.class);

                activity.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Adapts a {@link Cursor} representing favorite data into a view in a list.
     */
    private class FavoriteTasksAdapter extends CursorAdapter {

        public FavoriteTasksAdapter(Context context, Cursor c) {
            // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter react when the cursor's content
            // changes.
            super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        }

        /**
         * Makes a new view to hold the data pointed to by cursor.
         *
         * @param context Interface to application's global information
         * @param cursor  The cursor from which to get the data. The cursor is already
         *                moved to the correct position.
         * @param parent  The parent to which the new view is attached to
         * @return the newly created view.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_favorite_task, parent, false);
            view.setTag(new TaskViewHolder(view));
            return view;
        }

        /**
         * This method binds the data in the current row pointed to by
         * {@code cursor} to the given {@code view}.
         *
         * @param view    Existing view, returned earlier by newView
         * @param context Interface to application's global information
         * @param cursor  The cursor from which to get the data. The cursor is already moved
         *                to the correct position.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            FavoriteList.FavoriteItem item = FavoriteList.itemFromCursor(cursor);
            String clientName = item.getTitle();
            String projectName = item.getSubtitle();
            String taskName = item.getTaskName();

            TaskViewHolder viewHolder = (TaskViewHolder) view.getTag();
            viewHolder.titleView.setText(clientName);

            SpannableString subtitle = FavoriteList.createSubtitle(context, taskName, projectName);
            viewHolder.subtitleView.setText(subtitle, TextView.BufferType.SPANNABLE);

            // These values are read on every bind because views are reused. The listener captures
            // this row's values.
            final int projectId = cursor.getInt(cursor.getColumnIndex(FavoriteList.SQL.PROJECT_ID));
            final int taskId = cursor.getInt(cursor.getColumnIndex(FavoriteList.SQL.TASK_ID));
            final String client = cursor.getString(cursor.getColumnIndex(FavoriteList.SQL.CLIENT));

            // Visibility is set in both branches, since a reused view may still carry the other
            // state.
            if (isToday) {
                viewHolder.startButton.setVisibility(View.VISIBLE);
                viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View startBtn) {
                        TimesheetEntries.createTimerEntry(context, projectId, taskId, client);
                        // Starting a timer dismisses the sheet sooner (300 ms) than a row click
                        // does (600 ms).
                        dismissSheetDelayed(300);
                        AnalyticsTracker.trackEvent(context, "favorites_time_entry_started", "ui_action");
                    }
                });
            } else {
                viewHolder.startButton.setVisibility(View.GONE);
            }
        }

        private class TaskViewHolder {
            private final TextView titleView;
            private final TextView subtitleView;
            private final Button startButton;

            public TaskViewHolder(View view) {
                titleView = (TextView) view.findViewById(android.R.id.text1);
                subtitleView = (TextView) view.findViewById(android.R.id.text2);
                startButton = (Button) view.findViewById(R.id.start_btn);
            }
        }
    }
}
