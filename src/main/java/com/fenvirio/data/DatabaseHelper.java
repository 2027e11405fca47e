/*
 * Manages the app's local SQLite store through ORMLite: it creates the seven entity tables, brings
 * older schemas forward in onUpgrade, and hands out one cached DAO per entity class, which every
 * query and write here goes through. Day entries and expenses are read by date, by local key or by
 * local-update state, and rows from the server are created, updated or deleted through one shared
 * path. Expense categories are also kept in a separate map that only resetCategoryCache replaces.
 * The remaining methods start the command service in the background, look up the active account,
 * and write text or file dumps of the database for debugging.
 */
package com.fenvirio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;

import com.fenvirio.ActivityUtils;
import com.fenvirio.api.AppException;
import com.fenvirio.api.HarvestCommandService;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * File name passed to the open helper; dumpDbFile also uses it to locate the live database
     * file under the app's data directory.
     */
    public static final String DATABASE_NAME = "harvest.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 57;

    /**
     * One DAO per entity class, filled lazily by getDao and emptied by close, so after a close the
     * DAOs are rebuilt on first use.
     */
    private Map<Class, Dao> daoMap = new HashMap<Class, Dao>();
    /**
     * Expense categories keyed by id, including ids whose lookup found no row; close does not
     * clear it, and only resetCategoryCache replaces it.
     */
    private Map<Integer, ExpenseCategory> simpleCategoryCache = new HashMap<Integer, ExpenseCategory>();


    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, DayEntry.class);
            TableUtils.createTable(connectionSource, Project.class);
            TableUtils.createTable(connectionSource, Task.class);
            TableUtils.createTable(connectionSource, ServiceCommand.class);
            TableUtils.createTable(connectionSource, ExpenseCategory.class);
            TableUtils.createTable(connectionSource, Expense.class);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Below 50 no migration is attempted: the seven tables are dropped, recreated empty, and
        // the return skips the later steps, so all stored rows are lost.
        if (oldVersion < 50) {
            try {
                TableUtils.dropTable(connectionSource, Account.class, true);
                TableUtils.dropTable(connectionSource, DayEntry.class, true);
                TableUtils.dropTable(connectionSource, Project.class, true);
                TableUtils.dropTable(connectionSource, Task.class, true);
                TableUtils.dropTable(connectionSource, ServiceCommand.class, true);
                TableUtils.dropTable(connectionSource, ExpenseCategory.class, true);
                TableUtils.dropTable(connectionSource, Expense.class, true);
            } catch (SQLException e) {
                // Drop errors are only printed, and onCreate still runs afterwards.
                e.printStackTrace();
            }
            onCreate(sqLiteDatabase, connectionSource);
            return;
        }

        // This step and the 55 and 56 steps are not wrapped in try blocks, so a failing ALTER in
        // any of them propagates out of onUpgrade.
        if (oldVersion <= 50) {
            sqLiteDatabase.execSQL("alter table expense add column syncErrorString text");
            sqLiteDatabase.execSQL("alter table dayentry add column syncErrorString text");
        }

        // Failures here are logged and the upgrade continues, for example when SQLite rejects
        // adding a column that already exists.
        if (oldVersion <= 52) {
            try {
                sqLiteDatabase.execSQL("alter table dayentry add column deleted smallint");
            } catch (Exception e) {
                ActivityUtils.loge(getClass(), e);
            }
        }

        if (oldVersion <= 53) {
            try {
                sqLiteDatabase.execSQL("alter table project add column clientId INTEGER");
            } catch (Exception e) {
                ActivityUtils.loge(getClass(), e);
            }
        }

        if (oldVersion <= 54) {
            try {
                // copy the existing day entries into the newly created table
                TableUtils.createTable(connectionSource, DayEntry.class);
                // Copies each listed column of every row from the dayentry table into
                // dayentry_rev2, leaving dayentry in place; a failure in either the create or the
                // copy is logged and skipped.
                sqLiteDatabase.execSQL("insert into dayentry_rev2(`client`, `createdAt`, `userId`, `endedAt`, `hours`, `id`, `lastTimerUpdateInternal`, `localId`, `updatedAt`, `notes`, `project_id`, `spentAt`, `startedAt`, `syncErrorString`, `task_id`, `timerStartedAt`, `localUpdate`, `deleted`) select `client`, `createdAt`, `userId`, `endedAt`, `hours`, `id`, `lastTimerUpdateInternal`, `localId`, `updatedAt`, `notes`, `project_id`, `spentAt`, `startedAt`, `syncErrorString`, `task_id`, `timerStartedAt`, `localUpdate`, `deleted` from dayentry");
            } catch (Exception e) {
                ActivityUtils.loge(getClass(), e);
            }
        }

        if (oldVersion <= 55) {
            sqLiteDatabase.execSQL("alter table ServiceCommand add column commandData VARCHAR");
        }
        if (oldVersion <= 56) {
            sqLiteDatabase.execSQL("alter table Task add column canCreateStuff INTEGER");
        }

    }

    @Override
    public void close() {
        super.close();
        daoMap.clear();
    }

    /**
     * Returns the Database Access Object (DAO) for the given class. It will create it or just give the cached
     * value.
     */
    @SuppressWarnings("unchecked")
    private synchronized Dao getDao(Class clazz) {
        Dao dao = daoMap.get(clazz);
        // The method is synchronized, so two threads asking for the same class cannot both create
        // and cache a DAO; if creation throws, nothing is cached and the error is rethrown
        // unchecked.
        if (dao == null) {
            ConnectionSource cs = getConnectionSource();
            try {
                dao = BaseDaoImpl.createDao(cs, clazz);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            daoMap.put(clazz, dao);
        }
        return dao;
    }

    //api
    public List<DayEntry> getDayEntries(String spentAt) {
        // spentAt is matched as an exact string, so the argument must use the same format the rows
        // were stored with.
        QueryBuilder<DayEntry, Integer> builder = getDayEntryDao().queryBuilder();
        try {
            // Rows marked soft-deleted are excluded. A row whose deleted column is NULL is kept.
            Where<DayEntry, Integer> where = builder.where();
            where.and(where.eq("spentAt", spentAt), where.or(where.eq("deleted", 0), where.isNull("deleted")));
            return getDayEntryDao().query(builder.prepare());
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    /**
     * Returns locally changed day entries (localUpdate = 1) that have no recorded sync error;
     * unlike getDayEntries it does not filter on the deleted column, so soft-deleted rows are
     * included.
     */
    public List<DayEntry> getLocalUpdateNonErrorDayEntries() {
        QueryBuilder<DayEntry, Integer> builder = getDayEntryDao().queryBuilder();
        try {
            builder.where().isNull("syncErrorString").and().eq("localUpdate", 1);
            final List<DayEntry> query = getDayEntryDao().query(builder.prepare());
            return query;
        } catch (SQLException e) {
            throw new AppException(e);
        }


    }

    //api
    public List<Expense> getLocalUpdateNonErrorExpenses() {
        // Uses the same filter as the day-entry query: localUpdate = 1 and syncErrorString null.
        final Dao<Expense, Integer> expenseDao = getExpenseDao();
        QueryBuilder<Expense, Integer> builder = expenseDao.queryBuilder();
        try {
            builder.where().isNull("syncErrorString").and().eq("localUpdate", 1);
            final List<Expense> query = expenseDao.query(builder.prepare());
            return query;
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }


    /**
     * Looks the row up by its local key; ORMLite's queryForId returns null when no row matches, so
     * the AppException is thrown only when the query itself fails.
     */
    public DayEntry getDayEntry(Integer localId) {
        try {
            return getDayEntryDao().queryForId(localId);
        } catch (SQLException e) {
            throw new AppException("DayEntry not found for " + localId, e);
        }
    }

    /**
     * Same lookup as getDayEntry: null for a missing row, and an exception only on a database
     * error.
     */
    public Expense getExpense(Integer localId) {
        try {
            return getExpenseDao().queryForId(localId);
        } catch (SQLException e) {
            throw new AppException("Expense not found for " + localId, e);
        }
    }

    /**
     * Answers from the cache whenever the id is present, even if the cached value is null;
     * otherwise it queries once and caches the result, so an id with no row keeps returning null
     * until resetCategoryCache replaces the map.
     */
    public ExpenseCategory getExpenseCategory(Integer catId) {
        ExpenseCategory ret;
        if (simpleCategoryCache.containsKey(catId)) {
            ret = simpleCategoryCache.get(catId);
        } else {

            try {
                ret = getExpenseCategoryDao().queryForId(catId);
            } catch (SQLException e) {
                throw new AppException(e);
            }
            simpleCategoryCache.put(catId, ret);
        }
        return ret;
    }

    /**
     * Builds a fresh map and swaps it in with a single assignment, discarding every earlier entry;
     * when ids repeat, the last category in iteration order wins.
     */
    public void resetCategoryCache(Collection<ExpenseCategory> cats) {
        HashMap<Integer, ExpenseCategory> cache = new HashMap<Integer, ExpenseCategory>();
        for (ExpenseCategory cat : cats) {
            cache.put(cat.getId(), cat);
        }
        simpleCategoryCache = cache;

    }

    /**
     * Creates or updates a {@link DayEntry} or {@link Expense} that comes from a remote (and thus must have an ID.)
     */
    public void updateDateBasedCommandable(AbstractDateBasedCommandable commandable) {
        updateDateBasedCommandable(commandable, false);
    }

    /**
     * Creates, updates or deletes a {@link DayEntry} or {@link Expense} that comes from a remote (and thus must have an ID.)
     *
     * @param delete true = we should delete, false if we should create or update
     */
    public void updateDateBasedCommandable(AbstractDateBasedCommandable commandable, boolean delete) {
        // The assert runs only when assertions are enabled; it requires a server id and no local
        // key.
        assert commandable.getId() != null && commandable.getLocalId() == null;
        // Any object that is not a DayEntry goes to the expense DAO.
        Dao dao = commandable instanceof DayEntry ? getDayEntryDao() : getExpenseDao();
        try {
            ActivityUtils.logv(getClass(), "updateCommandable: " + commandable.debugString());
            // delete takes precedence; otherwise a missing localId (isNew) means insert, and a
            // present one means update.
            if (delete) {
                dao.delete(commandable);
            } else if (commandable.isNew()) {
                dao.create(commandable);
            } else {
                dao.update(commandable);
            }
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    /**
     * Each typed getter returns the raw cached DAO from getDao as the entity's Dao type with
     * Integer ids.
     */
    public Dao<Account, Integer> getAccountDao() {
        return getDao(Account.class);
    }

    public Dao<Project, Integer> getProjectDao() {
        return getDao(Project.class);
    }

    public Dao<Task, Integer> getTaskDao() {
        return getDao(Task.class);
    }

    public Dao<DayEntry, Integer> getDayEntryDao() {
        return getDao(DayEntry.class);
    }

    public Dao<ExpenseCategory, Integer> getExpenseCategoryDao() {
        return getDao(ExpenseCategory.class);
    }

    public Dao<Expense, Integer> getExpenseDao() {
        return getDao(Expense.class);
    }

    /**
     * Transactions run over the same connection source that the cached DAOs use.
     */
    public TransactionManager createTransactionManager() {
        return new TransactionManager(getConnectionSource());
    }

    /**
     * Empties day entries, tasks, projects, expense categories and expenses one table at a time;
     * Account and ServiceCommand rows stay, and the category cache is not reset here.
     */
    public void refreshUserData() throws SQLException {
        deleteAll(getDayEntryDao());
        deleteAll(getTaskDao());
        deleteAll(getProjectDao());
        deleteAll(getExpenseCategoryDao());
        deleteAll(getExpenseDao());
    }

    /**
     * A DeleteBuilder with no where clause removes every row of the DAO's table.
     */
    public void deleteAll(Dao dao) throws SQLException {
        dao.delete(dao.deleteBuilder().prepare());
    }


    /**
     * Starts HarvestCommandService with the command on an AsyncTask worker thread; the context and
     * command travel as the two execute arguments, in the order doInBackground reads them by
     * index. Nothing is written to the database here.
     */
    public synchronized void addServiceCommand(ServiceCommand command, Context c) throws SQLException {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                HarvestCommandService.startMe((Context) objects[0], (ServiceCommand) objects[1]);
                return null;
            }
        }.execute(c, command);

    }

    /**
     * Gets the active account based on what's selected in the shared preferences.
     */
    public Account getActiveAccount(Context c) {
        // When no active user id is stored there is no active account, so null is returned without
        // querying.
        final Integer accountId = SharedPropertiesHelper.getActiveUserId(c);
        if (accountId == null) {
            return null;
        }
        try {
            return getAccountDao().queryForId(accountId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps dumpDbFile and rethrows any exception unchecked.
     */
    public File debugDumpDb(Context c) {
        try {
            return dumpDbFile(c);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Writes the sections in a fixed order: accounts; then projects, each followed by a bracketed
     * list of its tasks (left out when the project has none); then day entries sorted ascending by
     * spentAt, expenses, and expense categories.
     */
    public void dumpDb(PrintWriter sb) {
        try {
            final List<Account> accounts = getAccountDao().queryForAll();
            sb.append("\n\n///////////////////ACCOUNTS///////////////////\n");
            for (Account account : accounts) {
                sb.append(account.debugString()).append("\n");
            }

            final List<Project> projects = getProjectDao().queryForAll();
            sb.append("\n\n///////////////////PROJECTS///////////////////\n");
            for (Project project : projects) {
                sb.append(project.debugString()).append("\n");
                final Dao<Task, Integer> tdao = getTaskDao();
                QueryBuilder<Task, Integer> tbuilder = tdao.queryBuilder();
                // Tasks are fetched with one query per project, matched on the project_id column.
                tbuilder.where().eq("project_id", project.getId());
                final List<Task> tasks = tdao.query(tbuilder.prepare());
                if (tasks.size() > 0) {
                    sb.append("[\n");
                    for (Task task : tasks) {
                        sb.append("Project ID:" + project.getId() + ":: " + task.debugString()).append("\n");
                    }
                    sb.append("]\n");
                }
            }


            final Dao<DayEntry, Integer> dedao = getDayEntryDao();
            QueryBuilder<DayEntry, Integer> deBuilder = dedao.queryBuilder();
            deBuilder.orderBy("spentAt", true);
            final List<DayEntry> dayEntries = dedao.query(deBuilder.prepare());
            sb.append("\n\n///////////////////DAY ENTRIES///////////////////\n");
            for (DayEntry dayEntry : dayEntries) {
                sb.append(dayEntry.debugString()).append("\n");
            }

            sb.append("\n\n///////////////////EXPENSES///////////////////\n");
            final List<Expense> expenses = getExpenseDao().queryForAll();
            for (Expense exp : expenses) {
                sb.append(exp.debugString()).append("\n");
            }

            sb.append("\n\n///////////////////EXPENSE CATEGORIES///////////////////\n");
            final List<ExpenseCategory> expenseCats = getExpenseCategoryDao().queryForAll();
            for (ExpenseCategory exp : expenseCats) {
                sb.append(exp.debugString()).append("\n");
            }


        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Export the db file to the app's private files folder at the path (using the app package)
     * /packagename/dbname.timestamp
     */
    public File dumpDbFile(Context c) {

        // The copy is written to a folder named after the package inside the app's files
        // directory, as harvest.db.<millis>, so each call makes a new file.
        final String appPackage = c.getApplicationContext().getPackageName();

        // Points at the live database by building the standard path from the data directory and
        // the package name.
        final File dbFile = new File(Environment.getDataDirectory() + "/data/" + appPackage + "/databases/" + DATABASE_NAME);

        File exportDir = new File(c.getFilesDir(), appPackage);
        if (!exportDir.exists()) {
            // If the folder cannot be made, createNewFile below throws, and the method then
            // returns null.
            exportDir.mkdirs();
        }
        File file = new File(exportDir, dbFile.getName() + "." + System.currentTimeMillis());


        try {
            file.createNewFile();
            this.copyFile(dbFile, file);
        } catch (IOException e) {
            ActivityUtils.loge(getClass(), e);
            file.delete();
        }
        // A copy error removes the file, so null is returned.
        return file.exists() ? file : null;
    }

    /**
     * Copies the whole source in one transferTo call, from offset 0 up to its current size, then
     * closes both channels in the finally block even when the transfer throws.
     */
    void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
