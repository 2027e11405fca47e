/*
 * Displays a mixed, sorted list of time entries and expenses as list rows, picking one of two row
 * layouts per item and filling it through view holders cached in each row's tag. Both row kinds go
 * through a shared binding step for client, project, notes, sync, lock and timer-state colouring,
 * then fill their own fields. Projects and tasks are looked up through per-id caches filled in
 * bulk when the adapter is built and topped up from the DAOs on a miss. Entries are kept unique by
 * local id and re-sorted after every add, and replaceEntries merges a fresh list into the current
 * one.
 */
package com.fenvirio.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;
import com.j256.ormlite.dao.Dao;

import app.format.DateFormats;
import app.helper.AnalyticsTracker;
import app.helper.InputFormatter;
import app.helper.ViewUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Adapter to display timesheet entries in the UI.
 */
public class TimesheetAdapter extends ArrayAdapter<PersistedEntity> {

    private final LayoutInflater inflater;
    private InputFormatter formatter;
    /**
     * Controls when the start/stop button appears; starts as DISPLAY_STOP_ONLY so only running
     * timers show a button until setDisplayMode is called.
     */
    private DisplayMode displayMode;
    private Drawable startIcon;
    private Drawable stopIcon;

    /**
     * Per-id caches filled by rebuildLookups and extended by findProject and findTask, so most
     * rows need no database query.
     */
    private SparseArray<Project> projectsById;
    private SparseArray<Task> tasksById;

    /**
     * Right margins of the hours field in pixels: 16dp when no action button is shown, 56dp to
     * leave room for the button beside it.
     */
    private final int narrowMargin;
    private final int wideMargin;

    private final HarvestDatabaseHelper database;
    private final Dao<Project, Integer> projectDao;
    private final Dao<Task, Integer> taskDao;

    public TimesheetAdapter(Context context, List<PersistedEntity> entries) {
        super(context, R.layout.timesheet_row, entries);
        inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        formatter = new InputFormatter();

        database = HarvestApplication.getDatabaseHelper();
        projectDao = database.getProjectDao();
        taskDao = database.getTaskDao();

        startIcon = context.getResources().getDrawable(R.drawable.ic_btn_start);
        stopIcon = context.getResources().getDrawable(R.drawable.ic_btn_stop);

        displayMode = DisplayMode.DISPLAY_STOP_ONLY;

        narrowMargin = ViewUtils.dpToPx(context, 16.0F);
        wideMargin = ViewUtils.dpToPx(context, 56.0F);

        // Sorting happens here because the superclass constructor takes the list as given; later
        // additions are re-sorted inside add.
        sortEntries();
        rebuildLookups(entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 0 is a DayEntry; anything else is bound as an Expense, so the list is expected to
        // hold only these two kinds.
        if (getItemViewType(position) == 0) {
            return dayView(position, convertView, parent);
        } else {
            return expenseView(position, convertView, parent);
        }
    }

    private View dayView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        DayEntryViewHolder holder;
        // ListView hands back only a recycled row of the same view type, so the tag of a reused
        // row holds a DayEntryViewHolder.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.timesheet_row, parent, false);
            holder = new DayEntryViewHolder();
            holder.bindViews(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (DayEntryViewHolder) rowView.getTag();
        }

        DayEntry entry = (DayEntry) getItem(position);

        Project project = findProject(entry, projectDao);
        Task task = findTask(entry, taskDao);

        bindHolder(entry, project, holder, rowView);

        String taskName = getTaskName(entry, task);
        setSafeText(holder.taskName, taskName);
        setSafeText(holder.hours, formatter.formatValue(entry.getDisplayHours()));

        // With timestamp timers the start and end times are shown under the entry, and an absent
        // time formats to an empty string; otherwise the timestamp block is hidden so a recycled
        // row keeps no old times.
        if (formatter.getAccount().isTimestampTimers()) {
            holder.timestamps.setVisibility(View.VISIBLE);
            final String timeStart = formatter.formatDateTime(entry.getStartedAt(), "");
            final String timeEnd = formatter.formatDateTime(entry.getEndedAt(), "");
            holder.timestampStart.setText(getContext().getString(R.string.started_list_fmt, timeStart));
            holder.timestampEnd.setText(timeEnd);
        } else {
            holder.timestamps.setVisibility(View.GONE);
        }

        bindActionButton(entry, holder);

        return rowView;
    }

