/*
 * Sends one expense as an XML body, or as a multipart form when a receipt file is attached. The
 * server's reply is parsed into an Expense. fetch skips the network for an expense deleted before
 * it ever got an id. Otherwise SyncTask's fetch calls decorateRequest, which serializes the
 * expense at that moment, and then parseResponse.
 */
package api.request;

import android.content.Context;

import com.fenvirio.models.Account;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;

import app.error.BaseApiException;
import app.xml.parse.EntryXmlParser;
import app.xml.parse.XmlUtils;

import java.io.File;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends one expense to POST /hc/expense: the expense XML, or with a receipt file a multipart form
 * with the parts "expense" (the XML) and "receipt" (the file). fetch() gives the server's copy,
 * or null when the expense is gone.
 */
public class ExpenseRequest extends SyncTask {
    /**
     * Read only when the request is built, so changes made between construction and fetch are
     * sent.
     */
    private final Expense expense;

    public ExpenseRequest(Account account, Context context, Expense expense) {
        super(account, context);
        this.expense = expense;
    }

    /**
     * An expense deleted before it reached the server needs no request.
     */
    @Override
    public Object fetch() throws BaseApiException {
        if (expense.isDeleted() && expense.getId() == null) {
            // The same null that a reply without an expense element gives, so callers treat both
            // as gone.
            return null;
        }
        return super.fetch();
    }

    @Override
    protected String getUrlPath() {
        return "/hc/expense";
    }

    @Override
    void decorateRequest(Request.Builder builder) {
        super.decorateRequest(builder);
        // Built once and used either as the whole body or as the form's "expense" part.
        RequestBody xml = RequestBody.create(DayEntrySync2.XML, serialize());
        File receipt = expense.getImg() != null ? new File(expense.getImg()) : null;

        // A missing file and a deleted expense both fall back to the plain XML body, so no receipt
        // is uploaded for either.
        if (receipt != null && receipt.exists() && !expense.isDeleted()) {
            // Guessed from the file name, for example "r.jpg" gives image/jpeg; an unknown
            // extension gives application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(receipt.getName());
            MultipartBody.Builder form = new MultipartBody.Builder();
            form.setType(MultipartBody.FORM);
            form.addFormDataPart("expense", null, xml);
            form.addFormDataPart("receipt", receipt.getName(),
                    RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), receipt));
            builder.post(form.build());
        } else {
            builder.post(xml);
        }
    }

    @Override
    protected Object parseResponse(Object document) throws BaseApiException {
        // Searches under the root for an expense element; when there is none, the result is null.
        Element element = XmlUtils.findElement(((Document) document).getDocumentElement(), "expense");
        return element != null ? EntryXmlParser.parseExpense(element) : null;
    }

    /**
     * The units when the category is priced per unit, otherwise the total cost.
     */
    private String serialize() {
        StringBuilder xml = new StringBuilder("<expense>\n");
        DayEntrySync2.appendId(xml, expense.getId(), expense.getLocalId(), expense.isDeleted());
        // Null notes still send an empty notes element, so the server can clear them.
        DayEntrySync2.append(xml, "notes", expense.getNotes() != null ? expense.getNotes().trim() : "");
        ExpenseCategory category = expense.getExpenseCategory();
        // Exactly one of units and total_cost is sent. With a unit price, units alone; otherwise
        // the total formatted with two decimals, 12.5 giving "12.50".
        if (category != null && category.getUnitPrice() != null) {
            DayEntrySync2.append(xml, "units", expense.getUnits());
        } else {
            DayEntrySync2.append(xml, "total_cost", new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(expense.getTotalCost()));
        }
        DayEntrySync2.appendProject(xml, expense.getProject());
        // With no category, the element is left out, since append drops null values.
        DayEntrySync2.append(xml, "expense_category_id", category != null ? category.getId() : null);
        DayEntrySync2.append(xml, "spent_at", expense.getSpentAt());
        DayEntrySync2.append(xml, "billable", expense.isBillable());
        DayEntrySync2.append(xml, "local_uuid", expense.getLocalUUID());
        // UTC text, left out when the expense has no update time.
        DayEntrySync2.append(xml, "updated_at", DayEntrySync2.formatUpdatedAt(expense.getUpdatedAt()));
        return xml.append("</expense>").toString();
    }
}
