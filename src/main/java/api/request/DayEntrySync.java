/*
 * Brings one day's time entries and its approval state in line with the server. The ISO date
 * string becomes the path /daily/<day-of-year>/<year>?slim=1. While the request is being built,
 * decorateRequest may first run a DailySync and store the server's company version. parseResponse
 * then runs one database transaction that saves every returned entry, deletes local entries the
 * server no longer lists and stores the approval. Only after that does it show a timer
 * notification and broadcast the entry whose timer is running, if there is one.
 */
package api.request;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.Approval;
import com.fenvirio.models.DayEntry;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.SyncStubDayEntry;

import app.format.DateFormats;

import app.error.BaseApiException;
import app.helper.NotificationHelper;
import app.sync.DailySync;
import app.xml.parse.DateUtils;
import app.xml.parse.XmlUtils;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.Request;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DayEntrySync extends SyncTask {
    private String date;
    private Account account;
    private String serverCompanyVersion = null;
    /**
     * This is set only by the week-number constructor, so a task built from a date string never
     * triggers the company sync in decorateRequest.
     */
    private boolean needsCompanyUpdate;

    public DayEntrySync(Account account, Context context, String date) {
        super(account, context);
        this.date = date;
        this.account = account;
    }

    /**
     * The week number goes through DateFormats.dateForWeek to get the date. The cache check runs
     * once here, so needsCompanyUpdate reflects the account's company version at construction
     * time.
     */
    public DayEntrySync(Account account, Context context, Integer weekNumber, String serverCompanyVersion) {
        this(account, context, DateFormats.dateForWeek(weekNumber.intValue()));
        this.serverCompanyVersion = serverCompanyVersion;

        if (isCompanyCacheOutdated()) {
            needsCompanyUpdate = true;
        } else {
            needsCompanyUpdate = false;
        }
    }

    @Override
    protected boolean shouldForceLoginOnFailure() {
        return true;
    }
    /**
     * This static variant sends the same action and one-date list but no ACTIVE_TIMER extra. It
     * goes straight to LocalBroadcastManager, since it has no task instance to dispatch through.
     */
    public static void broadcastDailyUpdated(Context context, String forDate) {
        Intent intent = new Intent("ACTION_GET_DAILY_UPDATED");
        ArrayList<String> forDateList = new ArrayList<String>();
        forDateList.add(forDate);
        intent.putExtra("FOR_DATE_LIST", forDateList);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context)
                .sendBroadcast(intent);
    }

    private void broadcastActiveTimer(DayEntry entry) {
        Intent intent = new Intent("ACTION_GET_DAILY_UPDATED");
        ArrayList<String> forDateList = new ArrayList<String>();
        forDateList.add(date);
        intent.putExtra("FOR_DATE_LIST", forDateList);
        // entry is null when no returned entry has an active timer, so receivers must cope with a
        // null ACTIVE_TIMER value.
        intent.putExtra("ACTIVE_TIMER", entry);
        dispatch(intent);
    }

    /**
     * When the response has no approval element, nothing is written and the stored approval stays
     * as it was.
     */
    private void syncApproval(Element dailyElement) throws SQLException {
        Element approvalElement = XmlUtils.findElement(dailyElement, "approval");

        if (approvalElement != null) {
            Approval approval = new Approval();
            approval.setPeriodStart(approvalElement.getAttribute("period_start"));
            approval.setPeriodEnd(approvalElement.getAttribute("period_end"));
            approval.setAnyApproved(XmlUtils.getBooleanAttribute(approvalElement, "any_approved"));
            approval.setAllApproved(XmlUtils.getBooleanAttribute(approvalElement, "all_approved"));
            approval.setPending(XmlUtils.getBooleanAttribute(approvalElement, "pending"));

            approval.sync();
        }
    }

    /**
     * Local entries for the date are keyed by id. Each entry in the reply is saved and its id
     * removed from the map, so whatever is left was not returned by the server and becomes a
     * deletion candidate. If several returned entries have an active timer, the last one in
     * document order is returned.
     */
    private DayEntry syncDayEntries(Element dailyElement) throws SQLException {
        List<DayEntry> oldEntries = DayEntry.getEntriesForDay(date);
        Map<Integer, DayEntry> localEntriesMap = new HashMap<Integer, DayEntry>();

        for (DayEntry oldEntry : oldEntries) {
            // Entries flagged onlyOnServer never enter the map, so they are never deleted here.
            if (oldEntry.onlyOnServer()) {
                continue;
            }

            localEntriesMap.put(oldEntry.getId(), oldEntry);
        }

        Element dayElement = XmlUtils.findElement(dailyElement, "day_entries");
        // getElementsByTagName matches day_entry at any depth below day_entries, not only direct
        // children.
        NodeList elements = dayElement.getElementsByTagName("day_entry");
        DayEntry activeEntry = null;

        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            DayEntry entry = DayEntry.saveDayEntry(element);
            localEntriesMap.remove(entry.getId());

            if (entry.isTimerActive()) {
                activeEntry = entry;
            }
        }

        Date now = new Date();

        // Local entries missing from the response are deleted unless changed in the last 30 seconds
        for (DayEntry onDelete : localEntriesMap.values()) {
            // For example, an entry updated 10 s ago is kept and one updated 45 s ago is deleted.
            // Math.abs also keeps entries whose timestamp lies up to 30 s in the future.
            if (Math.abs(onDelete.getUpdatedAt().getTime() - now.getTime()) > 30 * 1000) {
                HarvestApplication.getDatabaseHelper().getDayEntryDao().delete(onDelete);
            }
        }

        // This runs after the deletes and still inside the transaction that parseResponse opens.
        SyncStubDayEntry.commit(date);

        return activeEntry;
    }

    private String getDailyPath() {
        Calendar calendar = parseDate();

        // DAY_OF_YEAR counts from 1 and is read in the device's default time zone and calendar.
        return "/daily/" + calendar.get(Calendar.DAY_OF_YEAR) + "/" + calendar.get(Calendar.YEAR);
    }

    private boolean isCompanyCacheOutdated() {
        // A null local version always counts as outdated. A null server version with a non-null
        // local one also fails equals and counts as outdated.
        if(account.getCompanyVersion() != null && account.getCompanyVersion().equals(serverCompanyVersion)) {
            HarvestLog.logv("Company cache still valid, version = " + serverCompanyVersion);

            return false;
        } else {
            HarvestLog.logv("Company cache out of date, local version = " + account.getCompanyVersion() + ", server version = " + serverCompanyVersion);

            return true;
        }
    }

    /**
     * A malformed date string surfaces as an unchecked RuntimeException while the path is being
     * built.
     */
    private Calendar parseDate() {
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(DateUtils.parseIsoDate(date));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        return calendar;
    }

    protected String getUrlPath() {
        return getDailyPath() + "?slim=1";
    }

    protected Object parseResponse(final Object obj) {
        DayEntry activeEntry = null;

        try {
            HarvestDatabaseHelper helper = HarvestApplication.getDatabaseHelper();
            // Entries and approval are written in one transaction, so an exception in either rolls
            // back both. The SQLException is then rethrown unchecked.
            activeEntry = helper.createTransactionManager().callInTransaction(new Callable<DayEntry>() {
                @Override
                public DayEntry call() throws Exception {
                    Element dailyElement = ((Document) obj).getDocumentElement();

                    final DayEntry activeEntry = syncDayEntries(dailyElement);

                    syncApproval(dailyElement);

                    return activeEntry;
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // These run after the transaction has finished, so listeners that reload from the database
        // see the new rows.
        NotificationHelper.showTimerIfActive(getContext(), activeEntry);
        broadcastActiveTimer(activeEntry);

        // The sync works only through side effects, so callers always receive null.
        return null;
    }

    @Override
    void decorateRequest(Request.Builder builder) {
        super.decorateRequest(builder);

        // The company sync runs synchronously before the daily request goes out. If it fails, the
        // RuntimeException aborts the request and the company version is not stored.
        if (needsCompanyUpdate) {
            try {
                new DailySync(getContext(), account).sync();
                account.updateAccountCompanyVersion(serverCompanyVersion);
            } catch (BaseApiException e) {
                HarvestLog.logi("GDR <<<<<< throwing exception >>>>>>>");
                throw new RuntimeException(e);
            }
        }
    }
}
