package api.request;

import android.content.Context;

import com.fenvirio.models.Account;

import app.xml.parse.XmlUtils;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Document;

/**
 * Submits the user's timesheet of one period (the first and last day of a week, yyyy-MM-dd) for
 * approval: POST /hc/approval. The answer is the period's approval element, as the daily call
 * carries it; fetch() gives its pending flag.
 */
public class ApprovalRequest extends SyncTask {
    private final String periodStart;
    private final String periodEnd;

    public ApprovalRequest(Account account, Context context, String periodStart, String periodEnd) {
        super(account, context);
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    @Override
    protected String getUrlPath() {
        return "/hc/approval";
    }

    @Override
    void decorateRequest(Request.Builder builder) {
        super.decorateRequest(builder);
        builder.post(RequestBody.create(DayEntrySync2.XML, "<approval><period_start>" + periodStart
                + "</period_start><period_end>" + periodEnd + "</period_end></approval>"));
    }

    @Override
    protected Object parseResponse(Object document) {
        return XmlUtils.getBooleanAttribute(((Document) document).getDocumentElement(), "pending");
    }
}
