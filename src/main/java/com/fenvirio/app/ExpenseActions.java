/*
 * Saves and deletes expenses in the local database, tells the UI through broadcasts, and queues a
 * sync command for each changed expense. saveExpense does the whole save in a background task.
 * toggleDeleted writes on the calling thread, and only the broadcast and the sync queueing go to a
 * background task.
 */
package com.fenvirio.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.request.ExpenseSync;
import app.helper.AccountSession;
import app.helper.SyncUtils;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class ExpenseActions {

    /**
     * Broadcasts ACTION_EXPENSES_UPDATED and queues a SyncExpenseEntry command for the expense's
     * local id, off the main thread.
     */
    private static class SyncExpenseTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private Expense expense;

        private SyncExpenseTask(Context context, Expense expense) {
            this.context = context;
            this.expense = expense;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Intent notifyIntent = new Intent("ACTION_EXPENSES_UPDATED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
            ServiceCommand command = ServiceCommand.create(
                    ServiceCommand.Type.SyncExpenseEntry, expense.getLocalId()
            );
            HarvestApplication.getDatabaseHelper().runCommand(command, context);
            return null;
        }
    }

    private static class SaveExpenseTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private Expense expense;

        private SaveExpenseTask(Context context, Expense expense) {
            this.context = context;
            this.expense = expense;
        }

        private boolean isOnlyOnDevice() {
            return expense.onlyOnDevice();
        }

        /**
         * A project marked as locally updated is inserted when its id has no row yet. A failed
         * insert is only logged, and the save goes on.
         */
        private void ensureProjectStored(HarvestDatabaseHelper database) {
            if (expense.getProject().isLocalUpdate()) {
                Dao<Project, Integer> projectDao = database.getProjectDao();
                try {
                    if (!projectDao.idExists(expense.getProject().getId())) {
                        projectDao.create(expense.getProject());
                    }
                } catch (SQLException e) {
                    HarvestLog.loge(e);
                }
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            HarvestDatabaseHelper database = HarvestApplication.getDatabaseHelper();
            ensureProjectStored(database);

            // Before saving, the expense is marked as a local change, stamped and cleared of any
            // earlier sync error. An expense still only on the device gets the current account's
            // id.
            expense.setLocalUpdate();
            expense.setUpdatedAt(new Date());
            expense.setSyncErrorString(null);
            if (isOnlyOnDevice()) {
                expense.setUserId(AccountSession.getAccountId(context));
            }
            database.saveEntity(expense);
            ExpenseSync.broadcastExpensesUpdated(context);
            // The sync command is queued only after the save and the broadcast.
            ServiceCommand cmd = ServiceCommand.create(
                    ServiceCommand.Type.SyncExpenseEntry, expense.getLocalId()
            );
            database.runCommand(cmd, context);

            return null;
        }
    }

    public static void saveExpense(Context context, Expense updated) {
        new SaveExpenseTask(context, updated).execute();
        // requestSync runs on the calling thread right away, so it can run before the background
        // save finishes.
        SyncUtils.requestSync(context);
    }

	public static void toggleDeleted(final Context context, Expense expense) {
        // An already deleted expense is only saved with the extra flag and announced, with no sync
        // queued. Otherwise it is marked deleted, saved here and announced, and the background
        // task announces again and queues its sync.
        if (expense.isDeleted()) {
            HarvestApplication.getDatabaseHelper().saveEntity(expense, true);
            Intent notifyIntent = new Intent("ACTION_EXPENSES_UPDATED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(notifyIntent);
        } else {
            expense.setDeleted(true);
            expense.setLocalUpdate();
            expense.setUpdatedAt(new Date());
            HarvestApplication.getDatabaseHelper().saveEntity(expense);
            ExpenseSync.broadcastExpensesUpdated(context);
            new SyncExpenseTask(context, expense).execute();
        }
	}
}
