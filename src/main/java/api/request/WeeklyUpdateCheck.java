/*
 * Asks the server, through a JSON request to /time/weekly/check_for_updates, for the current
 * timesheet and company versions and decides whether to resync one week. The account is refetched
 * when its company version differs or its last update is over two hours old. A week sync then runs
 * in three cases: the week is not current and forceRefresh is set, either version differs from the
 * account's, or refreshWhenUpToDate is set. Otherwise only the week's sync stub is committed.
 * useTimesheetApi picks between WeeklySync and DayEntrySync, and both receive the server's company
 * version.
 */
package api.request;

import android.content.Context;

import app.format.DateFormats;
import app.helper.AppPreferences;
import app.helper.WeekDates;
import app.sync.WeeklySync;

import com.fenvirio.app.HarvestCommandService;
import com.fenvirio.models.Account;
import com.fenvirio.models.HarvestLog;
import com.fenvirio.models.SyncStubDayEntry;

import okhttp3.Request;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

import app.error.BaseApiException;

public class WeeklyUpdateCheck extends SyncTask {

    private Account account;
    private final boolean forceRefresh;
    private final int weekNumber;
    private final boolean refreshWhenUpToDate;
    private final Context context2;
    private final boolean useTimesheetApi;

    public WeeklyUpdateCheck(Account account, Context context, boolean forceRefresh, int weekNumber) {
        this(account, context, forceRefresh, weekNumber, false);
    }

    public WeeklyUpdateCheck(Account account, Context context, boolean forceRefresh, int weekNumber, boolean refreshWhenUpToDate) {
        this(account, context, forceRefresh, weekNumber, refreshWhenUpToDate, false);
    }

    public WeeklyUpdateCheck(Account account, Context context, boolean forceRefresh, int weekNumber, boolean refreshWhenUpToDate, boolean useTimesheetApi) {
        super(account, context);
        this.account = account;
        this.context2 = context;
        this.forceRefresh = forceRefresh;
        this.weekNumber = weekNumber;
        this.refreshWhenUpToDate = refreshWhenUpToDate;
        this.useTimesheetApi = useTimesheetApi;
    }

    @Override
    protected String getUrlPath() {
        return "/time/weekly/check_for_updates";
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    protected boolean shouldForceLoginOnFailure() {
        return true;
    }

    private Account fetchAccount() throws BaseApiException {
        // The result replaces the account field, so the version comparisons below use the
        // refreshed values.
        return HarvestCommandService.fetchAndStoreAccount(account.getAccountId(), context2);
    }

    private void startSync(String serverCompanyVersion) throws BaseApiException {
        if (useTimesheetApi) {
            new WeeklySync(context2, account, weekNumber, serverCompanyVersion).sync();
        } else {
            new DayEntrySync(account, context2, weekNumber, serverCompanyVersion).fetch();
        }
    }

    // The account is refreshed at least every two hours
    private boolean isCacheExpired() {
        Long accountLastUpdate = AppPreferences.getAccountLastUpdate(context2);

        // 7200000 ms is two hours, and a null last-update time always counts as expired.
        return accountLastUpdate == null || System.currentTimeMillis() - accountLastUpdate > 7200000L;
    }

    private String parseCompanyVersion(JSONObject json) {
        return getJsonString(json, "company_version");
    }

    /**
     * A missing key is logged and returns null instead of throwing.
     */
    private String getJsonString(JSONObject json, String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            HarvestLog.loge(e);
            return null;
        }
    }

    private String parseTimesheetVersion(JSONObject json) {
        return getJsonString(json, "timesheet_version");
    }

    private boolean isWeekCurrent() {
        // With the timesheet API, the current week is derived from the start of this week;
        // otherwise it comes from today's date. The result is then compared with the requested
        // week number.
        int currentWeekNumber = useTimesheetApi ? DateFormats.weekForDate(WeekDates.formatIsoDate(WeekDates.getWeekStartOf(new LocalDate()))) : DateFormats.weekForDate(DateFormats.today());
        return currentWeekNumber == weekNumber;
    }

    @Override
    protected Object parseResponse(Object object) throws BaseApiException {
        JSONObject json = (JSONObject) object;
        String timesheetVersion = parseTimesheetVersion(json);
        String companyVersion = parseCompanyVersion(json);

        if (!companyVersion.equals(account.getCompanyVersion()) || isCacheExpired()) {
            account = fetchAccount();
        }

        // A forced refresh of a non-current week syncs without comparing versions. The current
        // week always goes on to the version comparison.
        if (!isWeekCurrent() && forceRefresh) {
            startSync(companyVersion);
        } else if (!timesheetVersion.equals(account.getTimesheetVersion()) || !companyVersion.equals(account.getCompanyVersion())) {
            HarvestLog.logi("Cache out of date, local version = " + account.getTimesheetVersion() + "/" + account.getCompanyVersion() + ", server version = " + timesheetVersion + "/" + companyVersion);

            // The new timesheet version is stored only after the sync succeeds, so a failure retries
            // on the next check.
            startSync(companyVersion);
            account.updateAccountTimesheetVersion(timesheetVersion);
        } else {
            HarvestLog.logi("Cache up to date, version = " + timesheetVersion);

            if (refreshWhenUpToDate) {
                startSync(companyVersion);
            } else {
                // No request is made here; only the sync stub for this week number is committed.
                SyncStubDayEntry.commit(weekNumber);
            }
        }

        return null;
    }

    @Override
    void decorateRequest(Request.Builder builder) {
        super.decorateRequest(builder);

        // This runs after the base decoration, so the JSON Accept value replaces any Accept set
        // earlier on the builder.
        builder.header("Accept", "application/json");
    }
}
