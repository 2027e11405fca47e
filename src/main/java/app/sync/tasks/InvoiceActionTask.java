/*
 * Sends either a message or an action for one invoice to the API and posts an ActionResult tagged
 * with the caller's request code. The two public constructors choose which payload is set, and
 * onRun takes the message path whenever a message exists. API exceptions post a failed result and
 * cancel the job; other throwables retry it.
 */
package app.sync.tasks;

import com.fenvirio.models.v2.InvoiceAction;
import com.fenvirio.models.v2.InvoiceMessage;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.ActionResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Performs invoice actions on the server
 */
public class InvoiceActionTask extends BaseSyncTask {
    private final long invoiceId;
    private final InvoiceAction action;
    private final InvoiceMessage message;
    private final ActionResult actionResult;

    public InvoiceActionTask(long id, InvoiceMessage msg, int code) {
        // Leaves action null, so onRun posts the message.
        this(id, msg, (InvoiceAction) null, code);
    }

    public InvoiceActionTask(long id, InvoiceAction action, int code) {
        // Leaves message null, so onRun sends the action.
        this(id, (InvoiceMessage) null, action, code);
    }

    private InvoiceActionTask(long id, InvoiceMessage msg,
            InvoiceAction action, int code) {
        super(new com.birbit.android.jobqueue.Params(500));
        invoiceId = id;
        message = msg;
        this.action = action;
        actionResult = new ActionResult();
        // Copying the request code lets receivers match the posted result to their own request.
        actionResult.requestCode = code;
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(actionResult)) {
            return;
        }
        final ApiClient.RestApi client = createRequest();

        // The message takes priority; only a null message sends the action.
        if (message != null) {
            ApiClient.execute(client.postInvoiceMessage(invoiceId, message.toPostValue()));
        } else {
            ApiClient.execute(client.postInvoiceAction(invoiceId, action));
        }
        actionResult.success = true;
        postToMain(actionResult);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(actionResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
