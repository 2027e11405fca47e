/*
 * Queues sync and fetch commands in a static, sorted list and runs them one at a time on a single
 * CommandThread, which each onStartCommand starts if none is live. Commands arrive through intents
 * built by startWithCommand or startNetworkRecheck, and the recheck path rebuilds sync commands
 * from the local day entry and expense rows. The thread takes the head of the queue and runs it
 * through callCommand against the current account. On failure the command is either re-queued
 * after a wait, dropped after a toast, or marked failed on its entity after repeated errors. Queue
 * methods lock on the service instance, and the thread stops the service when its loop ends and no
 * newer thread has been registered.
 */
package com.fenvirio.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.fenvirio.R;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.models.ServiceCommand.Data;
import com.fenvirio.models.ServiceCommand.Type;
import com.j256.ormlite.dao.Dao;

import app.error.BaseApiException;
import app.error.ErrorCodeException;
import app.error.ServerException;
import app.helper.AppPreferences;
import app.helper.WorkScheduler;
import app.helper.AccountSession;
import app.helper.WeekDates;
import app.model.FlagHolder;
import app.model.TextHolder;
import api.request.DayEntrySync;
import api.request.DayEntrySync2;
import api.request.ExpenseSync;
import api.request.NetworkHelper;
import api.request.WeeklyUpdateCheck;
import app.sync.AccountFetcher;
import app.sync.tasks.ExpenseCategorySyncTask;
import com.squareup.otto.Produce;
import org.apache.commons.lang3.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HarvestCommandService accepts ServiceCommands and queues them for
 * execution, one at a time, on a background thread. A command that is
 * the same as one already queued is merged into it, keeping the later
 * timestamp, instead of being queued a second time.
 */
public class HarvestCommandService extends Service {

    /**
     * Set while a CommandThread's run is active and cleared in its finally block;
     * produceStatusEvent reports it on the Otto bus.
     */
    public static final AtomicBoolean running  = new AtomicBoolean();

    /**
     * Static, so queued commands outlive a stopped service instance and are picked up by the next
     * one; all access goes through methods synchronized on the service instance.
     */
    private static List<ServiceCommand> commandQueue = new ArrayList<>();

    private final IBinder binder = new CommandBinder();

    private CommandThread commandThread;
    private Handler handler;

    /**
     * Adds the command to the queue unless the same command is already queued.
     */
    private synchronized void addCommand(ServiceCommand command, String label) {
        logCommand(command, "addCommand (" + label + ") " + command.toString());
        // addOrMergeCommand returns false both for a null command and for a merge into an already
        // queued command, so both cases reach the queue dump below.
        if (!addOrMergeCommand(command, commandQueue)) {
            HarvestLog.loge("Unable to add ServiceCommand to queue: " + command.toString());
            HarvestLog.loge("Commands in queue:");
            for(ServiceCommand cmd : commandQueue) {
                HarvestLog.loge("* " + cmd.toString());
            }
        }
    }

    /**
     * Keeps at most one queued command per same() match. A match takes the later of the two
     * lastUpdate values and has its error count reset to 0; for example, queued 100 and incoming
     * 250 leave one entry at 250. Returns true only when the list grew.
     */
    private synchronized boolean addOrMergeCommand(ServiceCommand command, List<ServiceCommand> list) {
        if (command == null) {
            return false;
        }

        for (ServiceCommand listCommand : list) {
            if (listCommand.same(command)) {
                listCommand.setLastUpdate(Math.max(command.getLastUpdate(), listCommand.getLastUpdate()));
                listCommand.setErrorCount(0);
                return false;
            }
        }

        list.add(command);
        // Re-sorts by ServiceCommand's natural order after every insert, so takeNextCommand always
        // pulls the first command in that order.
        Collections.sort(list);
        return true;
    }

