/*
 * Submits one payment for an invoice and posts a PaymentResult tagged with the caller's request
 * code. The result carries no payment data, only success or the error. A missing session or an API
 * exception posts a failure, and other throwables retry the job.
 */
package app.sync.tasks;

import com.fenvirio.models.v2.InvoicePayment;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.PaymentResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Processes an invoice payment transaction
 */
public class InvoicePaymentTask extends BaseSyncTask {
    private final long invoiceId;
    private final InvoicePayment payment;
    private final PaymentResult paymentResult;

    public InvoicePaymentTask(long id, InvoicePayment pay, int code) {
        super(new com.birbit.android.jobqueue.Params(500));
        invoiceId = id;
        payment = pay;
        paymentResult = new PaymentResult();
        // The request code is set here so that failure events also carry it.
        paymentResult.requestCode = code;
    }

    @Override
    public void onRun() throws Throwable {
        if (failWithoutSession(paymentResult)) {
            return;
        }
        ApiClient.RestApi api = createRequest();
        ApiClient.execute(api.createPayment(invoiceId, payment));
        // Reached only if execute returns without throwing; the response body is not kept.
        paymentResult.success = true;
        postToMain(paymentResult);
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(paymentResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
