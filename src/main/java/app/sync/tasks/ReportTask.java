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
    private DateRange dateRange;
    private String intervalType;
    private int userId;
    private int reportType;
    private final TextResult reportResult;

    public ReportTask(Account acc, int reportType, DateRange dateRange,
            String intervalType, int userId) {
        super(new com.birbit.android.jobqueue.Params(500));
        account = acc;
        this.dateRange = dateRange;
        this.intervalType = intervalType;
        this.userId = userId;
        this.reportType = reportType;
        reportResult = new TextResult();
    }

    /**
     * Report type 0 builds a ReportRequest, 1 a TeamRequest; other types give null.
     */
    private SyncTask buildSource() {
        switch (reportType) {
            case 0:
                return new ReportRequest(account, getApplicationContext(), userId, intervalType, dateRange, null);
            case 1:
                return new TeamRequest(account, getApplicationContext(), dateRange);
            default:
                return null;
        }
    }

    @Override
    public void onRun() throws Throwable {
        SyncTask request = buildSource();
        // With an unknown report type nothing is fetched or posted.
        if (request != null) {
            reportResult.reportType = reportType;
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
