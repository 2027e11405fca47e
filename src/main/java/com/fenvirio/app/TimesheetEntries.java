/*
 * Provides static entry points that start, toggle, save and delete timesheet entries, with the
 * database and sync work done in AsyncTasks. Every save funnels through syncEntry into
 * SaveEntryTask. That task reconciles the given entry with its stored copy and then, in one
 * transaction, makes sure the project and task exist, stops other active timers for the same date,
 * and saves the entry. It also queues a SyncTimesheetEntry service command and broadcasts the
 * day's update. Deletes mark the entry, save it and queue the same sync command through
 * DeleteSyncTask. When a stored entry is missing or a SQLException occurs, the task shows a
 * sync-error toast on the main thread.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvirio.R;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.models.Task;
import com.j256.ormlite.dao.Dao;

import api.request.DayEntrySync;
import app.format.DateFormats;
import app.helper.AccountSession;
import com.shared.util.EntryChangeNotifier;
import app.helper.InputFormatter;
import app.helper.ViewUtils;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

public class TimesheetEntries {

    /**
     * The caller's listener runs only on "yes"; "no" just closes the dialog.
     */
    public static void showStartNotTodayDialog(Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = ViewUtils.createDialogBuilder(context);
        builder.setMessage(R.string.start_not_today_msg);
        builder.setPositiveButton(R.string.yes, listener);
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Starts a fresh entry rather than resuming the given one. It copies notes, client, project,
     * date, task and user, then gives the copy a new local UUID, a toggled timer, zero hours and a
     * start time of now.
     */
    private static void startNewTimer(Context context, DayEntry dayEntry) {
        InputFormatter inputFormatter = new InputFormatter();
        DayEntry entry = new DayEntry();
        entry.setNotes(dayEntry.getNotes());
        entry.setClient(dayEntry.getClient());
        entry.setProject(dayEntry.getProject());
        entry.setSpentAt(dayEntry.getSpentAt());
        entry.setTask(dayEntry.getTask());
        entry.setUserId(dayEntry.getUserId());

        entry.setLocalUUID(UUID.randomUUID().toString());
        entry.setLocalUpdate();

        entry.setCreatedAt(new Date());
        entry.toggleTimer();
        entry.setHours(0f);

        // The current instant is formatted as a time string in GMT, using the 12- or 24-hour clock
        // setting, before convertToUtc turns it into the stored start time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date());

        entry.setStartedAt(inputFormatter.convertToUtc(DateFormats.formatTime(calendar.getTime(),
                inputFormatter.isClock24h())));
        entry.setEndedAt(null);
        // Marked as a new entry, so SaveEntryTask skips applying times from EditTimesheetActivity.
        syncEntry(context, entry, true);
    }

    /**
     * For an entry already flagged deleted, this saves it again with the extra `true` argument and
     * only broadcasts the day. Otherwise it flags the entry, saves it, and queues a sync in the
     * background.
     */
    public static void deleteEntry(Context context, DayEntry entry) {
        if (entry.isDeleted()) {
            HarvestApplication.getDatabaseHelper().saveEntity(entry, true);
            DayEntrySync.broadcastDailyUpdated(context, entry.getSpentAt());
        } else {
            entry.setDeleted(true);
            entry.setLocalUpdate();
            entry.setUpdatedAt(new Date());
            HarvestApplication.getDatabaseHelper().saveEntity(entry);
            // Saved on the calling thread first; the broadcast and sync command then run in
            // DeleteSyncTask.
            new DeleteSyncTask(context, entry).execute();
        }
    }

    /**
     * With timestamp timers, starting a stopped entry creates a new entry rather than resuming.
     * Every other case toggles the given entry in place.
     */
    public static void startOrToggleTimer(Context context, DayEntry entry, boolean timestampTimers) {
        if (timestampTimers && !entry.isTimerActive()) {
            startNewTimer(context, entry);
        } else {
            entry.toggleTimer();
            saveEntry(context, entry);
        }
    }

    /**
     * Builds a stub entry for today from the ids and starts a new timer from it. Nothing happens
     * when no current account exists.
     */
    public static void createTimerEntry(Context context, Integer projectId, Integer taskId,  String client) {
        DayEntry dayEntry = new DayEntry();
        dayEntry.setClient(client);
        dayEntry.setProject(new Project(projectId));
        Task task = new Task();
        task.setId(taskId);
        dayEntry.setTask(task);
        dayEntry.setSpentAt(DateFormats.today());

        Account account = HarvestApplication.getCurrentAccount();
        if (account != null) {
            dayEntry.setUserId(account.getId());
            // Runs only after the user id is set, and just before startNewTimer copies the stub's
            // project and task into the new entry.
            dayEntry.populateChildStubObjects();
            startNewTimer(context, dayEntry);
        }
    }

    /**
     * Unlike startOrToggleTimer, this always toggles in place, whatever the timer mode.
     */
    public static void toggleTimer(Context context, DayEntry blankEntry) {
        blankEntry.toggleTimer();
        saveEntry(context, blankEntry);
    }

    public static void saveEntry(Context context, DayEntry dayEntry) {
        syncEntry(context, dayEntry, false);
    }

    /**
     * Queues the background save and then notifies listeners at once. The notification therefore
     * goes out before the save has run.
     */
    private static void syncEntry(Context context, DayEntry dayEntry, boolean isNewEntry) {
        new SaveEntryTask(context, dayEntry, isNewEntry).execute();
        EntryChangeNotifier.notifyChanged(context);
    }

    private static class DeleteSyncTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private DayEntry entry;

        @Override
        protected Void doInBackground(Void... arg0) {
            DayEntrySync.broadcastDailyUpdated(context, entry.getSpentAt());
            ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, entry.getLocalId());
            HarvestApplication.getDatabaseHelper().runCommand(command, context);
            return null;
        }

        private DeleteSyncTask(Context context, DayEntry entry) {
            this.context = context;
            this.entry = entry;
        }
    }

    /**
     * Saves one entry off the main thread. Failures are reported only by a toast through
     * publishProgress.
     */
    private static class SaveEntryTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private DayEntry entry;
        private boolean isNewEntry;

        public SaveEntryTask(Context context, DayEntry entry, boolean isNewEntry) {
            super();
            this.context = context;
            this.entry = entry;
            this.isNewEntry = isNewEntry;
        }

        /**
         * Queues a SyncTimesheetEntry service command keyed by the entry's local id; the command
         * carries no other entry data.
         */
        private void syncEntry(DayEntry dayEntry) throws SQLException {
            ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, dayEntry.getLocalId());
            HarvestApplication.getDatabaseHelper().runCommand(command, context);
        }

        /**
         * Only an active timer triggers the scan of every entry stored for the same date. Each
         * active one is stopped, marked as a local update, saved and queued for sync.
         */
        private void stopOtherTimers(DayEntry dayEntry) throws SQLException {
            HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();
            //if this is running timer, make sure all other timers are stopped.
            if (dayEntry.isTimerActive()) {
                // An entry with the same local id as the one being saved is passed over only when
                // this task's entry is not device-only.
                for (DayEntry otherEntry : dbHelper.getDayEntriesForDate(dayEntry.getSpentAt())) {
                    //find any entry that isn't this one and stop the timer on that entry.
                    if (!isOnlyOnDevice() && dayEntry.getLocalId().equals(otherEntry.getLocalId())) {
                        continue;
                    }
                    if (otherEntry.isTimerActive()) {
                        HarvestLog.logi("Found active timer.  Shutting down");
                        otherEntry.stopTimer();
                        otherEntry.setLocalUpdate();
                        otherEntry.setUpdatedAt(new Date());
                        dbHelper.saveEntity(otherEntry);
                        syncEntry(otherEntry);
                    }
                }
            }
        }

        /**
         * Reads the task's original entry, not the stored copy that doInBackground may be saving
         * in its place.
         */
        private boolean isOnlyOnDevice() {
            return entry.onlyOnDevice();
        }

        private void broadcastNewTimer() {
            Intent intent = new Intent("ACTION_NEW_RUNNING_TIMER");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        /**
         * Everything runs inside one database transaction, so an exception thrown inside the
         * callable fails the whole save and reaches the caller as SQLException.
         */
        private void saveInTransaction(final DayEntry dayEntry) throws SQLException {
            HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();
            dbHelper.createTransactionManager().callInTransaction(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Read at the start of the transaction, before the entry is saved and synced,
                    // and used afterwards to decide the new-timer broadcast.
                    boolean onlyOnDevice = isOnlyOnDevice();
                    ensureProjectAndTask(dbHelper);
                    stopOtherTimers(dayEntry);
                    dayEntry.setSyncErrorString(null);
                    dbHelper.saveEntity(dayEntry);
                    // The day is taken from the task's original entry, which doInBackground keeps
                    // in line with the saved copy by copying spentAt when timer states match.
                    DayEntrySync.broadcastDailyUpdated(context, entry.getSpentAt());
                    syncEntry(dayEntry);

                    if (onlyOnDevice && dayEntry.isTimerActive()) {
                        broadcastNewTimer();
                    }

                    return null;
                }
            });
        }

        /**
         * A project marked as a local update is created only if its id is not stored yet. A task
         * with no id is created through the task DAO.
         */
        private void ensureProjectAndTask(HarvestDatabaseHelper dbHelper) throws SQLException {
            if (entry.getProject().isLocalUpdate()) {
                Dao<Project, Integer> projectDao = dbHelper.getProjectDao();
                if (!projectDao.idExists(entry.getProject().getId())) {
                    projectDao.create(entry.getProject());
                }
            }
            if (entry.getTask().getId() == null) {
                dbHelper.getTaskDao().create(entry.getTask());
            }
        }

        @Override
        protected Void doInBackground(Void... v) {
            DayEntry dayEntry = entry;
            try {
                if (isOnlyOnDevice()) {
                    dayEntry.setLocalUpdate();
                    dayEntry.setUpdatedAt(new Date());
                    dayEntry.setUserId(AccountSession.getAccountId(context));
                } else {
                    DayEntry queryFromDao = HarvestApplication.getDatabaseHelper().getDayEntryDao().queryForId(dayEntry.getLocalId());
                    // If the entry no longer exists locally, the task shows the sync-error toast
                    // and stops without saving.
                    if (queryFromDao == null) {
                        publishProgress();
                        return null;
                    }
                    queryFromDao.setLocalUpdate();
                    queryFromDao.setUpdatedAt(new Date());

                    // When only the timer state differs, the stored copy just toggles its timer
                    // and keeps its other fields. For example, a stored stopped timer and a passed
                    // running one lead to a toggle alone. When the states match, the date, hours,
                    // project, task, notes and last timer update are copied across instead.
                    if (dayEntry.isTimerActive() != queryFromDao.isTimerActive()) {
                        queryFromDao.toggleTimer();
                    } else {
                        queryFromDao.setSpentAt(dayEntry.getSpentAt());
                        queryFromDao.setHours(dayEntry.getHours());
                        queryFromDao.setProject(dayEntry.getProject());
                        queryFromDao.setTask(dayEntry.getTask());
                        queryFromDao.setNotes(dayEntry.getNotes());
                        queryFromDao.setLastTimerUpdateInternal(dayEntry.getLastTimerUpdateInternal());
                    }
                    dayEntry = queryFromDao;
                }
                // Times from the editing screen are applied only to existing entries, and only
                // when the task was started from EditTimesheetActivity.
                if (context instanceof EditTimesheetActivity && !isNewEntry) {
                    ((EditTimesheetActivity) context).applyTimesToEntry(dayEntry);
                }
                saveInTransaction(dayEntry);
            } catch (SQLException e) {
                HarvestLog.loge(e);
                publishProgress();
            }
            return null;
        }

        /**
         * Called from publishProgress in doInBackground, so the toast is shown on the main thread.
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            Toast.makeText(context, R.string.sync_error_msg, Toast.LENGTH_LONG).show();
        }
    }
}
