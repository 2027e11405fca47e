/*
 * Fetches one page of open or closed invoices and stores it locally, posting an InvoicePageResult
 * with the page and a state filter. Page 1 first deletes the stored invoices of that group, so a
 * refresh that starts at page 1 replaces them and later pages add to them. All pages share one
 * queue group and run one at a time. A missing session or an API exception posts a failure; other
 * throwables retry the job.
 */
package app.sync.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoicesPage;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.AppPreferences;
import app.model.InvoicePageResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Fetches a page of invoices from the server
 */
public class InvoicesPageTask extends BaseSyncTask {
    private final int pageNumber;
    private final int perPage;
    private final boolean openOnly;
    private final InvoicePageResult pageResult;

    public InvoicesPageTask(boolean open, int page, int size) {
        super(createParams());
        openOnly = open;
        pageNumber = page;
        perPage = size;
        pageResult = new InvoicePageResult();
        // 0 marks open invoices and 1 marks closed ones, matching openOnly.
        pageResult.stateFilter = open ? 0 : 1;
    }

    private static com.birbit.android.jobqueue.Params createParams() {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(500);
        params.groupBy("fetch-invoices");
        return params;
    }

    /**
     * Open covers the states open, draft and partial; closed covers paid and closed. Rows in any
     * other state are kept.
     */
    private void replaceInvoices(SQLiteDatabase db, boolean open) {
        if (open) {
            String where = "state = ? OR state = ? OR state = ?";
            String[] args = {"open", "draft", "partial"};
            nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).delete(Invoice.class, where, args);
        } else {
            String where = "state = ? OR state = ?";
            String[] args = {"paid", "closed"};
            nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).delete(Invoice.class, where, args);
        }
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(pageResult)) {
            return;
        }
        ApiClient.RestApi api = createRequest();
        // The request runs before the transaction, so a failed fetch never clears stored invoices.
        InvoicesPage response = ApiClient.execute(openOnly
                ? api.getOpenInvoices(pageNumber, perPage) : api.getClosedInvoices(pageNumber, perPage));
        boolean hasInvoices = false;
        SQLiteDatabase db = HarvestApplication.getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Only page 1 clears; for example, open page 2 of 3 just commits its invoices on top
            // of page 1's.
            if (pageNumber == 1) {
                replaceInvoices(db, openOnly);
            }

            for (Invoice inv : response.invoices) {
                inv.commit(db, true);
                // Set on the first invoice, so an empty page leaves it false.
                hasInvoices = true;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The preference is only ever turned on here, never back off.
        if (hasInvoices && !AppPreferences.hasInvoices(getApplicationContext())) {
            AppPreferences.setHasInvoices(getApplicationContext(), true);
        }
        pageResult.success = true;
        pageResult.page = response;
        postToMain(pageResult);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(pageResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
