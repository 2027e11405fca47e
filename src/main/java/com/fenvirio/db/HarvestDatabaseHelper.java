/*
 * Opens the SQLite database harvest.db and keeps its schema in two layers. ORMLite's TableUtils
 * builds the timesheet tables. Cupboard is configured once, in a static block with custom
 * converters for Invoice and Favorite, and manages the Invoice, Contact and Favorite tables.
 * onCreate builds both sets. onUpgrade runs cumulative blocks of raw SQL, then lets Cupboard
 * upgrade its tables and copies old favorites across. Callers get DAOs through getDao, which
 * caches one per class until close, and query local unsynced entries, entries by date, and the
 * tasks or projects those entries point to.
 */
package com.fenvirio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.error.ApiRuntimeException;
import app.helper.AccountSession;
import com.fenvirio.app.HarvestCommandService;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.Approval;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.Project;
import com.fenvirio.models.ServiceCommand;
import com.fenvirio.models.SyncStubDayEntry;
import com.fenvirio.models.SyncStubExpense;
import com.fenvirio.models.Task;
import com.fenvirio.models.v2.Contact;
import com.fenvirio.models.v2.Favorite;
import com.fenvirio.models.v2.Invoice;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardBuilder;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.EntityConverterFactory;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database helper which creates and upgrades the database and provides the DAOs for the app.
 */
