/*
 * Calls the API's deletePayment with an invoice id and a client id, then posts a RecordResult
 * naming that invoice. A missing session posts a failed result. API exceptions also post a failed
 * result and cancel the job, while other throwables retry it without posting.
 */
package app.sync.tasks;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.RecordResult;
import com.birbit.android.jobqueue.RetryConstraint;

public class InvoiceArchiveTask extends BaseSyncTask {
    private final long invoiceId;
    private final long clientId;
    private final RecordResult recordResult;

    public InvoiceArchiveTask(long id, long client) {
        super(new com.birbit.android.jobqueue.Params(500));
        invoiceId = id;
        clientId = client;
        recordResult = new RecordResult();
        // Set up front so that both success and failure events carry the invoice id.
        recordResult.invoiceId = invoiceId;
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(recordResult)) {
            return;
        }
        ApiClient.RestApi api = createRequest();
        // Success is posted only if execute returns without throwing.
        ApiClient.execute(api.deletePayment(invoiceId, clientId));
        recordResult.success = true;
        postToMain(recordResult);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed RecordResult; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(recordResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
