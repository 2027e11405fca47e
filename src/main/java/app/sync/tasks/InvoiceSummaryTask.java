/*
 * Fetches the outstanding invoices summary, caches it in app preferences, and posts it in an
 * InvoiceSummaryResult. The job runs in its own queue group and as a single instance, so repeated
 * requests collapse instead of piling up. A missing session or an API exception posts a failure;
 * other throwables retry the job.
 */
package app.sync.tasks;

import com.fenvirio.models.v2.InvoicesStub;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.AppPreferences;
import app.model.InvoiceSummaryResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Fetches outstanding invoice summary information
 */
public class InvoiceSummaryTask extends BaseSyncTask {
    private final InvoiceSummaryResult summaryResult;

    public InvoiceSummaryTask() {
        super(createParams());
        summaryResult = new InvoiceSummaryResult();
    }

    private static com.birbit.android.jobqueue.Params createParams() {
        com.birbit.android.jobqueue.Params params = new com.birbit.android.jobqueue.Params(500);
        // The same string is passed to both groupBy() and singleInstanceBy().
        params.groupBy("fetch-invoice-summary");
        // singleInstanceBy lets the queue hold only one waiting copy, while groupBy runs the
        // copies one after another.
        params.singleInstanceBy("fetch-invoice-summary");
        return params;
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(summaryResult)) {
            return;
        }
        ApiClient.RestApi api = createRequest();
        InvoicesStub summary = ApiClient.execute(api.getOutstandingInvoices());
        // Cached before posting, so the preference already holds the latest summary when the event
        // arrives.
        AppPreferences.setOutstandingInvoicesSummary(getApplicationContext(), summary);
        summaryResult.success = true;
        summaryResult.summary = summary;
        postToMain(summaryResult);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(summaryResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
