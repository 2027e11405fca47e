package app.sync.tasks;

import com.fenvirio.app.reports.DateRange;
import com.fenvirio.models.Account;

import api.request.ReportRequest;
import api.request.SyncTask;
import api.request.TeamRequest;
import app.error.BaseApiException;
import app.model.TextResult;
import com.birbit.android.jobqueue.RetryConstraint;

/**
 * Executes reporting queries against the API
 */
public class ReportTask extends BaseSyncTask {
    private Account account;
    private DateRange reportType;
    private String clientName;
    private int range;
    private int mode;
    private final TextResult reportResult;

    /**
     * The DateRange argument goes to reportType and the model int to range.
     */
    public ReportTask(Account acc, int reportMode, DateRange range,
            String client, int model) {
        super(new com.birbit.android.jobqueue.Params(500));
        account = acc;
        reportType = range;
        clientName = client;
        this.range = model;
        mode = reportMode;
        reportResult = new TextResult();
    }

    /**
     * Mode 0 builds a ReportRequest, 1 a TeamRequest; other modes give null.
     */
    private SyncTask buildSource() {
        switch (mode) {
            case 0:
                return new ReportRequest(account, getApplicationContext(), range, clientName, reportType, null);
            case 1:
                return new TeamRequest(account, getApplicationContext(), reportType);
            default:
                return null;
        }
    }

    @Override
    public void onRun() throws Throwable {
        SyncTask request = buildSource();
        // With an unknown mode nothing is fetched or posted.
        if (request != null) {
            reportResult.index = mode;
            // A non-String result throws ClassCastException, which takes the RETRY branch.
            reportResult.text = (String) request.fetch();
            reportResult.success = true;
            postToMain(reportResult);
        }
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(Throwable error, int runCount, int maxRetries) {
        // API errors post a failed result; other throwables return RETRY without posting.
        if (error instanceof BaseApiException) {
            markFailed(reportResult, error);
            return RetryConstraint.CANCEL;
        }
        return RetryConstraint.RETRY;
    }

    @Override
    public void onAdded() {}

    @Override
    protected void onCancel(int runCount, Throwable error) {}
}
