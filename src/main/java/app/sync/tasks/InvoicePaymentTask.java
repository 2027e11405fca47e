package app.sync.tasks;

import com.fenvirio.models.v2.InvoicePayment;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.PaymentResult;
import d.b.a.a.q;

/**
 * Processes an invoice payment transaction
 */
public class InvoicePaymentTask extends BaseSyncTask {
    /**
     * Runs without the session check the favorite tasks use.
     */
    private final long invoiceId;
    private final InvoicePayment payment;
    private final PaymentResult paymentResult;

    public InvoicePaymentTask(long id, InvoicePayment pay, int code) {
        super(new d.b.a.a.o_2(500));
        invoiceId = id;
        payment = pay;
        paymentResult = new PaymentResult();
        // Echoed back unchanged so receivers can match the result.
        paymentResult.statusCode = code;
    }

    @Override
    public void n() throws Throwable {
        ApiClient.HarvestApi api = createRequest();
        ApiClient.execute(api.createPayment(invoiceId, payment));
        paymentResult.success = true;
        postToMain(paymentResult);
    }

    @Override
    protected q s(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return q.e without posting.
        if (error instanceof BaseApiException) {
            markFailed(paymentResult, error);
            return q.f;
        }
        return q.e;
    }

    @Override
    public void l() {}

    @Override
    protected void m(int runCount, Throwable error) {}
}