    /**
     * Builds an expense row: shared fields via bindHolder, then date, category name (empty if
     * unknown), formatted amount and the billable and receipt markers.
     */
    private View expenseView(int position, View convertView, ViewGroup parent) {
        final View rowView;
        ExpenseViewHolder holder;
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.expense_row, parent, false);
            holder = new ExpenseViewHolder();
            holder.bindViews(rowView);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (ExpenseViewHolder) rowView.getTag();
        }

        Expense expense = (Expense) getItem(position);

        Project project = findProject(expense, projectDao);

        // The category is always fetched fresh from the database rather than from a cache.
        ExpenseCategory category = database.getExpenseCategoryById(expense
                .getExpenseCategory().getId());

        // Without a resolved project the amount falls back to a dollar sign.
        String currencySymbol = "$";
        if (project != null) {
            currencySymbol = project.getCurrencySymbol();
        }
        bindHolder(expense, project, holder, rowView);

        setSafeText(holder.spentAtDate, DateFormats.formatDate(expense.getSpentAt()));

        String categoryText = "";
        if (category != null && category.getName() != null) {
            categoryText = category.getName();
        }
        setSafeText(holder.category, categoryText);

        setSafeText(holder.totalCost, expense.getDisplayAmount(formatter, currencySymbol, category, false));

        if (expense.isBillable()) {
            holder.billableIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the billable marker's space, so the layout does not
            // shift between billable and non-billable rows.
            holder.billableIcon.setVisibility(View.INVISIBLE);
        }

        if (expense.hasImage() || expense.hasReceipt()) {
            holder.receiptIcon.setVisibility(View.VISIBLE);
        } else {
            holder.receiptIcon.setVisibility(View.GONE);
        }
        return rowView;
    }

    /**
     * Sets every shared field on each call, including resetting icons and visibility, because
     * recycled rows still carry the previous item's state.
     */
    private void bindHolder(PersistedEntity entry, Project project, BaseViewHolder holder,
                            View rowView) {
        String clientName = getClientName(entry, project);
        setSafeText(holder.clientName, clientName);

        String projectName = getProjectName(entry, project);
        setSafeText(holder.projectName, projectName);

        // A deleted entry gets the localized "deleted" label added: notes "Meeting" become
        // "Meeting", a blank line, then the label; empty notes become just the label.
        String notes = entry.getNotes();
        if (entry.isDeleted()) {
            final String deleted = getContext().getString(R.string.deleted);
            if (TextUtils.isEmpty(notes)) {
                notes = deleted;
            } else {
                notes = notes + "\n\n" + deleted;
            }
        }
        if (!TextUtils.isEmpty(notes)) {
            holder.notes.setVisibility(View.VISIBLE);
            setSafeText(holder.notes, notes);
        } else {
            holder.notes.setVisibility(View.GONE);
        }

        // The sync icon is reset to the normal indicator first so a row reused from an entry with
        // a conflict does not keep the conflict icon.
        holder.syncIcon.setImageResource(R.drawable.sync_indicator);
        if (entry.isLocalUpdate()) {
            holder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            holder.syncIcon.setVisibility(View.INVISIBLE);
        }

        // A sync error swaps in the conflict icon, but the error text itself is shown only when
        // customDomainEnabled is set.
        final boolean hasError = entry.getSyncErrorString() != null;
        if (hasError) {
            holder.syncIcon.setImageResource(R.drawable.conflict_indicator);
            holder.syncError.setText(entry.getSyncErrorString());
        }
        if (hasError && HarvestApplication.customDomainEnabled) {
            holder.syncError.setVisibility(View.VISIBLE);
        } else {
            holder.syncError.setVisibility(View.GONE);
        }

        // Row colour priority: a running timer gives blue even if locked, a locked entry gives
        // gray plus the lock icon, anything else gives white.
        holder.lockedIcon.setVisibility(View.GONE);
        if (entry instanceof DayEntry && ((DayEntry) entry).isTimerActive()) {
            rowView.setBackgroundColor(getContext().getResources().getColor(R.color.background_blue));
        } else if (entry.isLocked()) {
            rowView.setBackgroundColor(getContext().getResources().getColor(R.color.background_gray));
            holder.lockedIcon.setVisibility(View.VISIBLE);
        } else {
            rowView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        }
    }

    /**
     * Replaces both caches with projects for all entries and tasks for the time entries only,
     * since expenses carry no task.
     */
    private void rebuildLookups(List<PersistedEntity> entries) {
        projectsById = new SparseArray<>();
        tasksById = new SparseArray<>();
        for (Project project : database.getProjectsForEntities(entries)) {
            projectsById.put(project.getId(), project);
        }

        ArrayList<DayEntry> dayEntries = new ArrayList<>();
        for (PersistedEntity entry : entries) {
            if (entry instanceof DayEntry) {
                dayEntries.add((DayEntry) entry);
            }
        }
        // The task query is skipped when the list holds no time entries.
        if (!dayEntries.isEmpty()) {
            for (Task task : database.getTasksForEntries(dayEntries)) {
                tasksById.put(task.getId(), task);
            }
        }
    }

    /**
     * Every text goes through cleanText, so null shows as empty and HTML entities appear as plain
     * characters.
     */
    private void setSafeText(TextView view, String text) {
        view.setText(cleanText(text));
    }

    /**
     * Name lookups prefer the resolved Project or Task, then the name stored on the entry, then a
     * localized "unknown" string.
     */
    private String getClientName(PersistedEntity entry, Project project) {
        if (project != null) {
            return project.getClient();
        }
        if (entry.getClient() != null) return entry.getClient();
        return getContext().getString(R.string.unknown_client);
    }

    private String getProjectName(PersistedEntity entry, Project project) {
        if (project != null) {
            return project.getDisplayName();
        }
        if (entry.getProjectName() != null) return entry.getProjectName();
        return getContext().getString(R.string.unknown_project);
    }

    private String getTaskName(DayEntry entry, Task task) {
        if (task != null) {
            return task.getName();
        }
        if (entry.getTaskName() != null) return entry.getTaskName();
        return getContext().getString(R.string.unknown_task);
    }

    // Cached projects with pending local changes are reloaded from the database
    private Project findProject(PersistedEntity entry, Dao<Project, Integer> projectDao) {
        // Any failure, such as an entry with no project reference or a DAO error, yields null, and
        // callers then fall back to the names stored on the entry. A cached project with local
        // changes is re-read from the DAO and replaces the cache slot.
        try {
            Project project = projectsById.get(entry.getProject().getId().intValue());
            if (project != null && !project.isLocalUpdate()) return project;
            project = projectDao.queryForId(entry.getProject().getId());
            if (project != null) projectsById.put(project.getId(), project);
            return project;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same lookup as findProject, except that a cached task is always reused, even if it has local
     * updates.
     */
    private Task findTask(DayEntry entry, Dao<Task, Integer> taskDao) {
        try {
            Task task = tasksById.get(entry.getTask().getId().intValue());
            if (task != null) return task;
            task = taskDao.queryForId(entry.getTask().getId());
            if (task != null) tasksById.put(task.getId(), task);
            return task;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The listener holds the entry bound at this time; rebinding a recycled button replaces the
     * listener, so a tap always acts on the row's current entry.
     */
    private void bindTimerClick(View view, final DayEntry entry) {
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The event name is chosen from the timer state at the moment of the tap, before
                // either timer call runs.
                AnalyticsTracker.trackEventWithDetails(
                    getContext(),
                    entry.isTimerActive() ? "time_entry_stopped" : "time_entry_restarted",
                    "tap_action",
                    entry,
                    true,
                    false
                );
                // A running timer is toggled off; a stopped entry is started or toggled depending
                // on whether the account uses timestamp timers.
                if (entry.isTimerActive()) {
                    TimesheetEntries.toggleTimer(getContext(), entry);
                } else {
                    TimesheetEntries.startOrToggleTimer(getContext(), entry, formatter.getAccount().isTimestampTimers());
                }
            }

        });
    }

    /**
     * Mutates the existing layout params of the hours view, which must sit in a RelativeLayout,
     * keeping its other three margins.
     */
    private void setRightMargin(DayEntryViewHolder holder, boolean big) {
        int margin = big ? wideMargin : narrowMargin;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.hours
                .getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);
        holder.hours.setLayoutParams(params);
    }

    private void bindActionButton(DayEntry entry, DayEntryViewHolder holder) {
        // The button shows only for DISPLAY_ALL, or for DISPLAY_STOP_ONLY when the timer is
        // running, and never for a locked entry; DISPLAY_NONE always hides it.
        if ((displayMode != DisplayMode.DISPLAY_ALL && (displayMode != DisplayMode.DISPLAY_STOP_ONLY || !entry.isTimerActive())) || entry.isLocked()) {
            holder.actionButton.setVisibility(View.GONE);
            setRightMargin(holder, false);
        } else {
            // The icon reflects the action a tap will take: stop for a running timer, start
            // otherwise.
            Drawable icon = entry.isTimerActive() ? stopIcon : startIcon;
            holder.actionButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            bindTimerClick(holder.actionButton, entry);
            holder.actionButton.setVisibility(View.VISIBLE);
            setRightMargin(holder, true);
        }
    }

    /**
     * Orders by spentAt ascending, breaking ties by createdAt with entries lacking a creation time
     * placed first; a null spentAt would throw.
     */
    private void sortEntries() {
        sort(new Comparator<PersistedEntity>() {
            @Override
            public int compare(PersistedEntity lhs, PersistedEntity rhs) {
                if (!lhs.getSpentAt().equals(rhs.getSpentAt())) {
                    return lhs.getSpentAt().compareTo(rhs.getSpentAt());
                } else {
                    Date createdAtLhs = lhs.getCreatedAt();
                    Date createdAtRhs = rhs.getCreatedAt();
                    // Two entries on the same day, one with no createdAt, put the null one first
                    // (-1); two nulls compare equal.
                    if (createdAtLhs == null && createdAtRhs == null) {
                        return 0;
                    } else if (createdAtLhs == null) {
                        return -1;
                    } else if (createdAtRhs == null) {
                        return 1;
                    } else {
                        return createdAtLhs.compareTo(createdAtRhs);
                    }
                }
            }
        });
    }

    /**
     * Null becomes an empty string; otherwise HTML entities are decoded, so "R&amp;D" displays as
     * "R&D".
     */
    private String cleanText(String input) {
        if  (input == null) return "";
        return StringEscapeUtils.unescapeHtml4(input);
    }

    @Override
    public void add(PersistedEntity entry) {
        // Keeps at most one entry per local id: an equal-id entry that is equivalent is left in
        // place and the new one dropped, a non-equivalent one is removed and replaced.
        boolean found = false;
        for (int i = 0; i < getCount(); i++) {
            PersistedEntity current = getItem(i);
            if (current.getLocalId().equals(entry.getLocalId())) {
                if (!current.equivalentTo(entry)) {
                    remove(current);
                    // The replacement goes to the end of the list; the sort below moves it back
                    // into date order.
                    super.add(entry);
                }
                found = true;
                break;
            }
        }
        if (!found) {
            super.add(entry);
        }
        sortEntries();
    }

    public InputFormatter getFormatter() {
        return this.formatter;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (getItem(position) instanceof DayEntry) {
            return 0;
        } else {
            return 1;
        }
    }

    // Adds new or changed entries and removes those no longer present
    public void replaceEntries(List<PersistedEntity> entries) {
        // Starts with every current entry keyed by local id; entries still present in the new list
        // are removed from this set, and whatever is left is deleted afterwards.
        SparseArray<PersistedEntity> keptEntries = new SparseArray<PersistedEntity>();
        for (int i = 0; i < getCount(); i++) {
            PersistedEntity entry = getItem(i);
            keptEntries.put(entry.getLocalId(), entry);
        }

        for (PersistedEntity entry : entries) {
            PersistedEntity existing = keptEntries.get(entry.getLocalId().intValue());
            // New ids and changed entries go through add, which replaces an existing entry with
            // the same local id, so a changed entry is swapped rather than duplicated.
            if (existing == null || !entry.equivalentTo(existing)) {
                this.add(entry);
            }
            // Removing the id marks it as still present; e.g. current ids {1,2,3} and new ids
            // {2,4} add 4, keep or update 2, and leave 1 and 3 to be removed.
            if (existing != null) {
                keptEntries.remove(existing.getLocalId());
            }
        }

        for (int i = 0; i < keptEntries.size(); i++) {
            remove(keptEntries.valueAt(i));
        }

        // A new formatter is built after each replacement, and every later row reads its account
        // settings through that formatter.
        formatter = new InputFormatter();
        this.notifyDataSetChanged();
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * DISPLAY_NONE hides every action button, DISPLAY_ALL shows start or stop on unlocked entries,
     * DISPLAY_STOP_ONLY shows stop only on running timers.
     */
    public static enum DisplayMode {

        DISPLAY_NONE,
        DISPLAY_ALL,
        DISPLAY_STOP_ONLY;

    }

    /**
     * Views shared by both row layouts, looked up once when a row is inflated so recycling skips
     * findViewById.
     */
    static class BaseViewHolder {
        View lockedIcon;
        TextView projectName;
        TextView clientName;
        TextView notes;
        ImageView syncIcon;
        TextView syncError;

        public void bindViews(View view) {
            clientName = (TextView) view.findViewById(R.id.clientName);
            projectName = (TextView) view.findViewById(R.id.projectName);
            notes = (TextView) view.findViewById(R.id.notes);
            lockedIcon = view.findViewById(R.id.locked);
            syncIcon = (ImageView) view.findViewById(R.id.sync_indicator);
            syncError = (TextView) view.findViewById(R.id.syncError);
        }
    }

    /**
     * Extra views of the time entry row; actionButton is cast to Button, so the layout's
     * action_btn view must be one.
     */
    static class DayEntryViewHolder extends BaseViewHolder {
        TextView taskName;
        TextView hours;
        TextView timestampStart;
        TextView timestampEnd;
        View timestamps;
        Button actionButton;

        @Override
        public void bindViews(View view) {
            super.bindViews(view);
            taskName = (TextView) view.findViewById(R.id.taskName);
            hours = (TextView) view.findViewById(R.id.hours);
            timestampStart = (TextView) view.findViewById(R.id.timestamp_start);
            timestampEnd = (TextView) view.findViewById(R.id.timestamp_end);
            timestamps = view.findViewById(R.id.timestamps);
            actionButton = (Button) view.findViewById(R.id.action_btn);
        }
    }

    /**
     * Extra views of the expense row layout; the receipt and billable markers are toggled only by
     * visibility.
     */
    static class ExpenseViewHolder extends BaseViewHolder {
        TextView spentAtDate;
        TextView category;
        TextView totalCost;
        View receiptIcon;
        View billableIcon;

        @Override
        public void bindViews(View view) {
            super.bindViews(view);
            spentAtDate = (TextView) view.findViewById(R.id.spentAtDate);
            category = (TextView) view.findViewById(R.id.category);
            totalCost = (TextView) view.findViewById(R.id.totalCost);
            receiptIcon = view.findViewById(R.id.receipt_icon);
            billableIcon = view.findViewById(R.id.billable);
        }
    }

}
