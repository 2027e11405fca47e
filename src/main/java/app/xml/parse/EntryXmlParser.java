/*
 * Turns DOM elements from the XML API into DayEntry and Expense models, and derives a currency
 * code from a client summary. Both parsers first fill the shared fields (id, timestamps, notes,
 * project, spent-at, user) through one helper, then read their own tags through XmlUtils. XmlUtils
 * lookups try a dashed tag name first and then its underscored form.
 */
package app.xml.parse;

import com.fenvirio.models.DayEntry;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.models.PersistedEntity;
import com.fenvirio.models.Project;
import com.fenvirio.models.Task;

import app.core.helper.TimeStringPadder;

import java.sql.SQLException;

import org.w3c.dom.Element;

public class EntryXmlParser {

    /**
     * Extracts the currency code from the text following "- " in the summary, defaulting to USD.
     */
    public static String parseCurrency(String summary) {
        // "Acme - EUR" gives idx 4, and "EUR" is searched. Without "- ", the whole summary is
        // searched. A null summary throws.
        int idx = summary.indexOf("- ");
        String afterClient = idx >= 0 ? summary.substring(idx + 2) : summary;
        String currency = TimeStringPadder.extractCurrencyCode(afterClient);
        if (currency == null) {
            currency = "USD";
        }

        return currency;
    }

    private static void populateCommonFields(PersistedEntity entity, Element el) {
        Boolean destroyed = XmlUtils.getBooleanValue(el, "destroyed");
        // A destroyed element leaves every shared field unset, including id. parseExpense turns
        // the null id into a null result, while parseDayEntry goes on filling the entry.
        if (destroyed != null && destroyed) return;
        entity.setId(XmlUtils.getInteger(el, "id"));
        // Names are built with '-', so each lookup tries the dashed tag and then falls back to the
        // underscored one.
        entity.setUpdatedAtString(XmlUtils.getText(el, "updated" + '-' + "at"));
        entity.setCreatedAtString(XmlUtils.getText(el, "created" + '-' + "at"));
        entity.setNotes(XmlUtils.getText(el, "notes"));
        Integer projectId = XmlUtils.getInteger(el, "project" + '-' + "id");
        // Without a project id, the entity's project is left untouched.
        if (projectId != null) entity.setProject(new Project(projectId));
        entity.setSpentAt(XmlUtils.getText(el, "spent" + '-' + "at"));
        entity.setUserId(XmlUtils.getInteger(el, "user" + '-' + "id"));
    }

    public static DayEntry parseDayEntry(Element dayEntryNode) throws SQLException {
        DayEntry entry = new DayEntry();
        populateCommonFields(entry, dayEntryNode);

        entry.setClient(XmlUtils.getText(dayEntryNode, "client"));
        entry.setProjectName(XmlUtils.getText(dayEntryNode, "project"));
        entry.setTaskName((XmlUtils.getText(dayEntryNode, "task")));
        entry.setHours(XmlUtils.getFloat(dayEntryNode, "hours"));

        // These names already use underscores, so no fallback applies. The local Task is looked up
        // only when both ids are present, but the raw server task id is stored in every case, even
        // when null.
        Integer serverProjectId = XmlUtils.getInteger(dayEntryNode, "project_id");
        Integer serverTaskId = XmlUtils.getInteger(dayEntryNode, "task_id");
        if (serverProjectId != null && serverTaskId != null) {
            entry.setTask(Task.getTaskForServerId(serverProjectId, serverTaskId));
        }
        entry.setResponseTaskId(serverTaskId);

        entry.initTimerWithString(XmlUtils.getText(dayEntryNode, "timer_started_at"));
        // trimToNull turns empty or whitespace-only times into null.
        entry.setStartedAt(org.apache.commons.lang3.StringUtils.trimToNull(XmlUtils.getText(dayEntryNode, "started_at")));
        entry.setEndedAt(org.apache.commons.lang3.StringUtils.trimToNull(XmlUtils.getText(dayEntryNode, "ended_at")));

        // getBoolean gives false when the tag is missing or has no text.
        entry.setLocked(XmlUtils.getBoolean(dayEntryNode, "is_locked"));
        entry.setLockedReason(XmlUtils.getText(dayEntryNode, "locked_reason"));
        entry.setClosed(XmlUtils.getBoolean(dayEntryNode, "is_closed"));
        return entry;
    }

    public static Expense parseExpense(Element expenseNode) {
        Expense expense = new Expense();

        populateCommonFields(expense, expenseNode);
        // An expense with no id (which includes any marked destroyed) or one reporting isDeleted
        // yields null instead of a model.
        if (expense.getId() == null || expense.isDeleted()) return null;
        expense.setExpenseCategory(new ExpenseCategory(XmlUtils.getInteger(expenseNode, "expense" + '-' + "category" + '-' + "id")));
        expense.setBilled(XmlUtils.getBoolean(expenseNode, "is" + '-' + "billed"));
        expense.setClosed(XmlUtils.getBoolean(expenseNode, "is" + '-' + "closed"));
        // getDouble yields null for a missing or nil total, and throws NumberFormatException on
        // non-numeric text.
        expense.setTotalCost(XmlUtils.getDouble(expenseNode, "total" + '-' + "cost"));
        expense.setUnits(XmlUtils.getDouble(expenseNode, "units"));
        expense.setHasReceipt(XmlUtils.getBoolean(expenseNode, "has" + '-' + "receipt"));
        expense.setReceiptUrl(XmlUtils.getText(expenseNode, "receipt" + '-' + "url"));
        expense.setLocked(XmlUtils.getBoolean(expenseNode, "is" + '-' + "locked"));
        expense.setLockedReason(XmlUtils.getText(expenseNode, "locked" + '-' + "reason"));
        expense.setBillable(XmlUtils.getBoolean(expenseNode, "billable"));

        return expense;
    }

}
