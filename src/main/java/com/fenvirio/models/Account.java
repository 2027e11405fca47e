/*
 * Holds the signed-in account's company settings, user profile and permission flags as one ORMLite
 * row keyed by user id. syncWithApi copies fields from the API Company and User models onto the
 * object without saving. updateAccountCompanyVersion and updateAccountTimesheetVersion write a new
 * version string inside a transaction and then make this object the current account. Most columns
 * use useGetSet, so ORMLite reads and writes through the getters and setters, and any logic in
 * those accessors also applies when a row is saved.
 */
package com.fenvirio.models;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.v2.Company;
import com.fenvirio.models.v2.User;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.helper.ViewUtils;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@DatabaseTable
public class Account implements Serializable {

    /**
     * The primary key is set by the caller, not generated; syncWithApi fills it with the user's
     * id, so a different user maps to a different row.
     */
    @DatabaseField(id = true, useGetSet = true)
    private Integer id;

    /**
     * The account number passed to syncWithApi, kept separately from the id key above.
     */
    @DatabaseField(useGetSet = true)
    private Long accountId;

    @DatabaseField(useGetSet = true)
    private String companyName;

    @DatabaseField(useGetSet = true)
    private String weekStartDay;

    @DatabaseField(useGetSet = true)
    private String timeFormat;

    @DatabaseField(useGetSet = true)
    private String clock;

    @DatabaseField(useGetSet = true)
    private String decimalSymbol;

    @DatabaseField(useGetSet = true)
    private String colorScheme;

    @DatabaseField(useGetSet = true)
    private String thousandsSeparator;

    @DatabaseField(useGetSet = true)
    private String planType;

    @DatabaseField(useGetSet = true)
    private boolean moduleApproval;

    @DatabaseField(useGetSet = true)
    private boolean moduleEstimates;

    @DatabaseField(useGetSet = true)
    private boolean moduleExpenses;

    @DatabaseField(useGetSet = true)
    private boolean moduleInvoices;

    /**
     * This column is written through getTimezoneUTCOffset on save, so it holds the offset computed
     * at the moment the row was written.
     */
    @DatabaseField(useGetSet = true)
    private int timezoneUTCOffset;

    @DatabaseField(useGetSet = true)
    private String timezoneDesc;

    @DatabaseField(useGetSet = true)
    private String timezoneIdentifier;

    @DatabaseField(useGetSet = true)
    private String firstName;

    @DatabaseField(useGetSet = true)
    private String lastName;

    @DatabaseField(useGetSet = true)
    private String email;

    /**
     * This column is saved through getAvatarUrl, so it stores the URL resolved by ViewUtils rather
     * than the raw value given to the setter.
     */
    @DatabaseField(useGetSet = true)
    private String avatarUrl;

    @DatabaseField(useGetSet = true)
    private boolean admin;

    @DatabaseField(useGetSet = true)
    private String subdomain;

    @DatabaseField(useGetSet = true)
    private boolean isProjectManager;

    @DatabaseField(useGetSet = true)
    private boolean timestampTimers;

    @DatabaseField(useGetSet = true)
    private boolean canSeeRates;

    @DatabaseField(useGetSet = true)
    private boolean canCreateInvoices;

    /**
     * Without useGetSet, ORMLite reads and writes this field directly, bypassing its accessors.
     */
    @DatabaseField
    private String companyVersion;

    @DatabaseField
    private String timesheetVersion;

    @DatabaseField(useGetSet = true)
    private boolean canCreateProjects;

    /**
     * The older screens sign in to the v1 service with e-mail and password per subdomain.
     */
    @DatabaseField(useGetSet = true)
    private String password;