public class HarvestDatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * One DAO per entity class, filled lazily by the synchronized getDao and emptied by close.
     */
    private final Map<Class, Dao> daoCache = new HashMap<Class, Dao>();
    /**
     * Expense categories by id. setExpenseCategories replaces the whole map, and
     * getExpenseCategoryById adds to it on a miss. clearAllTables does not empty it.
     */
    private Map<Integer, ExpenseCategory> categoryCache = new HashMap<Integer, ExpenseCategory>();
    /**
     * Kept for onUpgrade, which needs it to read the signed-in account id during the favorites
     * copy.
     */
    private Context context;

    public HarvestDatabaseHelper(Context context) {
        // Schema version 97 must equal the highest bound checked in onUpgrade. Raising it needs a
        // new oldVersion block there.
        super(context, "harvest.db", null, 97);
        this.context = context;
    }

    /**
     * Supplies per-class objects for the Cupboard configuration: InvoiceFieldConfig for Invoice,
     * FavoritePersister for Favorite, and null for every other class. The same factory is used in
     * the static block, onCreate and onUpgrade.
     */
    private static EntityConverterFactory createPersisterFactory()
    {
        // Cupboard asks this factory for a converter for each entity class. Returning null leaves
        // the class to Cupboard's other converter factories.
        return new EntityConverterFactory() {

            @Override
            @SuppressWarnings("unchecked")
            public <T> EntityConverter<T> create(Cupboard databaseType, Class<T> clazz)
            {
                // This is an exact Class comparison, so a subclass of Invoice or Favorite gets no
                // custom converter here.
                if (clazz == Invoice.class)
                {
                    return (EntityConverter<T>) new InvoiceFieldConfig(databaseType);
                }
                else if (clazz == Favorite.class)
                {
                    return (EntityConverter<T>) new FavoritePersister(databaseType);
                }
                return null;
            }
        };
    }

    static {

        // Runs once when the class loads, before any helper exists. Invoice, Contact and Favorite
        // are registered with Cupboard here rather than created with TableUtils, which is why
        // clearAllTables wipes them with deleteAllRows.
        CupboardBuilder config = new CupboardBuilder();
        // The factory is registered before build(), so the built Cupboard uses the Invoice and
        // Favorite converters.
        config.registerEntityConverterFactory(createPersisterFactory());
        config.useAnnotations();
        // setCupboard installs the global instance that CupboardFactory.cupboard() returns from
        // here on, including inside deleteAllRows and onCreate.
        CupboardFactory.setCupboard(config.build());
        CupboardFactory.cupboard().register(Invoice.class);
        CupboardFactory.cupboard().register(Contact.class);
        CupboardFactory.cupboard().register(Favorite.class);
    }

    /**
     * getDao already wraps SQLException. This catch turns any other exception into an unchecked
     * one, so callers need no try. The DAO getters below all follow the same pattern.
     */
    public Dao<ServiceCommand, Integer> getServiceCommandDao() {
        try {
            return getDao(ServiceCommand.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<Task, Integer> getTaskDao() {
        try {
            return getDao(Task.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<ExpenseCategory, Integer> getExpenseCategoryDao() {
        try {
            return getDao(ExpenseCategory.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<Account, Integer> getAccountDao() {
        try {
            return getDao(Account.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<Project, Integer> getProjectDao() {
        try {
            return getDao(Project.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<DayEntry, Integer> getDayEntryDao() {
        try {
            return getDao(DayEntry.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<Expense, Integer> getExpenseDao() {
        try {
            return getDao(Expense.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call returns a new manager over the helper's shared connection source. Callers use it
     * to group several DAO writes in one transaction.
     */
    public TransactionManager createTransactionManager() {
        return new TransactionManager(getConnectionSource());
    }

    public Dao<Approval, Integer> getApprovalDao() {
        try {
            return getDao(Approval.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The sync stub tables are created in onCreate, and for older databases by the upgrade block
     * for versions below 74.
     */
    public Dao<SyncStubDayEntry, Integer> getSyncStubDayEntryDao() {
        try {
            return getDao(SyncStubDayEntry.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Dao<SyncStubExpense, Integer> getSyncStubExpenseDao() {
        try {
            return getDao(SyncStubExpense.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The delete is built with no where clause, so every row of the DAO's table is removed while
     * the table itself stays.
     */
    public void clearTable(Dao dao) throws SQLException {
        DeleteBuilder builder = dao.deleteBuilder();
        dao.delete(builder.prepare());
    }

    /**
     * ORMLite tables are emptied through their DAOs and Cupboard tables through deleteAllRows.
     */
    public void clearAllTables() throws SQLException {
        clearTable(getAccountDao());
        clearTable(getDayEntryDao());
        clearTable(getExpenseDao());
        clearTable(getExpenseCategoryDao());

        clearTable(getProjectDao());
        clearTable(getServiceCommandDao());
        clearTable(getTaskDao());
        clearTable(getApprovalDao());
        clearTable(getSyncStubDayEntryDao());
        clearTable(getSyncStubExpenseDao());

        deleteAllRows(Invoice.class);
        deleteAllRows(Contact.class);
        deleteAllRows(Favorite.class);
    }

    /**
     * Same as startCommand with checkUnsyncedEntries false. Both only hand the command to
     * HarvestCommandService.
     */
    public synchronized void runCommand(ServiceCommand command, Context context) {
        startCommand(command, context, false);
    }

    public synchronized void startCommand(ServiceCommand command, Context context,
            boolean checkUnsyncedEntries) {
        // The call passes straight through. synchronized only serializes calls on this helper, and
        // the service does the actual work.
        HarvestCommandService.startWithCommand(context, command, checkUnsyncedEntries);
    }

    /**
     * The older screens' way to queue a command: started on a background thread and handed to
     * their own command service, not written to the database.
     */
    public synchronized void addServiceCommand(ServiceCommand command, Context c) throws SQLException {
        // The context and command are passed to execute in that order, and doInBackground reads
        // them back by position.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                // The name is fully qualified because this is a different class from the imported
                // com.fenvirio.app.HarvestCommandService that startCommand uses.
                com.fenvirio.api.HarvestCommandService.startMe((Context) objects[0], (ServiceCommand) objects[1]);
                return null;
            }
        }.execute(c, command);
    }

    /**
     * The account the stored active user id names, or null when none is stored.
     */
    public Account getActiveAccount(Context c) {
        final Integer accountId = SharedPropertiesHelper.getActiveUserId(c);
        if (accountId == null) {
            return null;
        }
        try {
            // queryForId returns null when no account row has that id, so null also covers a
            // stored id with no matching row.
            return getAccountDao().queryForId(accountId);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears every per-user table but keeps the account rows, for the older sign-in.
     */
    public void refreshUserData() throws SQLException {
        // Accounts, service commands, approvals, sync stubs and the Cupboard tables are left
        // untouched.
        clearTable(getDayEntryDao());
        clearTable(getTaskDao());
        clearTable(getProjectDao());
        clearTable(getExpenseCategoryDao());
        clearTable(getExpenseDao());
    }

    /**
     * Copies the database file to the app's private files folder, as packagename/harvest.db.timestamp.
     */
    public File dumpDbFile(Context c) {
        // The export folder is named after the package and sits under getFilesDir, the app's
        // private files folder.
        final String appPackage = c.getApplicationContext().getPackageName();
        final File dbFile = c.getDatabasePath(getDatabaseName());
        File exportDir = new File(c.getFilesDir(), appPackage);
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        // The System.currentTimeMillis suffix gives each dump its own name, so earlier copies are
        // kept.
        File file = new File(exportDir, dbFile.getName() + "." + System.currentTimeMillis());
        try {
            file.createNewFile();
            FileUtils.copyFile(dbFile, file);
        } catch (IOException e) {
            // On a copy failure the partial file is deleted, so the exists check below returns
            // null instead of a truncated copy.
            HarvestLog.loge(e);
            file.delete();
        }
        return file.exists() ? file : null;
    }

    public void saveEntity(PersistedEntity entity) {
        saveEntity(entity, false);
    }

    /**
     * Any entity that is not a DayEntry is written through the Expense DAO. When delete is false,
     * onlyOnDevice chooses the write: true creates a new row, and false updates the row with the
     * same id. When delete is true, that flag is ignored.
     */
    public void saveEntity(PersistedEntity entity, boolean delete) {
        boolean isDayEntry = entity instanceof DayEntry;
        Dao dao = isDayEntry ? this.getDayEntryDao() : this.getExpenseDao();
        try {
            if (delete) {
                dao.delete(entity);
            } else {
                if (entity.onlyOnDevice()) {
                    dao.create(entity);
                } else {
                    dao.update(entity);
                }
            }
        } catch (SQLException e) {
            // SQLException is rethrown unchecked, so callers see ApiRuntimeException for any write
            // failure.
            throw new ApiRuntimeException(e);
        }
    }

    /**
     * Return all the local entities that we found that have a localUpdate flag in place.
     */
    public List<PersistedEntity> getLocalEntries(boolean alsoInErrorState) {
        // Day entries come first, then expenses, each in the order its query returns them.
        List<PersistedEntity> persistedEntities = new ArrayList<PersistedEntity>();
        persistedEntities.addAll(getLocalDayEntries(alsoInErrorState));
        persistedEntities.addAll(getLocalExpenses(alsoInErrorState));
        return persistedEntities;
    }

    /**
     * Selects day entries whose localUpdate flag is set, narrowed by applyLocalUpdateFilter. A
     * query failure becomes ApiRuntimeException.
     */
    public List<DayEntry> getLocalDayEntries(boolean alsoInErrorState) {
        Dao<DayEntry, Integer> dao = getDayEntryDao();
        QueryBuilder<DayEntry, Integer> queryBuilder = dao.queryBuilder();
        try {
            applyLocalUpdateFilter(queryBuilder, alsoInErrorState);
            return dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }

    public List<Expense> getLocalExpenses(boolean alsoInErrorState) {
        Dao<Expense, Integer> dao = getExpenseDao();
        QueryBuilder<Expense, Integer> queryBuilder = dao.queryBuilder();
        try {
            applyLocalUpdateFilter(queryBuilder, alsoInErrorState);
            return dao.query(queryBuilder.prepare());
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }


    /**
     * alsoInErrorState true matches every row with localUpdate set. false also requires
     * syncErrorString to be NULL, which leaves out rows whose last sync recorded an error.
     * Example: a row with localUpdate true and syncErrorString set is returned only when
     * alsoInErrorState is true.
     */
    private void applyLocalUpdateFilter(QueryBuilder queryBuilder,
                                        boolean alsoInErrorState) throws SQLException {
        if (alsoInErrorState) {
            queryBuilder
                    .where()
                    .eq("localUpdate", true);
        } else {
            queryBuilder
                    .where()
                    .isNull("syncErrorString")
                    .and()
                    .eq("localUpdate", true);
        }
    }

    public void deleteAllRows(Class clazz)
    {
        // Cupboard deletes rows whose _id is zero or more, working on a writable database taken
        // from this helper.
        CupboardFactory.cupboard().withDatabase(getWritableDatabase()).delete(clazz, "_id >= 0");
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, DayEntry.class);
            TableUtils.createTable(connectionSource, Project.class);
            TableUtils.createTable(connectionSource, Task.class);
            TableUtils.createTable(connectionSource, ServiceCommand.class);
            TableUtils.createTable(connectionSource, ExpenseCategory.class);
            TableUtils.createTable(connectionSource, Expense.class);
            TableUtils.createTable(connectionSource, Approval.class);
            TableUtils.createTable(connectionSource, SyncStubDayEntry.class);
            TableUtils.createTable(connectionSource, SyncStubExpense.class);
            // Raw SQL is used here because this composite index is not declared on the entity.
            // onUpgrade adds the same index for databases older than 84, so both paths end with
            // it.
            database.execSQL("CREATE INDEX task_composite_index ON task (project_id, taskId)");
        } catch (SQLException e) {
            // Any failure here aborts database creation, unlike onUpgrade, where many steps only
            // log.
            throw new RuntimeException(e);
        }

        // Same configuration as the static block, applied to this database after the ORMLite
        // tables exist. onUpgrade ends with upgradeTables() instead of createTables().
        CupboardBuilder config = new CupboardBuilder(CupboardFactory.cupboard());
        config.registerEntityConverterFactory(createPersisterFactory());
        config.useAnnotations();
        config.build().withDatabase(database).createTables();

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        HarvestLog.logw("Upgrading database from " + oldVersion + " to " + newVersion);
        // Databases older than 50 are rebuilt: the tables are dropped, with their rows, and
        // onCreate recreates them. Drop failures are only logged, so onCreate still runs. The
        // later blocks are skipped, since onCreate already builds the current schema.
        if (oldVersion < 50) {
            try {

                // The true argument tells ORMLite to ignore errors from each drop itself, such as
                // a table that does not exist.
                TableUtils.dropTable(connectionSource, Account.class, true);
                TableUtils.dropTable(connectionSource, DayEntry.class, true);
                TableUtils.dropTable(connectionSource, Project.class, true);
                TableUtils.dropTable(connectionSource, Task.class, true);
                TableUtils.dropTable(connectionSource, ServiceCommand.class, true);
                TableUtils.dropTable(connectionSource, ExpenseCategory.class, true);
                TableUtils.dropTable(connectionSource, Expense.class, true);
            } catch (SQLException e) {
                e.printStackTrace();
                // The trace goes both to standard error and, as text, to HarvestLog.
                HarvestLog.logi(stackTraceToString(e));
            }
            onCreate(database, connectionSource);
            return;
        }
        // From here the blocks are cumulative: each runs when oldVersion is below its bound, in
        // file order. A database at 55 runs the blocks for 55 and 56 and every later one. Blocks
        // inside a try only log a failure, such as a column that already exists. The others throw
        // out of onUpgrade.
        if (oldVersion <= 50) {
            database.execSQL("alter table expense add column syncErrorString text");
            database.execSQL("alter table dayentry add column syncErrorString text");
        }
        if (oldVersion <= 52) {
            try {
                database.execSQL("alter table dayentry add column deleted smallint");
            } catch (Exception e) {
                HarvestLog.loge(e);
            }
        }
        if (oldVersion <= 53) {
            try {
                database.execSQL("alter table project add column clientId INTEGER");
            } catch (Exception e) {
                HarvestLog.loge(e);
            }
        }
        if (oldVersion <= 54) {

            // createTable builds the DayEntry entity's table, and the insert copies every dayentry
            // row into dayentry_rev2, the table that later blocks alter and index. The column list
            // must name columns that both tables have at this point.
            String tableName = "dayentry_rev2";
            try {
                TableUtils.createTable(connectionSource, DayEntry.class);
                // String.format only fills in the target table name. The column lists stay
                // literal.
                database.execSQL(String.format("insert into %s(`client`, `createdAt`, `userId`, `endedAt`, `hours`, `id`, `lastTimerUpdateInternal`, `localId`, `updatedAt`, `notes`, `project_id`, `spentAt`, `startedAt`, `syncErrorString`, `task_id`, `timerStartedAt`, `localUpdate`, `deleted`) select `client`, `createdAt`, `userId`, `endedAt`, `hours`, `id`, `lastTimerUpdateInternal`, `localId`, `updatedAt`, `notes`, `project_id`, `spentAt`, `startedAt`, `syncErrorString`, `task_id`, `timerStartedAt`, `localUpdate`, `deleted` from dayentry", tableName));
            } catch (Exception e) {
                HarvestLog.loge(e);
            }
        }
        if (oldVersion <= 55) {
            database.execSQL("alter table ServiceCommand add column commandData VARCHAR");
        }
        if (oldVersion <= 56) {
            database.execSQL("alter table Task add column canCreateStuff INTEGER");
        }
        if (oldVersion <= 57) {
            database.execSQL("alter table Account add column timesheetVersion VARCHAR");
        }
        if (oldVersion <= 58) {
            database.execSQL("alter table Account add column companyVersion VARCHAR");
        }
        // From here the bounds use < instead of <=, so this block runs for version 59 and below.
        if (oldVersion < 60) {
            database.execSQL("alter table dayentry_rev2 add column locked SMALLINT");
            database.execSQL("alter table dayentry_rev2 add column lockedReason TEXT");
            database.execSQL("alter table dayentry_rev2 add column closed SMALLINT");
            database.execSQL("alter table expense add column locked SMALLINT");
            database.execSQL("alter table expense add column lockedReason TEXT");
        }

        if (oldVersion < 61) {
            try {
                // The Approval table is created whole, since databases before 61 have none. Errors
                // such as an existing table are only logged.
                TableUtils.createTable(connectionSource, Approval.class);
            } catch (SQLException e) {
                HarvestLog.loge(e);
            }
        }
        if (oldVersion < 62) {
            database.execSQL("CREATE INDEX dayentry_spentat_index ON dayentry_rev2 (spentAt)");
        }
        if (oldVersion < 63) {
            database.execSQL("alter table account add column companyName TEXT");
            database.execSQL("alter table account add column weekStartDay TEXT");
            database.execSQL("alter table account add column timeFormat TEXT");
            database.execSQL("alter table account add column clock TEXT");
            database.execSQL("alter table account add column decimalSymbol TEXT");
            database.execSQL("alter table account add column colorScheme TEXT");
            database.execSQL("alter table account add column thousandsSeparator TEXT");
            database.execSQL("alter table account add column planType TEXT");
            database.execSQL("alter table account add column moduleExpenses SMALLINT");
            database.execSQL("alter table account add column moduleInvoices SMALLINT");
            database.execSQL("alter table account add column moduleEstimates SMALLINT");
            database.execSQL("alter table account add column moduleApproval SMALLINT");
            database.execSQL("alter table account add column timezoneIdentifier TEXT");
            database.execSQL("alter table account add column timezoneUTCOffset INTEGER");
            database.execSQL("alter table account add column firstName TEXT");
            database.execSQL("alter table account add column lastName TEXT");
            database.execSQL("alter table account add column avatarUrl TEXT");
            database.execSQL("alter table account add column isProjectManager SMALLINT");
            database.execSQL("alter table account add column canSeeRates SMALLINT");
            database.execSQL("alter table account add column canCreateProjects SMALLINT");
            database.execSQL("alter table account add column canCreateInvoices SMALLINT");
        }
        if (oldVersion < 64) {
            try {
                // The failure is swallowed without logging, so an existing billable column does
                // not stop the upgrade.
                database.execSQL("alter table task add column billable SMALLINT");
            } catch (Exception e) {
            }
        }
        if (oldVersion < 65) {
            database.execSQL("alter table task add column localId TEXT");
            // With default 0, existing task and project rows start with localUpdate 0 rather than
            // NULL.
            database.execSQL("alter table task add column localUpdate SMALLINT default 0");
            database.execSQL("alter table project add column localId TEXT");
            database.execSQL("alter table project add column localClientId TEXT");
            database.execSQL("alter table project add column localUpdate SMALLINT default 0");
        }
        if (oldVersion < 66) {
            database.execSQL("alter table dayentry_rev2 add column projectName TEXT");
            database.execSQL("alter table dayentry_rev2 add column taskName TEXT");
            database.execSQL("alter table expense add column client TEXT");
            database.execSQL("alter table expense add column projectName TEXT");
        }
        if (oldVersion < 67) {
            database.execSQL("alter table dayentry_rev2 add column localUUID TEXT");
            database.execSQL("alter table expense add column localUUID TEXT");
        }
        if (oldVersion < 68) {
            database.execSQL("alter table task add column deleteMe SMALLINT");
        }
        if (oldVersion < 69) {
            // default 1 makes existing expenses billable.
            database.execSQL("alter table expense add column billable SMALLINT default 1");
        }
        if (oldVersion < 70) {
            database.execSQL("alter table project add column billable SMALLINT default 1");
        }
        // Versions 70 to 73 have no step of their own and start at this block.
        if (oldVersion < 74) {
            try {
                TableUtils.createTable(connectionSource, SyncStubDayEntry.class);
                TableUtils.createTable(connectionSource, SyncStubExpense.class);
            } catch (SQLException e) {
                HarvestLog.loge(e);
            }
        }

        if (oldVersion < 75) {
            // These indexes carry fixed names and run only when crossing version 75, covering the
            // id, project and date lookups the query methods below filter on.
            database.execSQL("CREATE INDEX dayentry_id_index ON dayentry_rev2 (id)");
            database.execSQL("CREATE INDEX dayentry_project_index ON dayentry_rev2 (project_id)");
            database.execSQL("CREATE INDEX dayentry_task_index ON dayentry_rev2 (task_id)");
            database.execSQL("CREATE INDEX expense_id_index ON expense (id)");
            database.execSQL("CREATE INDEX expense_project_index ON expense (project_id)");
            database.execSQL("CREATE INDEX expense_spentat_index ON expense (spentAt)");
            database.execSQL("CREATE INDEX task_taskid_index ON task (taskId)");
            database.execSQL("CREATE INDEX task_project_index ON task (project_id)");
        }

        if (oldVersion < 83) {
            // The favorites copy further down joins FavoriteTask on this accountId column.
            database.execSQL("alter table account add column accountId INTEGER");
        }

        if (oldVersion < 84) {
            database.execSQL("CREATE INDEX task_composite_index ON task (project_id, taskId)");
        }

        // This runs after every raw SQL step and before the favorites copy, so the Favorite table
        // exists when the INSERT below writes into it.
        CupboardBuilder config = new CupboardBuilder(CupboardFactory.cupboard());
        config.registerEntityConverterFactory(createPersisterFactory());
        config.useAnnotations();
        // upgradeTables brings the Cupboard tables in line with their entities, creating missing
        // tables and adding missing columns.
        config.build().withDatabase(database).upgradeTables();

        if (oldVersion < 94)
        {
            // Only the signed-in account's favorites are copied. With no account id, the copy is
            // skipped.
            Integer AccountId = AccountSession.getAccountId( context );
            if (AccountId != null)
            {
                // AccountId is concatenated into the SQL as a number. Example with id 12 and a
                // FavoriteTask row with projectId 3 and taskId 8: fav_tmp gets userID 12, user
                // '{"id":12}', project '{"id":3}' and task '{"id":8}'. That is the JSON text
                // JsonFieldPersister reads back into Favorite's user, project and task.
                try
                {
                    // copy the old favorite tasks of this user into the Favorite table
                    database.execSQL("CREATE TABLE fav_tmp AS SELECT " +
                            AccountId + " AS userID, " +
                            "projectId, taskId, localTaskId, sortOrder, " +
                            "'{\"id\":' || " + AccountId + " || '}' AS user, " +
                            "'{\"id\":' || projectId || '}' AS project, " +
                            "'{\"id\":' || taskId || '}' AS task, " +
                             "createdAt, " +
                             "createdAt AS updatedAt " +
                             "FROM FavoriteTask ft INNER JOIN account a ON (" + AccountId + " = a.id) " +
                             "WHERE ft.accountId = a.accountId " +
                             "ORDER BY sortOrder DESC, createdAt;");
                    // fav_tmp is filled in ORDER BY order, so its ROWIDs run 1, 2, 3 in that order
                    // and ROWID - 1 gives displayOrder 0, 1, 2. The highest sortOrder comes first,
                    // and ties go to the earlier createdAt.
                    database.execSQL("INSERT INTO Favorite (userId, projectId, taskId, localTaskId, displayOrder, user, project, task, createdAt, updatedAt) " +
                            "SELECT userId, projectId, taskId, localTaskId, ROWID - 1, user, project, task, createdAt, updatedAt FROM fav_tmp;");
                    // The three statements share one catch, so a failure logs, skips the rest, and
                    // the upgrade goes on.
                    database.execSQL("DROP TABLE fav_tmp;");
                }
                catch (Exception exception) {
                    HarvestLog.loge(exception);
                }
            }
        }

        if (oldVersion < 95) {
            database.execSQL("ALTER TABLE expensecategory ADD COLUMN isActive SMALLINT");
            // isActive becomes the inverse of deactivated: a row with deactivated 1 gets isActive
            // 0, and a row with 0 gets 1.
            database.execSQL("UPDATE expensecategory SET isActive = NOT deactivated");
        }

        if (oldVersion < 96)
        {
            // default 1 lets every existing project be managed.
            database.execSQL("ALTER TABLE project ADD COLUMN canManage SMALLINT default 1");
        }

        if (oldVersion < 97) {
            // The older screens' account password and task flag. Databases the older version
            // created have the password, and those upgraded from 56 or earlier have the flag.
            try {
                database.execSQL("alter table account add column password TEXT");
            } catch (Exception e) {
                HarvestLog.loge(e);
            }
            try {
                database.execSQL("alter table task add column canCreateStuff INTEGER");
            } catch (Exception e) {
                HarvestLog.loge(e);
            }
        }
    }

    /**
     * Provides an optimized retrieval of tasks associated with a list of day entries without duplicate queries
     */
    public List<Task> getTasksForEntries(List<DayEntry> dayEntries) {
        // Empty input returns a new empty list without touching the database.
        if (dayEntries.isEmpty()) {
            return new ArrayList<Task>();
        }

        // Optimization that prevents having to plug in the same task ID twice in a complex query
        Set<Integer> taskIds = new HashSet<Integer>();

        QueryBuilder<Task, Integer> queryBuilder = getTaskDao().queryBuilder();

        try {
            Where where = queryBuilder.where();
            int count = 0;

            // This builds id = a OR id = b and so on, with one clause per distinct task id,
            // calling or() before every clause after the first. Example: entries with task ids 5,
            // 7 and 5, plus one with no task, give id = 5 OR id = 7 and a count of 2.
            for (DayEntry entry : dayEntries) {
                if (entry.getTask() != null && entry.getTask().getId() != null) {
                    Integer taskId = entry.getTask().getId();

                    if (!taskIds.contains(taskId)) {
                        if (count > 0) {
                            where = where.or();
                        }

                        where.eq("id", entry.getTask().getId());
                        taskIds.add(taskId);
                        count++;
                    }
                }
            }

            // count is 0 when no entry has a task with an id. No query runs in that case.
            if (count == 0) {
                // no task ids to query for
                return new ArrayList<Task>();
            } else {
                // Results come in database order, not in the entries' order, with one Task per
                // distinct id found.
                return getTaskDao().query(queryBuilder.prepare());
            }
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }

    }

    /**
     * Provides an optimized retrieval of projects associated with a list of entities (day entries and expenses)
     * without duplicate queries
     */
    public List<Project> getProjectsForEntities(List<PersistedEntity> entities) {
        if (entities.isEmpty()) {
            return new ArrayList<Project>();
        }

        Set<Integer> projectIds = new HashSet<Integer>();
        QueryBuilder<Project, Integer> queryBuilder = getProjectDao().queryBuilder();

        try {
            Where where = queryBuilder.where();
            int count = 0;

            // This uses the same OR chain as getTasksForEntries, over the projects of day entries
            // and expenses alike.
            for (PersistedEntity entity : entities) {
                if (entity.getProject() != null && entity.getProject().getId() != null) {
                    Integer projectId = entity.getProject().getId();

                    if (!projectIds.contains(projectId)) {
                        if (count > 0) {
                            where = where.or();
                        }

                        where.eq("id", projectId);
                        projectIds.add(projectId);
                        count++;
                    }
                }
            }

            if (count == 0) {
                // no project ids to query for
                return new ArrayList<Project>();
            } else {
                return getProjectDao().query(queryBuilder.prepare());
            }
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }

    public DayEntry getDayEntryById(Integer id) {
        try {
            // A missing id makes queryForId return null. The "not found" exception is raised only
            // for a SQLException.
            return getDayEntryDao().queryForId(id);
        } catch (SQLException e) {
            throw new ApiRuntimeException("DayEntry not found for " + id, e);
        }
    }

    public void setExpenseCategories(Collection<ExpenseCategory> categories) {
        // The map is built locally and swapped in at the end, so the field never points at a
        // half-filled map. A later category with a duplicate id replaces an earlier one.
        Map<Integer, ExpenseCategory> categoryCache = new HashMap<Integer, ExpenseCategory>();
        for (ExpenseCategory category : categories) {
            categoryCache.put(category.getId(), category);
        }
        this.categoryCache = categoryCache;
    }

    /**
     * date must match the stored spentAt text exactly. Rows flagged deleted are excluded; rows
     * whose deleted column is NULL (added by the upgrade from version 52) are kept.
     */
    public List<DayEntry> getDayEntriesForDate(String date) {
        QueryBuilder<DayEntry, Integer> queryBuilder = getDayEntryDao().queryBuilder();
        try {
            Where<DayEntry, Integer> where = queryBuilder.where();
            // prepare our sql for the dates we want to get entries from
            where.and(where.eq("spentAt", date), where.or(where.eq("deleted", false), where.isNull("deleted")));
            return getDayEntryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }

    public List<DayEntry> getDayEntriesForDates(List<String> dates) {
        QueryBuilder<DayEntry, Integer> queryBuilder = getDayEntryDao().queryBuilder();
        try {
            Where where = queryBuilder.where();
            int count = 0;
            // Builds spentAt = d1 OR spentAt = d2 and so on. The and(...) call below combines the
            // last two clauses on ORMLite's where stack, giving (the OR chain) AND (deleted =
            // false OR deleted IS NULL).
            for (String date : dates) {
                if (count > 0)
                    where = where.or();
                where.eq("spentAt", date);
                count++;
            }
            where.and(where.or(where.eq("deleted", false), where.isNull("deleted")), where);
            return getDayEntryDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }

    public List<Expense> getExpensesForDates(List<String> dates) {
        QueryBuilder<Expense, Integer> queryBuilder = getExpenseDao().queryBuilder();
        try {
            Where where = queryBuilder.where();
            int count = 0;
            // This is the same spentAt OR chain as getDayEntriesForDates, combined here with
            // deleted = false alone.
            for (String date : dates) {
                if (count > 0)
                    where = where.or();
                where.eq("spentAt", date);
                count++;
            }
            where.and(where.eq("deleted", false), where);
            return getExpenseDao().query(queryBuilder.prepare());
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }

    public Expense getExpenseById(Integer id) {
        try {
            // As with getDayEntryById, a missing id returns null, and the message is used only for
            // a SQLException.
            return getExpenseDao().queryForId(id);
        } catch (SQLException e) {
            throw new ApiRuntimeException("Expense not found for " + id, e);
        }
    }

    public ExpenseCategory getExpenseCategoryById(Integer id) {
        // A cached id is returned without a query, even when the cached value is null.
        if (categoryCache.containsKey(id))
            return categoryCache.get(id);

        try {
            ExpenseCategory category = getExpenseCategoryDao().queryForId(id);
            // The result is cached even when queryForId returns null for an unknown id.
            categoryCache.put(id, category);
            return category;
        } catch (SQLException e) {
            throw new ApiRuntimeException(e);
        }
    }

    public long countProjects() {
        try {
            return getProjectDao().countOf();
        }
        catch (SQLException e) {
            // Any SQLException is reported as 0 projects instead of being thrown.
            return 0;
        }
    }

    @Override
    public synchronized Dao getDao(Class clazz) {
        try {
            Dao dao = daoCache.get(clazz);
            if (dao == null) {
                dao = DaoManager.createDao(getConnectionSource(), clazz);
                daoCache.put(clazz, dao);
            }
            return dao;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        super.close();

        // The cache is cleared after closing, so no DAO created before close is handed out again.
        daoCache.clear();
    }

    private static String stackTraceToString(Throwable e) {
        // Returns null for null input, otherwise the full printed trace. onUpgrade uses it to log
        // drop failures.
        if (e == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.close();
        return sw.toString();
    }
}
