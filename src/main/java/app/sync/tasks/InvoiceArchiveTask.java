package app.sync.tasks;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.model.RecordResult;
import d.b.a.a.q;

public class InvoiceArchiveTask extends BaseSyncTask {
    private final long invoiceId;
    private final long clientId;
    private final RecordResult recordResult;

    public InvoiceArchiveTask(long id, long client) {
        super(new d.b.a.a.o_2(500));
        invoiceId = id;
        clientId = client;
        recordResult = new RecordResult();
        // The invoice id travels back in the favoriteId field.
        recordResult.favoriteId = invoiceId;
    }

    @Override
    public void n() throws Throwable {
        ApiClient.HarvestApi api = createRequest();
        ApiClient.execute(api.deletePayment(invoiceId, clientId));
        recordResult.success = true;
        postToMain(recordResult);
    }

    @Override
    protected q s(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed RecordResult; other throwables return q.e without posting.
        if (error instanceof BaseApiException) {
            markFailed(recordResult, error);
            return q.f;
        }
        return q.e;
    }

    @Override
    public void l() {}

    @Override
    protected void m(int runCount, Throwable error) {}
}