    /**
     * Because of useGetSet, this is also the accessor ORMLite uses to persist the password column.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Long getAccountId() {
        return accountId;
    }

    public boolean getAdmin() {
        return admin;
    }

    public String getAvatarUrl() {
        // The URL is resolved against this account on every read; callers never see the raw stored
        // value.
        return ViewUtils.resolveUrl(this, avatarUrl);
    }

    public boolean getCanCreateInvoices() {
        return canCreateInvoices;
    }

    public boolean getCanCreateProjects() {
        return canCreateProjects;
    }

    public boolean getCanSeeRates() {
        return canSeeRates;
    }

    public String getClock() {
        return clock;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyVersion() {
        return companyVersion;
    }

    public String getDecimalSymbol() {
        return decimalSymbol;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Integer getId() {
        return id;
    }

    public boolean getIsProjectManager() {
        return isProjectManager;
    }

    public String getLastName() {
        return lastName;
    }

    public boolean getModuleApproval() {
        return moduleApproval;
    }

    public boolean getModuleEstimates() {
        return moduleEstimates;
    }

    public boolean getModuleExpenses() {
        return moduleExpenses;
    }

    public boolean getModuleInvoices() {
        return moduleInvoices;
    }

    public String getPlanType() {
        return planType;
    }

    public String getReferralCode() {
        // Throws if no id has been set yet.
        String id = getId().toString();
        // Splits after the first digit: id 48213 gives "4-8213", and a one-digit id such as 7
        // gives "7-".
        return id.substring(0, 1) + "-" + id.substring(1);
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getTimesheetVersion() {
        return timesheetVersion;
    }

    public boolean getTimestampTimers() {
        return timestampTimers;
    }

    public String getTimezoneDesc() {
        return timezoneDesc;
    }

    public String getTimezoneIdentifier() {
        return timezoneIdentifier;
    }

    /**
     * Computed in seconds from the timezone identifier at call time, so it follows daylight
     * saving; +05:30 gives 19800. An unknown or missing identifier (an account the older sign-in
     * stored) falls back to GMT and gives 0. The stored field is not read here.
     */
    public int getTimezoneUTCOffset() {
        // String.valueOf turns a null identifier into the text "null", which TimeZone does not
        // recognize, so that case also lands on GMT.
        TimeZone tz = TimeZone.getTimeZone(String.valueOf(getTimezoneIdentifier()));
        Date now = new Date();
        long currentTimeMillis = now.getTime();
        // getOffset returns milliseconds, and integer division by 1000 converts them to whole
        // seconds.
        return tz.getOffset(currentTimeMillis) / 1000;
    }

