/*
 * Downloads every page of expense categories, then swaps the stored categories for the downloaded
 * set in one ORMLite transaction and records the update time in preferences. All pages are fetched
 * before the database is touched, so a failing request leaves the old categories intact. Unlike
 * most tasks here, it checks no session and posts no result, and any throwable cancels the job.
 */
package app.sync.tasks;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.ExpenseCategory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.AppPreferences;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Synchronizes expense categories from the server
 */
public class ExpenseCategorySyncTask extends BaseSyncTask {

    public ExpenseCategorySyncTask() {
        super(new com.birbit.android.jobqueue.Params(500));
    }

    /**
     * Fetches all expense categories from the API
     */
    private List<ExpenseCategory> fetchAllCategories() throws BaseApiException {
        List<ExpenseCategory> allCategories = new ArrayList<>();
        // Paging starts at 1 and follows each response's nextPage until it is null; for example,
        // nextPage 2 and then null means two requests.
        Integer nextPage = 1;

        while (nextPage != null) {
            // A new RestApi is created for each page.
            ExpenseCategory.ResponseList resp = ApiClient.execute(
                    createRequest().getExpenseCategories(nextPage));
            allCategories.addAll(resp.expenseCategories);
            nextPage = resp.nextPage;
        }
        return allCategories;
    }

    @Override
    public void onRun() throws Throwable {
        final List<ExpenseCategory> categories = fetchAllCategories();
        final HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();

        // callInTransaction rolls back if call throws, so a failed insert restores the deleted
        // rows.
        dbHelper.createTransactionManager().callInTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Dao<ExpenseCategory, Integer> dao = dbHelper.getExpenseCategoryDao();

                // Clear existing categories and insert new ones
                DeleteBuilder<ExpenseCategory, Integer> deleteBuilder = dao.deleteBuilder();
                dao.delete(deleteBuilder.prepare());

                List<ExpenseCategory> insertedCategories = new ArrayList<>();
                for (ExpenseCategory category : categories) {
                    dao.create(category);
                    insertedCategories.add(category);
                }

                // The helper receives the full inserted list, because any create failure throws
                // first and skips this call.
                dbHelper.setExpenseCategories(insertedCategories);
                return null;
            }
        });

        // Runs only after the transaction commits, so the timestamp never marks a failed sync.
        AppPreferences.setExpenseCategoriesLastUpdate(
                getApplicationContext(), System.currentTimeMillis());
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // Every failure returns CANCEL and posts nothing.
        return RetryConstraint.CANCEL;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
