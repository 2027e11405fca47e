package api.request;

import android.content.Context;

import com.fenvirio.app.reports.DateRange;
import com.fenvirio.models.Account;

/**
 * The whole team's time over a date range, as the HTML page GET /reports/team answers.
 */
public class TeamRequest extends SyncTask {
    private final DateRange range;

    public TeamRequest(Account account, Context context, DateRange range) {
        super(account, context);
        this.range = range;
    }

    @Override
    protected String getUrlPath() {
        return "/reports/team?from=" + range.getStartDateKey() + "&to=" + range.getEndDateKey();
    }

    @Override
    String getContentType() {
        return "text/html";
    }

    @Override
    protected Object parseResponse(Object html) {
        return html;
    }
}