    public String getWeekStartDay() {
        return weekStartDay;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isTimestampTimers() {
        return timestampTimers;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setCanCreateInvoices(boolean canCreateInvoices) {
        this.canCreateInvoices = canCreateInvoices;
    }

    public void setCanCreateProjects(boolean canCreateProjects) {
        this.canCreateProjects = canCreateProjects;
    }

    public void setCanSeeRates(boolean canSeeRates) {
        this.canSeeRates = canSeeRates;
    }

    public void setClock(String clock) {
        this.clock = clock;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCompanyVersion(String companyVersion) {
        this.companyVersion = companyVersion;
    }

    public void setDecimalSymbol(String decimalSymbol) {
        this.decimalSymbol = decimalSymbol;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setIsProjectManager(boolean isProjectManager) {
        this.isProjectManager = isProjectManager;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setModuleApproval(boolean moduleApproval) {
        this.moduleApproval = moduleApproval;
    }

    public void setModuleEstimates(boolean moduleEstimates) {
        this.moduleEstimates = moduleEstimates;
    }

    public void setModuleExpenses(boolean moduleExpenses) {
        this.moduleExpenses = moduleExpenses;
    }

    public void setModuleInvoices(boolean moduleInvoices) {
        this.moduleInvoices = moduleInvoices;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public void setThousandsSeparator(String thousandsSeparator) {
        this.thousandsSeparator = thousandsSeparator;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimesheetVersion(String timesheetVersion) {
        this.timesheetVersion = timesheetVersion;
    }

    public void setTimestampTimers(boolean timestampTimers) {
        this.timestampTimers = timestampTimers;
    }

    public void setTimezoneDesc(String timezoneDesc) {
        this.timezoneDesc = timezoneDesc;
    }

    public void setTimezoneIdentifier(String timezoneIdentifier) {
        this.timezoneIdentifier = timezoneIdentifier;
    }

    public void setTimezoneUTCOffset(int timezoneUTCOffset) {
        this.timezoneUTCOffset = timezoneUTCOffset;
    }

    public void setWeekStartDay(String weekStartDay) {
        this.weekStartDay = weekStartDay;
    }

    public void updateAccountCompanyVersion(String companyVersion) {
        // Passing null leaves the timesheet version unchanged, so only the company version is
        // written.
        updateAccountVersion(null, companyVersion);
    }

    public void updateAccountTimesheetVersion(String timesheetVersion) {
        updateAccountVersion(timesheetVersion, null);
    }

    /**
     * A null argument means leave that version as it is. The setters run on this object before the
     * update, so the new values stay in memory even if the update throws.
     */
    private void updateAccountVersion(final String timesheetVersion, final String companyVersion) {
        final HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();
        try {
            dbHelper.createTransactionManager().callInTransaction(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    if(timesheetVersion != null) {
                        setTimesheetVersion(timesheetVersion);
                    }

                    if(companyVersion != null) {
                        setCompanyVersion(companyVersion);
                    }

                    Dao<Account, Integer> dao = dbHelper.getAccountDao();
                    // Updates by the primary key id; if no row with that id exists yet, nothing is
                    // created here.
                    return dao.update(Account.this);
                }
            });

            // This runs only after the transaction returns, so the current account is replaced
            // only when the update did not throw.
            HarvestApplication.setCurrentAccount(this);
        } catch (SQLException ex) {
            HarvestLog.loge(ex);
            // The exception is logged first, then rethrown unchecked so callers need no throws
            // clause.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Copies company settings, then user profile and permissions, onto this object; nothing is
     * written to the database here. The password and the stored UTC offset field are not touched.
     */
    public void syncWithApi(Long accountId, Company company, User user) {
        setAccountId(accountId);

        // The subdomain is the text before the first dot: "team.example.com" gives "team", and a
        // domain with no dot is kept whole. The dot is escaped because split takes a regular
        // expression.
        String[] parts = company.fullDomain.split("\\.");
        setSubdomain(parts[0]);
        setCompanyName(company.name);
        setWeekStartDay(company.weekStartDay);
        setTimeFormat(company.timeFormat);
        setClock(company.clock);
        setDecimalSymbol(company.decimalSymbol);
        setColorScheme(company.colorScheme);
        setThousandsSeparator(company.thousandsSeparator);
        setPlanType(company.planType);
        setModuleApproval(company.approvalFeature);
        setModuleEstimates(company.estimateFeature);
        setModuleExpenses(company.expenseFeature);
        setModuleInvoices(company.invoiceFeature);
        setTimestampTimers(company.wantsTimestampTimers);

        // Setting the primary key from the user id means this object now addresses that user's
        // row.
        setId(user.id);
        setFirstName(user.firstName);
        setLastName(user.lastName);
        setEmail(user.email);
        setTimezoneDesc(user.timezone);
        // The identifier comes from a User method; the plain timezone text above goes to
        // timezoneDesc instead.
        setTimezoneIdentifier(user.getTimezoneIdentifier());
        setAvatarUrl(user.avatarUrl);
        setAdmin(user.isAdmin);
        setIsProjectManager(user.isProjectManager);
        setCanSeeRates(user.canSeeRates);
        setCanCreateInvoices(user.canCreateInvoices);
        setCanCreateProjects(user.canCreateProjects);
    }

    public boolean trackViaDuration() {
        // Returns true exactly when timers are not timestamp-based, since it is the negation of
        // that flag.
        return !timestampTimers;
    }
}
