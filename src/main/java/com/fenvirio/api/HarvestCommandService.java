/*
 * A started and bound Android service that keeps a sorted in-memory queue of ServiceCommand
 * objects and works through it on a single background CommandThread. Commands arrive as intent
 * extras in onStartCommand, or are rebuilt from locally changed day entries and expenses when the
 * CHECK_ACCOUNT extra is present; every insertion goes through addCommandToList, which merges
 * duplicates. The worker takes the head with copyTop and dispatches it by type in callCommand. On
 * success it removes the command; on server-load, transient or other errors it re-queues the
 * command and waits. The queue methods synchronize on the service, and toasts and notifications go
 * through a Handler made in onCreate.
 */
package com.fenvirio.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;

import com.fenvirio.R;
import com.fenvirio.app.Pending;
import com.fenvirio.models.Account;
import com.fenvirio.data.Commandable;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import static com.fenvirio.ActivityUtils.loge;
import static com.fenvirio.ActivityUtils.logi;
import static com.fenvirio.ActivityUtils.logv;

public class HarvestCommandService extends OrmLiteBaseService<HarvestDatabaseHelper>
{
    /**
     * Non-null while an account refresh thread runs, so refreshAccountInfo never starts a second
     * one; the thread clears it in its finally block.
     */
    private Thread                 refreshThread;
    /**
     * The active worker, or null when none runs; checkAndStart and isCommandServiceRunning test it
     * and finishThread clears it.
     */
    private CommandThread          thread;
    /**
     * Pending commands kept sorted by ServiceCommand's natural order, with index 0 the next to
     * run. A command being processed has already been removed by copyTop, so it is not in this
     * list unless re-queued.
     */
    List<ServiceCommand> serviceCommands    = new ArrayList<ServiceCommand>();
    /**
     * Created in onCreate on the thread that runs it, so worker-thread code posts toasts and
     * notifications through it.
     */
    private Handler                handler;
    /**
     * Returned for every bind; LocalBinder hands clients in the same process this service
     * instance.
     */
    private final IBinder          mBinder  = new LocalBinder();
    /**
     * Intent extra key under which startMe stores the serialized ServiceCommand.
     */
    public static final            String SERVICE_COMMAND    = "SERVICE_COMMAND";
    /**
     * Intent extra key; any non-null value triggers an account refresh and a reload of pending
     * sync commands from the database.
     */
    public static final String CHECK_ACCOUNT = "CHECK_ACCOUNT";
    public static final String ACTION_PENDING_UPDATED = "ACTION_PENDING_UPDATED";
    public static final String SERVICE_PROCESSING = "SERVICE_PROCESSING";
    public static final String SERVICE_DONE = "SERVICE_DONE";

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Loads the database record behind each queued command, with the worker's current command
     * first, so callers see everything still pending. It runs in one transaction and holds the
     * service lock, so the queue cannot change while it is read; SQLException is rethrown
     * unchecked.
     */
    public synchronized List<Commandable> getServiceCommandTargets()
    {
        try
        {
            final HarvestDatabaseHelper helper = getHelper();

            List<Commandable> clist = (List<Commandable>) helper.createTransactionManager().callInTransaction(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    List<Commandable> commandables = new ArrayList<Commandable>();

                    ServiceCommand sc = null;
                    if (thread != null)
                    {
                        sc = thread.getCurrentProcessingCommand();

                        if (sc != null)
                        {
                            // loadFromDb may find no record, for example after deletion; such
                            // commands are skipped rather than adding null.
                            Commandable currentCommand = (Commandable) sc.loadFromDb(helper);
                            if (currentCommand != null)
                            {
                                commandables.add(currentCommand);
                            }
                        }
                    }

                    for (ServiceCommand serviceCommand : serviceCommands)
                    {
                        // The running command may also sit in the queue again, re-queued after an
                        // error or added anew by startMe; skipping matches keeps each target
                        // listed once.
                        if (sc == null || !serviceCommand.same(sc))
                        {
                            Commandable cmnd = (Commandable) serviceCommand.loadFromDb(helper);

                            if (cmnd != null)
                            {
                                commandables.add(cmnd);
                            }
                        } else
                        {
                            logv(getClass(), "Already processing command");
                        }
                    }

                    return commandables;
                }
            });

