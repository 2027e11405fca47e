/*
 * Asks the API for a new message draft for one invoice, choosing the kind through a query option
 * derived from messageType. It posts a MessageResult carrying the server's message and the
 * caller's request code. A missing session or an API exception posts a failure; other throwables
 * retry the job.
 */
package app.sync.tasks;

import com.fenvirio.models.v2.InvoiceMessage;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.MessageResult;
import com.birbit.android.jobqueue.RetryConstraint;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests a new invoice message of the given type
 */
public class InvoiceMessageTask extends BaseSyncTask {
    private final long invoiceId;
    private final int messageType;
    private final MessageResult messageResult;

    public InvoiceMessageTask(long id, int type, int code) {
        super(new com.birbit.android.jobqueue.Params(500));
        invoiceId = id;
        messageType = type;
        messageResult = new MessageResult();
        // The request code lets receivers match this result to their request.
        messageResult.requestCode = code;
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(messageResult)) {
            return;
        }
        Map<String, String> options = new HashMap<>();
        // Each known type sets one flag to 1; for example, type 1 sends {reminder=1}. Any other
        // type sends an empty map and still makes the request.
        switch (messageType) {
            case 0:
                options.put("normal", "1");
                break;
            case 1:
                options.put("reminder", "1");
                break;
            case 2:
                options.put("thank_you", "1");
                break;
        }

        ApiClient.RestApi api = createRequest();
        InvoiceMessage resp = ApiClient.execute(api.getNewMessages(invoiceId, options));
        messageResult.success = true;
        messageResult.message = resp;
        postToMain(messageResult);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(messageResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
