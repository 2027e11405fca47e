/*
 * Fetches one invoice by id, writes it to the local database, and posts an InvoiceResult holding
 * the invoice and the caller's request code. A missing session or an API exception produces a
 * posted failure; other throwables retry the job.
 */
package app.sync.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.v2.Invoice;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.InvoiceResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Downloads a specific invoice from the server
 */
public class InvoiceDownloadTask extends BaseSyncTask {
    private final long invoiceId;
    private final InvoiceResult invoiceResult;

    public InvoiceDownloadTask(long id, int code) {
        super(new com.birbit.android.jobqueue.Params(500));
        invoiceId = id;
        invoiceResult = new InvoiceResult();
        invoiceResult.requestCode = code;
        // Filled in the constructor so that failure events also identify the invoice and the
        // request.
        invoiceResult.invoiceId = id;
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(invoiceResult)) {
            return;
        }
        // The database is opened before the request, but nothing is written unless an invoice
        // comes back.
        SQLiteDatabase db = HarvestApplication.getDatabaseHelper().getWritableDatabase();
        ApiClient.RestApi api = createRequest();
        Invoice invoice = ApiClient.execute(api.getInvoice(invoiceId));
        // A null invoice ends the job with no event posted at all.
        if (invoice != null) {
            // Stored before posting, so a receiver reading the database finds the invoice.
            invoice.commit(db, false);
            invoiceResult.success = true;
            invoiceResult.invoice = invoice;
            postToMain(invoiceResult);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runs, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(invoiceResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runs, Throwable error) {}
}
