package api.request;

import android.content.Context;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;

import app.error.BaseApiException;
import app.error.ParseFailureException;
import app.xml.parse.EntryXmlParser;
import app.xml.parse.XmlUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends one local day entry to POST /hc/day_entry (created when its id is "local-N", deleted with
 * destroyed, a new local project or task named inline) and saves the server's copy over the local
 * row.
 */
public class DayEntrySync2 extends SyncTask {
    static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");

    private final Account account;
    private final DayEntry entry;

    private DayEntrySync2(Account account, Context context, DayEntry entry) {
        super(account, context);
        this.account = account;
        this.entry = entry;
    }

    /**
     * An entry deleted before it ever reached the server is only dropped locally. A null result
     * (no account or token, or a failure SyncTask swallows) leaves the local row as it is.
     */
    public static void submitEntry(Account account, Context context, DayEntry entry) throws BaseApiException {
        if (entry.isDeleted() && entry.onlyOnServer()) {
            HarvestApplication.getDatabaseHelper().saveEntity(entry, true);
            return;
        }

        DayEntry serverCopy = (DayEntry) new DayEntrySync2(account, context, entry).fetch();
        if (serverCopy != null) {
            syncSavedEntry(context, serverCopy, entry);
        }
    }

    /**
     * In the manner of Expense.sync: a deleted entry (or one the server reports destroyed) goes;
     * otherwise the server copy takes the local key and the fields the server does not send, and
     * references to a local project move to the server's project.
     */
    public static void syncSavedEntry(Context context, DayEntry serverCopy, DayEntry local) {
        HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
        if (local.isDeleted() || serverCopy.getId() == null) {
            helper.saveEntity(local, true);
            return;
        }

        Integer localProjectId = local.getProject() != null ? local.getProject().getId() : null;
        serverCopy.setLocalId(local.getLocalId());
        serverCopy.setLocalUUID(local.getLocalUUID());
        local.copyNonSyncedDataTo(serverCopy);
        helper.saveEntity(serverCopy);
        if (localProjectId != null) {
            serverCopy.invalidateLocalProject(localProjectId);
        }
    }

    @Override
    protected String getUrlPath() {
        return "/hc/day_entry";
    }

    @Override
    void decorateRequest(Request.Builder builder) {
        super.decorateRequest(builder);
        builder.post(RequestBody.create(XML, serialize()));
    }

    @Override
    protected Object parseResponse(Object document) throws BaseApiException {
        Element element = XmlUtils.findElement(((Document) document).getDocumentElement(), "day_entry");
        try {
            return element != null ? EntryXmlParser.parseDayEntry(element) : null;
        } catch (SQLException e) {
            throw new ParseFailureException(e);
        }
    }

    private String serialize() {
        StringBuilder xml = new StringBuilder("<day_entry>\n");
        appendId(xml, entry.getId(), entry.getLocalId(), entry.isDeleted());
        Project project = entry.getProject();
        appendProject(xml, project);
        Task task = entry.getTask();
        if (task != null) {
            append(xml, "task_id", task.getTaskId());
            if (task.getTaskId() == null) {
                append(xml, "task_name", task.getName());
                append(xml, "task_billable", task.getBillable());
            }
        }
        append(xml, "started_at", entry.getStartedAt());
        append(xml, "ended_at", entry.getEndedAt());
        if (!account.isTimestampTimers()) {
            // Truncated to two decimals, e.g. 1.239 gives 1.23.
            double hours = new BigDecimal(Float.toString(entry.getDisplayHours())).setScale(2, RoundingMode.FLOOR).doubleValue();
            append(xml, "hours", new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US)).format(hours));
        }
        append(xml, "spent_at", entry.getSpentAt());
        append(xml, "notes", entry.getNotes() != null ? entry.getNotes().trim() : "");
        append(xml, "timer_state", entry.isTimerActive() ? "running" : "stopped");
        append(xml, "local_uuid", entry.getLocalUUID());
        append(xml, "updated_at", formatUpdatedAt(entry.getUpdatedAt()));
        return xml.append("</day_entry>").toString();
    }

    static void appendId(StringBuilder xml, Integer id, Integer localId, boolean deleted) {
        append(xml, "id", id != null ? String.valueOf(id) : "local-" + localId);
        if (deleted) {
            append(xml, "destroyed", "true");
        }
    }

    /**
     * A project made on the device carries its name, code and client name so the server can make
     * it (and its client when that has no id yet).
     */
    static void appendProject(StringBuilder xml, Project project) {
        if (project == null) {
            return;
        }
        append(xml, "client_id", project.getClientId());
        append(xml, "project_id", project.getId());
        if (project.isLocalUpdate()) {
            append(xml, "project_name", project.getName());
            append(xml, "project_code", project.getCode());
            append(xml, "client_name", project.getClient());
        }
    }

    /**
     * Null values are left out.
     */
    static void append(StringBuilder xml, String name, Object value) {
        if (value != null) {
            xml.append('<').append(name).append('>')
                    .append(StringEscapeUtils.escapeXml10(String.valueOf(value)))
                    .append("</").append(name).append(">\n");
        }
    }

    /**
     * e.g. "Mon, 08 Jan 2024 10:30:00 +0000"; null when the entity has no update time.
     */
    static String formatUpdatedAt(Date updatedAt) {
        if (updatedAt == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +0000", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(updatedAt);
    }
}
