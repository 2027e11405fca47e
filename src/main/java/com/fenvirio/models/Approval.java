/*
 * Stores one approval-state row per period, where a period is a pair of start and end date
 * strings. The date-based checks find every stored period whose range covers a given day and
 * report whether any covering period is fully approved or pending. setPeriodPending updates or
 * creates the rows for an exact start and end pair. sync replaces whatever is stored for this
 * instance's pair with this instance. All queries go through the approval DAO from the
 * application's database helper.
 */
package com.fenvirio.models;

import com.fenvirio.app.HarvestApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable
public class Approval implements Serializable {

    @DatabaseField(generatedId = true, useGetSet = true)
    private Integer id;

    @DatabaseField(useGetSet = true)
    private boolean allApproved;

    @DatabaseField(useGetSet = true)
    private boolean anyApproved;

    /**
     * Together with periodEnd, this forms one unique constraint over the pair, which is why sync
     * deletes existing rows before creating.
     */
    @DatabaseField(uniqueCombo = true, useGetSet = true)
    private String periodStart;

    @DatabaseField(uniqueCombo = true, useGetSet = true)
    private String periodEnd;

    @DatabaseField(useGetSet = true)
    private boolean pending;

    private static List<Approval> getAllForPeriod(String date) throws SQLException {
        Dao<Approval, Integer> dao = HarvestApplication.getDatabaseHelper().getApprovalDao();
        QueryBuilder<Approval, Integer> qb = dao.queryBuilder();

        SelectArg dateArg = new SelectArg(SqlType.STRING, date);
        // date() makes SQLite compare calendar dates instead of raw strings, and both ends are
        // inclusive. A period running from the 1st to the 7th matches a date of the 1st, the 7th
        // or any day between. The single SelectArg is bound to both placeholders.
        qb.where().raw("date(periodStart) <= date(?)", dateArg)
                  .and()
                  .raw("date(periodEnd) >= date(?)", dateArg);

        PreparedQuery<Approval> prepared = qb.prepare();
        return dao.query(prepared);
    }

    private static List<Approval> getAllForPeriod(Dao<Approval, Integer> dao, String periodStart, String periodEnd) throws SQLException {
        QueryBuilder<Approval, Integer> qb = dao.queryBuilder();
        // This is an exact string match, unlike the date() lookup above, so the same day written
        // in another format counts as a different period here.
        qb.where().eq("periodStart", periodStart)
                .and()
                .eq("periodEnd", periodEnd);

        PreparedQuery<Approval> prepared = qb.prepare();
        return dao.query(prepared);
    }

    public static boolean isPeriodApproved(String date) throws SQLException {
        List<Approval> results = getAllForPeriod(date);
        if(results.size() > 0) {
            for(Approval event : results) {
                // One covering period that is all approved is enough; if no period covers the
                // date, the result is false.
                if(event.isAllApproved()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isPeriodPending(String date) throws SQLException {
        List<Approval> results = getAllForPeriod(date);
        if(results.size() > 0) {
            for(Approval event : results) {
                if(event.isPending()) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void setPeriodPending(String start, String end, boolean isPending) throws SQLException {
        Dao<Approval, Integer> dao = HarvestApplication.getDatabaseHelper().getApprovalDao();
        List<Approval> results = getAllForPeriod(dao, start, end);

        if(results.size() > 0) {
            for(Approval event : results) {
                event.setPending(isPending);
                dao.update(event);
            }
        } else {
            Approval newEvent = new Approval();
            newEvent.setPeriodStart(start);
            newEvent.setPeriodEnd(end);
            newEvent.setPending(isPending);
            dao.create(newEvent);
        }
    }

    public boolean getAllApproved() {
        return allApproved;
    }

    public boolean getAnyApproved() {
        return anyApproved;
    }

    public Integer getId() {
        return id;
    }

    public boolean getPending() {
        return pending;
    }

    public String getPeriodEnd() {
        return periodEnd;
    }

    public String getPeriodStart() {
        return periodStart;
    }

    public boolean isAllApproved() {
        return allApproved;
    }

    public boolean isAnyApproved() {
        return anyApproved;
    }

    public boolean isPending() {
        return pending;
    }

    public void setAllApproved(boolean allApproved) {
        this.allApproved = allApproved;
    }

    public void setAnyApproved(boolean anyApproved) {
        this.anyApproved = anyApproved;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setPeriodEnd(String periodEnd) {
        this.periodEnd = periodEnd;
    }

    public void setPeriodStart(String periodStart) {
        this.periodStart = periodStart;
    }

    public void sync() throws SQLException {
        Dao<Approval, Integer> dao = HarvestApplication.getDatabaseHelper().getApprovalDao();
        // Matches only rows whose start and end strings are identical to this instance's.
        List<Approval> approvals = getAllForPeriod(dao, getPeriodStart(), getPeriodEnd());
        if(approvals.size() > 0) {
            dao.delete(approvals);
        }

        // This runs after the delete, so the unique pair constraint is free; the database then
        // assigns this instance a generated id.
        dao.create(this);
    }
}
