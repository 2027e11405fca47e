package api.request;

import android.content.Context;

import com.fenvirio.app.reports.DateRange;
import com.fenvirio.models.Account;

/**
 * The time report of one user over a date range, grouped by interval ("week", "month", ...), as
 * the HTML page GET /reports/time answers.
 */
public class ReportRequest extends SyncTask {
    private final int userId;
    private final String intervalType;
    private final DateRange range;
    private final String extraQuery;

    /**
     * extraQuery, when given, is appended to the query as it is (e.g. "project_id=5").
     */
    public ReportRequest(Account account, Context context, int userId, String intervalType, DateRange range,
                         String extraQuery) {
        super(account, context);
        this.userId = userId;
        this.intervalType = intervalType;
        this.range = range;
        this.extraQuery = extraQuery;
    }

    @Override
    protected String getUrlPath() {
        return "/reports/time?user_id=" + userId + "&interval=" + intervalType
                + "&from=" + range.getStartDateKey() + "&to=" + range.getEndDateKey()
                + (extraQuery != null ? "&" + extraQuery : "");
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