    /**
     * Reads both tables and queues every command inside one database transaction; rows whose
     * commands match a queued one by same() are merged rather than duplicated.
     */
    private synchronized void addUnsyncedCommandsFromDb() {
        final HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
        HarvestLog.logv("addUnsyncedCommandsFromDb " + System.currentTimeMillis());
        try {
            helper.createTransactionManager().callInTransaction(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    List<DayEntry> dayEntries = helper.getLocalDayEntries(true);
                    HarvestLog.logi("Found " + dayEntries.size() + " in day entry table");
                    List<Expense> expenses = helper.getLocalExpenses(true);
                    HarvestLog.logi("Found " + expenses.size() + " in expenses table");
                    for (DayEntry entry : dayEntries) {
                        // The local id becomes the command target, and callCommand later looks the
                        // row up by that id through the DAO.
                        ServiceCommand command = ServiceCommand.create(Type.SyncTimesheetEntry, entry.getLocalId());
                        addCommand(command, "addUnsyncedCommandsFromDb");
                    }

                    for (Expense expense : expenses) {
                        ServiceCommand command = ServiceCommand.create(Type.SyncExpenseEntry, expense.getLocalId());
                        addCommand(command, "addUnsyncedCommandsFromDb");
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            // A SQLException from the transaction is rethrown unchecked and propagates out of
            // onStartCommand.
            throw new RuntimeException(e);
        }
        HarvestLog.logv("addUnsyncedCommandsFromDb done " + System.currentTimeMillis());
    }

    /**
     * Runs the command against the API.
     */
    private void callCommand(ServiceCommand command) throws Exception {
        logCommand(command, "callCommand");

        boolean syncingTimesheet = (command.getType() == Type.SyncTimesheetEntry);
        boolean syncingExpense = (command.getType() == Type.SyncExpenseEntry);
        boolean fetchEntries = (command.getType() == Type.FetchDayEntries);
        boolean fetchExpenses = (command.getType() == Type.FetchExpenses);

        ensureSyncReady();

        final Account account = getCurrentAccount();
        HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();

        // With no active account the method returns normally, so processCommand treats the command
        // as done and removes it from the queue.
        if (null == account) {
            logCommand(command, "callCommand (aborted - account is null)");
            return;
        }

        // Command data is optional JSON; when it is absent, forceUpdate and requestWeeks are
        // treated as false below.
        Data data = (command.getCommandData() == null) ? null : Data.fromJson(command.getCommandData());

        if (fetchEntries){
            // For FetchDayEntries the target id carries the date key handed to WeeklyUpdateCheck.
            int dateKey = command.getCommandTargetId();
            boolean forceFetch = data != null && data.forceUpdate;
            boolean requestWeeks = data != null && data.requestWeeks;
            new WeeklyUpdateCheck(account, this, true, dateKey, forceFetch, requestWeeks).fetch();
        } else if (syncingTimesheet) {
            // A target row that no longer exists is skipped, and the command still counts as a
            // success.
            DayEntry entry = helper.getDayEntryDao().queryForId(command.getCommandTargetId());
            if (entry != null) {
                entry.populateChildStubObjects();
                DayEntrySync2.submitEntry(account, this, entry);
                DayEntrySync.broadcastDailyUpdated(this, entry.getSpentAt());
            }
        } else if (syncingExpense) {
            Expense expense = helper.getExpenseDao().queryForId(command.getCommandTargetId());
            if (expense != null) {
                expense.populateChildStubObjects();
                Expense.sync(account, this, expense);
                ExpenseSync.broadcastExpensesUpdated(this);
            }
        } else if (fetchExpenses) {
            fetchExpenses(command, data == null ? false : data.forceUpdate);
        }

        // A command type that matches no branch completes without doing any work.
        logCommand(command, "callCommand (done)");
    }

    /**
     * Only one command thread exists at a time; a start while it is alive relies on the running
     * loop to pick up the newly queued command.
     */
    private synchronized void startCommandThread() {
        if (commandThread == null) {
            commandThread = new CommandThread();
            commandThread.start();
        }
    }

    /**
     * Only the thread that owns the slot may clear it, so an outgoing thread cannot erase a newer
     * thread started after its queue ran empty.
     */
    private synchronized void clearCommandThread() {
        if (commandThread == Thread.currentThread()) {
            commandThread = null;
        }
    }

    private void ensureSyncReady() {
        // ensure auth is still alive
        if (AccountSession.isSignedIn(null)){ AccountSession.ensureSignedIn(this); }
    }

    /**
     * Returns null when no active user id is stored; otherwise returns the DAO result, which is
     * also null if that id has no row.
     */
    private Account getCurrentAccount() throws SQLException {
        Integer accountId = AppPreferences.getActiveUserId(this);
        if (accountId != null) {
            HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
            Account account = helper.getAccountDao().queryForId(accountId);
            return account;
        }

        return null;
    }

    private void fetchExpenses(ServiceCommand command, boolean forceFetch) throws Exception {
        Account account = getCurrentAccount();
        if (account != null && account.getModuleExpenses()) {
            Long lastFetch = AppPreferences.getExpenseCategoriesLastUpdate(this);
            // Category sync is queued at most every three minutes unless forced: 60 * 3 * 1000 =
            // 180000 ms, so a last fetch 200000 ms ago queues it and one 100000 ms ago does not. A
            // missing timestamp always queues it.
            if (forceFetch || lastFetch == null || (System.currentTimeMillis() - lastFetch > 60 * 3 * 1000)) {
                ExpenseCategorySyncTask expenseTask = new ExpenseCategorySyncTask();
                RequestQueueHolder.getRequestQueue().addJobInBackground(expenseTask);
            }
            // The expense fetch and weekly check run whether or not the category task was queued;
            // if the account has expenses turned off, nothing here runs.
            new ExpenseSync(account, this, command.getCommandTargetId()).fetch();
            new WeeklyUpdateCheck(account, this, false, command.getCommandTargetId()).fetch();
            HarvestLog.logi("Expenses For Day Complete");
        }
    }

    private void logCommand(ServiceCommand command, String label) {
        try {
            HarvestLog.logv("HarvestCommandService:" + label + " => " + command.toString());
        } catch (Exception e) {
            HarvestLog.loge(e);
        }
    }

    /**
     * Returns true when the command was dropped, which handleGeneralError turns into no wait;
     * false leaves it queued for a retry. The count checked is the one on the object passed in.
     */
    private boolean handleCommandError(Exception e, ServiceCommand command) {
        /*
         * a command that has already failed twice is removed and its entity
         * is marked with the sync error; otherwise its error count goes up
         */
        boolean voidCommand = true;
        HarvestLog.loge(e);
        if (command.getErrorCount() >= 2) {
            removeCommand(command);
            try {
                markCommandFailed(command, e.getMessage());
            } catch (Exception ex) {
                HarvestLog.loge(ex);
            }
        } else {
            command.setErrorCount(command.getErrorCount() + 1);
            voidCommand = false;
        }
        return voidCommand;
    }

    private static void recordTimestamp() {
        System.currentTimeMillis();
    }

    /**
     * Removes the first command from the queue and returns a copy of it.
     */
    private synchronized ServiceCommand takeNextCommand() {
        if (commandQueue.size() > 0) {
            // The thread runs and mutates this copy; because the head is already gone, a same()
            // command added during the run is queued as a new entry.
            return commandQueue.remove(0).copy();
        }
        // Clearing the slot under the same lock as the empty check means a command added
        // afterwards makes startCommandThread create a new thread instead of waiting on a
        // finishing one.
        clearCommandThread();
        return null;
    }

	/**
	 * Fetches the account, stores it as the active user and
	 * then signals the accountUpdated event
	 */
	public static Account fetchAndStoreAccount(Long accountId, final Context context) throws BaseApiException {
		AccountFetcher fetcher = new AccountFetcher(context, accountId);
		final Account newAccount = fetcher.fetchAccount();

		final HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
		// A null fetch result skips all storage and is returned as is.
		if (newAccount != null) {
			try {
				helper.createTransactionManager().callInTransaction(new Callable<Object>() {
					boolean weekStartChanged;

					@Override
					public Object call() throws Exception {
                        Dao accountDao = helper.getAccountDao();
                        Account oldAccount = (Account) accountDao.queryForId(newAccount.getId());
                        if (oldAccount != null) {
                            // The stored account is the comparison base; a first save counts as a
                            // week start change, so approvals are cleared and the week range is
                            // initialised.
                            weekStartChanged = !oldAccount.getWeekStartDay().equals(newAccount.getWeekStartDay());
                            // The fetched account keeps the locally stored timesheet and company
                            // versions and accountId, so createOrUpdate does not replace them with
                            // the fetched values.
                            newAccount.setTimesheetVersion(oldAccount.getTimesheetVersion());
                            newAccount.setCompanyVersion(oldAccount.getCompanyVersion());
                            newAccount.setAccountId(oldAccount.getAccountId());
                        } else { // account is saved for the first time
                            weekStartChanged = true;
                        }
						accountDao.createOrUpdate(newAccount);
						AppPreferences.setActiveUserId(newAccount.getId(), context);
						HarvestApplication.setCurrentAccount(newAccount);
						AccountFetcher.sendAccountUpdated(context);
						AppPreferences.setAccountLastUpdate(context, System.currentTimeMillis());
						WorkScheduler.syncPush(context, newAccount);

						if (weekStartChanged) {
							HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
							helper.clearTable(helper.getApprovalDao());
							WeekDates.initRange();
							// Posted through the main looper so the bus event is delivered on the
							// main thread, whatever thread runs this transaction.
							new Handler(android.os.Looper.getMainLooper()).post(() -> BusHolder.bus().post(new TextHolder(newAccount.getWeekStartDay())));
						}
						return null;
					}
				});
			} catch (SQLException e) {
				// ORMLite rolls the transaction back on the exception, which is only logged; the
				// fetched account is still returned.
				HarvestLog.loge(e);
			}
		}
		return newAccount;
	}

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Removes at most one same() match, and only if it is not newer than the finished command. A
     * queued match with a later lastUpdate stays so that change syncs again: after running a
     * command at 100, a match at 150 is kept and a match at 100 is removed.
     */
    private synchronized void removeCommand(ServiceCommand command) {
        HarvestLog.logv("removeCommand " + System.currentTimeMillis());
        for (int i = 0; i < commandQueue.size(); i++) {
            ServiceCommand listCommand = commandQueue.get(i);
            if (!listCommand.same(command)) {
                continue;
            }

            // only delete the listCommand if it is on or before the current command timestamp
            if (listCommand.getLastUpdate() <= command.getLastUpdate()) {
                HarvestLog.logi("Removing listCommand.lastUpdate: " + listCommand.getLastUpdate() + "/command.lastUpdate: " + command.getLastUpdate());
                commandQueue.remove(i);
            } else {
                HarvestLog.logi("Removing listCommand (NOT REALLY!!!) lastUpdate: " + listCommand.getLastUpdate() + "/command.lastUpdate: " + command.getLastUpdate());
            }

            break;
        }
        HarvestLog.logv("removeCommand done " + System.currentTimeMillis());
    }

    @Override
    public void onCreate() {
        HarvestLog.logv("HarvestCommandService: onCreate");
        super.onCreate();
        // Created in onCreate on the main thread, so showSyncError can post toasts to it from the
        // command thread.
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        HarvestLog.logv("HarvestCommandService: onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HarvestLog.logv("HarvestCommandService: onStartCommand (" + startId + ") started");
        // START_STICKY lets the system restart the service with a null intent, which these null
        // checks absorb.
        ServiceCommand command = (intent == null) ? null : (ServiceCommand) intent.getSerializableExtra("SERVICE_COMMAND");
        if (command != null) {
            HarvestLog.logv("new command");
            addCommand(command, "onStartCommand");
        }

        String networkRecheck = (intent == null) ? null : intent.getStringExtra(NETWORK_RECHECK_KEY);
        if (networkRecheck != null) {
            HarvestLog.logv("network recheck");
            addUnsyncedCommandsFromDb();
        }

        // Started after queuing, so the new commands are visible to the thread's first
        // takeNextCommand.
        startCommandThread();
        recordTimestamp();
        HarvestLog.logv("HarvestCommandService: onStartCommand (" + startId + ") done");
        return START_STICKY;
    }

    // region message bus junk
    @Produce
    public FlagHolder produceStatusEvent() {
        // Otto calls this producer to hand new subscribers the current running state; the command
        // thread also posts it directly at start and end.
        return new FlagHolder(running.get());
    }

   private class CommandThread extends Thread {

       private ServiceCommand currentCommand;
       
       /**
        * Re-queues the command and returns the wait in milliseconds: the exception code times
        * 1000, so code 30 gives 30000 ms, or 60000 ms when there is no code.
        */
       private long handleServerLoadError(ServiceCommand command, ErrorCodeException e) {
           addCommand(command, "ServerLoadException");
           HarvestLog.loge("Response 503, throttle requests", e);
           if (e.getCode() != null) {
               return e.getCode() * 1000;
           } else {
               return 60000;
           }
       }
       
       private void showSyncError(final ServerException e) {
           // Posted to the main-thread handler so the Toast is shown from the main thread; a blank
           // message falls back to sync_error_msg, and the
           // MoreRecentServerUpdateOverridesClientUpdateError code shows nothing.
           handler.post(new Runnable() {
               @Override
               public void run() {
                   HarvestLog.logw("<< Sync Exception : " + e.getErrorCode() + " | " + e.getMessage());
                   if (!"MoreRecentServerUpdateOverridesClientUpdateError".equals(e.getErrorCode())) {
                       String errMsg = TextUtils.isEmpty(e.getMessage()) ? getString(R.string.sync_error_msg) : e.getMessage(); 
                       Toast.makeText(HarvestCommandService.this, errMsg, Toast.LENGTH_LONG).show();
                   }
               }
           });
       }

       /**
        * Returns how long the loop sleeps before the next command. A ServerException is shown but
        * the command is not re-queued, so it leaves the queue.
        */
       private long processCommand(ServiceCommand command) {
           try {
               callCommand(command);
               removeCommand(command);
           } catch (ErrorCodeException e) {
               return handleServerLoadError(command, e);
           } catch (ServerException e) {
               showSyncError(e);
           } catch (Exception e) {
               return handleGeneralError(command, e);
           }

           return 0;
       }
       
       private void processQueue() {
           // The loop ends when takeNextCommand finds the queue empty, which also clears the
           // thread slot.
           while ((currentCommand = takeNextCommand()) != null) {
               HarvestLog.logv("CommandThread: loop start " + System.currentTimeMillis());
               HarvestLog.logv("CommandThread: Processing " + currentCommand.toString());

               if (!NetworkHelper.isNetworkAvailable(HarvestCommandService.this)) {
                   /*
                    * check for general connectivity
                    */
                   HarvestLog.logi("No network connection. Put off updates.");
                   // Without a network the current command goes back into the static queue and the
                   // loop ends; it waits there until a later start runs a new thread.
                   addCommand(currentCommand, "connectedToInternet == false");
                   break;
               }

               long idleTime = processCommand(currentCommand);

               if (idleTime > 0) {
                   /*
                    * wait before processing the next command
                    */
                   try {
                       // The sleep delays every remaining command, not just the failed one; an
                       // interrupt is only logged, and the loop moves on to the next command.
                       Thread.sleep(idleTime);
                   } catch (InterruptedException e) {
                       HarvestLog.loge(e);
                   }
               }
           }
           
           HarvestLog.logv("CommandThread: loop end " + System.currentTimeMillis());
       }
       
        /**
         * Re-queues the command before counting the error, so handleCommandError can remove that
         * queued entry once the limit is reached; waits 2000 ms before a retry and 0 after a drop.
         */
        private long handleGeneralError(ServiceCommand command, Exception e) {
            addCommand(command, "GeneralException");
            boolean voidCommand = handleCommandError(e, command);
            HarvestLog.loge(e);
            return voidCommand ? 0 : 2000;
        }

        @Override
        public void run() {
            HarvestLog.logi("CommandThread: loop started");
            // Set before processing and reset in finally, so listeners see running false even if
            // the loop throws.
            running.set(true);
            BusHolder.bus().post(produceStatusEvent());

            try {
                processQueue();
                HarvestLog.logi("CommandThread: loop done");
                // Holding the service lock keeps startCommandThread from registering a thread
                // between the clear and the null check.
                synchronized (HarvestCommandService.this) {
                    clearCommandThread();
                    // A start after the queue ran empty has its own thread and keeps the service.
                    if (commandThread == null) {
                        stopSelf();
                    }
                }
            } finally {
                running.set(false);
                BusHolder.bus().post(produceStatusEvent());
            }
        }
    }
   // endregion

    public class CommandBinder extends Binder {
    }

    /**
     * The command travels as a Serializable extra, and any non-null value under
     * NETWORK_RECHECK_KEY requests a recheck. If startService throws IllegalStateException, which
     * Android does when the app may not start services, the error is reported to Bugsnag at INFO
     * and nothing is queued.
     */
    public static void startWithCommand(Context context, ServiceCommand command, boolean checkUnsyncedEntries) {
        Intent i = new Intent(context, HarvestCommandService.class);
        if (command != null) {
            i.putExtra("SERVICE_COMMAND", command);
        }
        if (checkUnsyncedEntries) {
            i.putExtra(NETWORK_RECHECK_KEY, NETWORK_RECHECK_KEY);
        }
        try {
            context.startService(i);
        } catch (IllegalStateException e) {
            Bugsnag.notify(e, Severity.INFO);
        }
    }

    /**
     * Sends the same recheck intent as startWithCommand without a command, but an exception from
     * startService propagates to the caller.
     */
    public static void startNetworkRecheck(Context context) {
        Intent i = new Intent(context, HarvestCommandService.class);
        i.putExtra(NETWORK_RECHECK_KEY, NETWORK_RECHECK_KEY);
        context.startService(i);
    }

    private static final String NETWORK_RECHECK_KEY = "NETWORK_RECHECK";

    private void markCommandFailed(ServiceCommand command, String errorMsg) throws Exception{
        HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
        String err = StringUtils.trimToNull(errorMsg);
        // A null result from StringUtils.trimToNull falls back to the generic sync error text.
        err = (err == null) ? getString(R.string.sync_error_msg) : err;

        HarvestLog.logv("voidCommand " + System.currentTimeMillis());
        // Only the two sync command types have an entity to mark; fetch commands are left
        // untouched. The error text is saved on the row, and the matching broadcast refreshes
        // listeners.
        if (command.getType() == Type.SyncTimesheetEntry) {
            DayEntry entry = helper.getDayEntryDao().queryForId(command.getCommandTargetId());
            if (entry != null) {
                entry.setSyncErrorString(err);
                helper.saveEntity(entry);
                DayEntrySync.broadcastDailyUpdated(this, entry.getSpentAt());
            }
        } else if (command.getType() == Type.SyncExpenseEntry) {
            Expense expense = helper.getExpenseDao().queryForId(command.getCommandTargetId());
            if (expense != null) {
                expense.setSyncErrorString(err);
                helper.saveEntity(expense);
                ExpenseSync.broadcastExpensesUpdated(this);
            }
        }
        HarvestLog.logv("voidCommand done " + System.currentTimeMillis());
    }
}