            return clist;
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs once per startService call. A null intent, as Android passes on a sticky restart, adds
     * nothing and only restarts the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logv(getClass(), "onStartCommand " + System.currentTimeMillis());

        ServiceCommand command = intent == null ? null : (ServiceCommand)intent.getSerializableExtra(SERVICE_COMMAND);

        if(command != null)
        {
            logv(getClass(), "new command");
            addCommand(command, "onStartCommand");
        }

        // Refreshes the account in the background and re-queues sync work for every locally
        // changed record, rebuilding work that was held only in the in-memory queue.
        String checkAccount = intent != null ? intent.getStringExtra(CHECK_ACCOUNT) : null;

        if(checkAccount != null)
        {
            logv(getClass(), "init stuff");
            refreshAccountInfo();
            loadCommandsFromDb();
        }

        // Runs even when nothing was added; with an empty queue the new thread finds nothing,
        // clears itself and stops the service.
        checkAndStart();

        logv(getClass(), "onStartCommand done " + System.currentTimeMillis());

        return START_STICKY;
    }

    /**
     * Starts at most one account refresh at a time; the thread clears refreshThread in finally, so
     * a failed refresh does not block later ones. Failures are only logged.
     */
    synchronized private void refreshAccountInfo()
    {
        if (refreshThread == null)
        {
            refreshThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // With no active account there is nothing to refresh, and the thread just
                        // clears refreshThread.
                        Account account = getActiveAccount();
                        if (account != null)
                        {
                            HarvestUtils.refreshAccountInfo(account.getSubdomain(), account.getEmail(), account.getPassword(), getHelper(), HarvestCommandService.this);
                        }
                    }
                    catch (Exception e)
                    {
                        loge(getClass(), e);
                    }
                    finally
                    {
                        refreshThread = null;
                    }
                }
            };

            refreshThread.start();
        }
    }


    /**
     * Looks up the account whose id is stored in shared properties; returns null when no id is
     * stored or no row matches. SQLException is wrapped unchecked.
     */
    public Account getActiveAccount()
    {
        final HarvestDatabaseHelper helper = getHelper();

        Integer activeAccount = SharedPropertiesHelper.getActiveUserId(this);

        try
        {
            return activeAccount == null ? null : helper.getAccountDao().queryForId(activeAccount);
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Notifies the pending client only when a new entry was inserted; merges into an existing
     * entry stay silent.
     */
    private synchronized void addCommand(ServiceCommand command, String source)
    {
        logCommand(command, "addCommand (" + source + ") " + command.toString());
        if (addCommandToList(command, serviceCommands))
        {
            notifyPendingClient();
        }
    }

    /**
     * Swallows any exception from toString so that logging never breaks the caller.
     */
    private void logCommand(ServiceCommand command, String methodName)
    {
        try
        {
            logi(getClass(), methodName + ": " + command.toString());
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Merges or inserts. If an equal command (by same) is queued, that entry keeps the larger
     * lastUpdate and its error count resets to 0, and the incoming object is dropped. Example:
     * queued 100, incoming 150, so the entry becomes 150 and false is returned. Otherwise the
     * command is appended and the list resorted. A null command returns false.
     */
    private synchronized boolean addCommandToList(ServiceCommand command, List<ServiceCommand> serviceCommands)
    {
        boolean added = false;

        if (command != null)
        {
            boolean gotIt = false;
            for (ServiceCommand serviceCommand : serviceCommands)
            {
                if (serviceCommand.same(command))
                {
                    gotIt = true;

                    // Keeping the newer stamp lets removeCommand tell that the record changed
                    // again while an older copy was being processed.
                    serviceCommand.setLastUpdate(Math.max(command.getLastUpdate(), serviceCommand.getLastUpdate()));
                    serviceCommand.setErrorCount(0);
                    break;
                }
            }

            if (!gotIt)
            {
                serviceCommands.add(command);
                Collections.sort(serviceCommands);
                added = true;
            }
        }

        return added;
    }

    /**
     * Removes the first matching entry only if it is no newer than the finished command. Example:
     * the worker finishes a copy stamped 100 while the queued entry was bumped to 150, so the
     * entry stays and runs again. The client is notified even when nothing was removed.
     */
    private synchronized void removeCommand(ServiceCommand command)
    {
        logv(getClass(), "removeCommand " + System.currentTimeMillis());

        for (int i = 0; i < serviceCommands.size(); i++)
        {
            ServiceCommand listCommand = serviceCommands.get(i);

            if (listCommand.same(command))
            {
                if (listCommand.getLastUpdate() <= command.getLastUpdate())
                {
                    logi(getClass(), "Removing listCommand.lastUpdate: " + listCommand.getLastUpdate() + "/command.lastUpdate: " + command.getLastUpdate());
                    serviceCommands.remove(i);
                }
                else
                {
                    logi(getClass(), "Removing listCommand (NOT REALLY!!!) lastUpdate: " + listCommand.getLastUpdate() + "/command.lastUpdate: " + command.getLastUpdate());
                }

                break;
            }
        }

        logv(getClass(), "removeCommand done " + System.currentTimeMillis());

        notifyPendingClient();
    }

    private void notifyPendingClient()
    {
        Pending.notifyMe(this);
    }

    /**
     * Queues a sync command for each locally changed day entry and expense, keyed by local id;
     * already queued ones merge through addCommandToList. The nested synchronized calls re-enter
     * the lock this thread already holds.
     */
    private synchronized void loadCommandsFromDb()
    {
        logv(getClass(), "loadCommandsFromDb " + System.currentTimeMillis());

        try
        {
            getHelper().createTransactionManager().callInTransaction(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    HarvestDatabaseHelper helper = getHelper();

                    List<DayEntry> localUpdateDayEntries = helper.getLocalDayEntries(false);
                    List<Expense> localUpdateExpenses = helper.getLocalExpenses(false);

                    logi(getClass(), "Found " + localUpdateDayEntries.size() + " in day entry table");
                    logi(getClass(), "Found " + localUpdateExpenses.size() + " in expenses table");

                    for (DayEntry dayEntry : localUpdateDayEntries)
                    {
                        ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncTimesheetEntry, dayEntry.getLocalId());

                        addCommand(command, "loadCommandsFromDb");
                    }
                    for (Expense expense : localUpdateExpenses)
                    {
                        ServiceCommand command = ServiceCommand.create(ServiceCommand.Type.SyncExpenseEntry, expense.getLocalId());

                        addCommand(command, "loadCommandsFromDb");
                    }

                    return null;
                }
            });
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }

        logv(getClass(), "loadCommandsFromDb done " + System.currentTimeMillis());
    }

    /**
     * Removes the head and returns a copy of it, or null when the queue is empty, which ends the
     * worker loop.
     */
    private synchronized ServiceCommand copyTop()
    {
        return serviceCommands.size() > 0 ? serviceCommands.remove(0).copy() : null;
    }

    /**
     * Each new service instance starts with an empty queue; pending sync work returns only through
     * loadCommandsFromDb or new startMe calls.
     */
    @Override
    public void onCreate()
    {
        logv(getClass(), "onCreate " + System.currentTimeMillis());

        super.onCreate();

        logi(getClass(), "onCreate");

        serviceCommands = new ArrayList<ServiceCommand>();

        logv(getClass(), "onCreate done " + System.currentTimeMillis());

        notifyPendingClient();

        handler = new Handler();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        logi(getClass(), "onDestroy");
    }

    /**
     * Starts a worker only if none is recorded; being synchronized, two callers cannot both start
     * one.
     */
    private synchronized void checkAndStart()
    {
        if (thread == null)
        {
            thread = new CommandThread();
            thread.start();
        }
    }

    public synchronized boolean isCommandServiceRunning()
    {
        return thread != null;
    }

    /**
     * Clearing thread lets a later checkAndStart begin a new worker; Pending.notifyMeDone reports
     * the end of a run.
     */
    private synchronized void finishThread()
    {
        thread = null;
        Pending.notifyMeDone(this);
    }

    /**
     * Dispatches on the command type and lets any exception propagate to CommandThread, which
     * classifies it. A type matching no branch does nothing and returns normally, so the worker
     * counts it as done and removes it.
     */
    private void callCommand(ServiceCommand command) throws Exception
    {
        HarvestDatabaseHelper dbHelper = getHelper();

        logCommand(command, "callCommand");

        ServiceCommand.Type commandType = command.getType();
        boolean isTs = commandType == ServiceCommand.Type.SyncTimesheetEntry;
        boolean isEx = commandType == ServiceCommand.Type.SyncExpenseEntry;
        boolean isPic = commandType == ServiceCommand.Type.UploadExpensePic;
        boolean didDaily = commandType == ServiceCommand.Type.GetDaily;
        boolean didExpenses = commandType == ServiceCommand.Type.ExpensesForDay;

        if (isTs)
        {
            Account account = loadAccount(dbHelper);

            logi(getClass(), "Calling sync");

            // If the day entry no longer exists, nothing is synced and the command still completes
            // normally.
            DayEntry dayEntry = dbHelper.getDayEntryDao().queryForId(command.getCommandTargetId());
            if (dayEntry != null)
            {
                SyncTimesheetEntry.syncEntry(account, dbHelper, this, dayEntry);

                logi(getClass(), "Sync done");
                GetDailyRequest.notifyMe(this, dayEntry.getSpentAt());
            }
        }
        else if (isEx || isPic)
        {
            Account account = loadAccount(dbHelper);

            logi(getClass(), "Calling sync");

            // The expense is looked up for both types, but the picture upload uses the target id
            // and command data instead of the loaded row.
            Expense expense = dbHelper.getExpenseDao().queryForId(command.getCommandTargetId());

            if (isEx)
            {
                SyncExpenseEntry.syncEntry(account, dbHelper, this, expense);
            }
            else
            {
                SyncExpenseEntry.syncEntryPic(account, dbHelper, this, command.getCommandTargetId(), command.getCommandData());
            }

            logi(getClass(), "Sync done");

            ExpensesForDayRequest.notifyMe(this);
        }
        else if (didDaily)
        {
            Account account = loadAccount(dbHelper);
            // The command's target id is passed straight to GetDailyRequest.
            new GetDailyRequest(account, dbHelper, this, command.getCommandTargetId()).execute();
            logi(getClass(), "Get Daily Complete");
        }
        else if (didExpenses)
        {
            loadExpenses(command, dbHelper);
        }

        logCommand(command, "callComand (done)");
    }

    /**
     * Refreshes clients and projects when they were never loaded or are more than 180000 ms (3
     * minutes) old. Example: last update 200000 ms ago means both reload. Expense categories use
     * the same window; then the day's expenses are fetched.
     */
    private void loadExpenses(ServiceCommand command, HarvestDatabaseHelper dbHelper) throws Exception
    {
        Long projectsLastUpdate = SharedPropertiesHelper.getProjectsLastUpdate(this);

        if (projectsLastUpdate == null || System.currentTimeMillis() - projectsLastUpdate > 180000)
        {
            List<GetClientsRequest.ClientShort> allClients = null;
            try
            {
                // A SecurityException is logged and skipped, leaving allClients null for the
                // projects request; any other exception aborts the command.
                allClients = (List<GetClientsRequest.ClientShort>) new GetClientsRequest(getActiveAccount(), getHelper(), this).execute();
            }
            catch (SecurityException e)
            {
                loge(getClass(), e);
            }
            catch (Exception e)
            {
                loge(getClass(), "Trouble loading clients. Probably don't have rights.", e);
                throw e;
            }
            try
            {
                new GetProjectsRequest(getActiveAccount(), getHelper(), this, allClients).execute();
            }
            catch (SecurityException e)
            {
                loge(getClass(), e);
            }
            catch (Exception e)
            {
                loge(getClass(), "Trouble loading projects. Probably don't have rights.", e);
                throw e;
            }
        }

        Long exCatLastUpdate = SharedPropertiesHelper.getCategoriesLastUpdate(this);

        if(exCatLastUpdate == null || System.currentTimeMillis() - exCatLastUpdate > 180000)
        {
            new GetExpenseCategories(getActiveAccount(), getHelper(), this).execute();
        }

        Account account = loadAccount(dbHelper);

        ExpensesForDayRequest expensesForDayRequest = new ExpensesForDayRequest(account, dbHelper, this, command.getCommandTargetId());
        expensesForDayRequest.execute();
        logi(getClass(), "Expenses For Day Complete");
    }

    /**
     * Propagates SQLException as a checked exception, whereas getActiveAccount wraps it.
     */
    private Account loadAccount(HarvestDatabaseHelper dbHelper) throws SQLException
    {
        Integer activeAccount = SharedPropertiesHelper.getActiveUserId(this);
        return dbHelper.getAccountDao().queryForId(activeAccount);
    }

    public static final String SYNC_ERROR_STRING = "There was an error syncing this record. Your timesheet may be locked. Please adjust your values and resubmit.";
    /**
     * Records an error message on the target record so the user can see the failed sync. A blank
     * or null message becomes null through trimToNull, so SYNC_ERROR_STRING is used. Types other
     * than the two sync types are left untouched.
     */
    private void voidCommand(ServiceCommand command, String message) throws Exception
    {
        HarvestDatabaseHelper dbHelper = getHelper();

        message = StringUtils.trimToNull(message);

        logv(getClass(), "voidCommand " + System.currentTimeMillis());

        if (command.getType() == ServiceCommand.Type.SyncTimesheetEntry)
        {
            DayEntry dayEntry = dbHelper.getDayEntryDao().queryForId(command.getCommandTargetId());

            if (dayEntry != null)
            {
                dayEntry.setSyncErrorString(message != null ? message : SYNC_ERROR_STRING);
                dbHelper.saveEntity(dayEntry);
                GetDailyRequest.notifyMe(this, dayEntry.getSpentAt());
            }
        }
        else if (command.getType() == ServiceCommand.Type.SyncExpenseEntry)
        {
            Expense expense = dbHelper.getExpenseDao().queryForId(command.getCommandTargetId());

            expense.setSyncErrorString(message != null ? message : SYNC_ERROR_STRING);
            dbHelper.saveEntity(expense);
            ExpensesForDayRequest.notifyMe(this);
        }

        logv(getClass(), "voidCommand done " + System.currentTimeMillis());
    }

    /**
     * Counts generic failures on the queued command. If the count starts at 0, failures one to
     * three raise it to 3, and the fourth removes the command, reports it, shows a toast and marks
     * the record. A later merge in addCommandToList resets the count.
     */
    private void logCommandError(final Exception e, ServiceCommand command)
    {
        loge(getClass(), e);

        if (command.getErrorCount() >= 3)
        {
            // The queued entry is this same object, so lastUpdate matches and removeCommand drops
            // it.
            removeCommand(command);
            IssueReporter.sendMemLoggerReport(this, "Some repeated exception in HarvestCommandService", e, HarvestUtils.buildIssueParams(getActiveAccount()));

            // Toasts need the main thread, so the call is posted to handler.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(HarvestCommandService.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
            try
            {
                // A failure while marking the record is only logged, so the error path itself
                // never throws.
                voidCommand(command, e.getMessage());
            }
            catch (Exception e2)
            {
                loge(getClass(), e2);
            }
        }
        else
        {
            command.setErrorCount(command.getErrorCount() + 1);
        }
    }

    /**
     * With a null command, the service is only started or woken, which restarts the worker if
     * needed.
     */
    public static void startMe(Context c, ServiceCommand sc)
    {
        Intent intent = new Intent(c, HarvestCommandService.class);

        if(sc != null)
        {
            intent.putExtra(HarvestCommandService.SERVICE_COMMAND, (Serializable)sc);
        }

        c.startService(intent);
    }

    /**
     * Only the presence of a non-null CHECK_ACCOUNT value matters to onStartCommand; the value
     * equals the key.
     */
    public static void startMeCheckAccount(Context c)
    {
        Intent intent = new Intent(c, HarvestCommandService.class);
        intent.putExtra(HarvestCommandService.CHECK_ACCOUNT, HarvestCommandService.CHECK_ACCOUNT);
        c.startService(intent);
    }

    public class LocalBinder extends Binder
    {
        public HarvestCommandService getService()
        {
            return HarvestCommandService.this;
        }
    }

    /**
     * Processes queued commands one at a time until the queue is empty or the network is down,
     * then stops the service or hands over to a new thread.
     */
    private class CommandThread extends Thread
    {
        /**
         * The command being processed, read by getServiceCommandTargets from other threads; null
         * between commands.
         */
        private ServiceCommand currentCommand;

        public  ServiceCommand getCurrentProcessingCommand()
        {
            return currentCommand;
        }

        @Override
        public void run()
        {
            logi(getClass(), "CommandThread loop started");
            Pending.notifyMeProcessing(HarvestCommandService.this);

            boolean offline = false;
            while ((currentCommand = copyTop()) != null)
            {
                // Offline, the command is put back and the loop ends; the offline flag later stops
                // the service instead of restarting the worker.
                if (!HarvestUtils.isOnline(HarvestCommandService.this))
                {
                    logi(getClass(), "No network connection. Put off updates.");
                    addCommand(currentCommand, "isOnline == false");
                    offline = true;

                    break;
                }

                logv(getClass(), "CommandThread loop start " + System.currentTimeMillis());

                long delaySleep = 0;

                try
                {
                    callCommand(currentCommand);

                    // currentCommand is cleared before removal, so once the entry leaves the queue
                    // the finished command is no longer reported as in progress.
                    ServiceCommand removeComm = currentCommand;
                    currentCommand = null;
                    removeCommand(removeComm);
                }
                catch (final ServerLoadException e)
                {
                    // Re-queued with a 60 s wait by default, or the server's retry seconds times
                    // 1000; for example 30 gives 30000 ms.
                    addCommand(currentCommand, "ServerLoadException");

                    loge(getClass(), "Response 503, throttle requests", e);

                    delaySleep = 60000;

                    if(e.getRetrySeconds() != null)
                    {
                        delaySleep = e.getRetrySeconds() * 1000;
                    }
                }
                catch (SyncException e)
                {
                    // A sync error is not re-queued; copyTop already removed it, so the command is
                    // dropped after reporting.
                    List<IssueParam> params = HarvestUtils.buildIssueParams(getActiveAccount());
                    IssueReporter.sendMemLoggerReport(HarvestCommandService.this, "There was a sync error", e, params);

                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Intent notificationIntent = e.getCallShowIntent();

                            if(notificationIntent != null)
                            {
                                PendingIntent contentIntent = PendingIntent.getActivity(HarvestCommandService.this, 0, notificationIntent, 0);

                                Notification notification = new Notification(R.drawable.syncerror, "Harvest Synchronize error", System.currentTimeMillis());

                                notification.setLatestEventInfo(HarvestCommandService.this, "Synchronize error", e.getMessage(), contentIntent);
                                notification.flags = Notification.FLAG_AUTO_CANCEL;

                                NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                                // The notification id is the sync target id, so a newer error for
                                // the same record replaces the earlier notification.
                                int notifID = e.getSyncTargetId();
                                mNotificationManager.notify(notifID, notification);
                            }
                            else
                            {
                                Toast.makeText(HarvestCommandService.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                catch (TransientException e)
                {
                    // Transient failures are retried after 10 s with no change to the error count.
                    addCommand(currentCommand, "TransientException");
                    loge(getClass(), e);
                    delaySleep = 10000;
                }
                catch (Exception e)
                {
                    // Re-queued first so logCommandError works on the queued object, then retried
                    // after 2 s.
                    addCommand(currentCommand, "Exception");
                    logCommandError(e, currentCommand);

                    delaySleep = 2000;
                }

                currentCommand = null;

                if(delaySleep > 0)
                {
                    try
                    {
                        // An interrupt only cuts the wait short; the loop continues with the next
                        // command.
                        Thread.sleep(delaySleep);
                    }
                    catch (InterruptedException ex)
                    {
                        loge(getClass(), ex);
                    }
                }

                logv(getClass(), "CommandThread loop end " + System.currentTimeMillis());
            }

            logi(getClass(), "CommandThread loop done");
            // Holding the service lock here means no addCommand can run between clearing thread
            // and the emptiness check. A command added after the last copyTop is therefore seen,
            // and a fresh worker starts for it. Offline runs stop the service even with queued
            // commands.
            synchronized (HarvestCommandService.this)
            {
                finishThread();
                if (offline || serviceCommands.isEmpty())
                {
                    stopSelf();
                }
                else
                {
                    checkAndStart();
                }
            }
        }
    }
}
