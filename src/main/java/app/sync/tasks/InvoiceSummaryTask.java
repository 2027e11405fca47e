package app.sync.tasks;

import com.fenvirio.models.v2.InvoicesStub;

import app.sync.ApiClient;
import app.error.BaseApiException;
import app.helper.AppPreferences;
import app.model.InvoiceSummaryResult;
import d.b.a.a.q;

/**
 * Fetches outstanding invoice summary information
 */
public class InvoiceSummaryTask extends BaseSyncTask {
    private final InvoiceSummaryResult summaryResult;

    public InvoiceSummaryTask() {
        super(createParams());
        summaryResult = new InvoiceSummaryResult();
    }

    private static d.b.a.a.o_2 createParams() {
        d.b.a.a.o_2 params = new d.b.a.a.o_2(500);
        // The same string is passed to both g() and l().
        params.g("fetch-invoice-summary");
        params.l("fetch-invoice-summary");
        return params;
    }

    @Override
    public void n() throws Throwable {
        ApiClient.HarvestApi api = createRequest();
        InvoicesStub summary = ApiClient.execute(api.getOutstandingInvoices());
        // Stored in preferences before the result is posted.
        AppPreferences.setOutstandingInvoicesSummary(b(), summary);
        summaryResult.success = true;
        summaryResult.summary = summary;
        postToMain(summaryResult);
    }

    @Override
    protected q s(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return q.e without posting.
        if (error instanceof BaseApiException) {
            markFailed(summaryResult, error);
            return q.f;
        }
        return q.e;
    }

    @Override
    public void l() {}

    @Override
    protected void m(int runCount, Throwable error) {}
}
