/*
 * Builds per-day hour totals for the week around a given date. The constructor fixes the list of
 * week date strings from WeekDates. refreshAsync then runs loadEntries on a pooled background
 * thread. loadEntries fetches that week's entries from the database helper, rebuilds one DayTotal
 * per date, and adds each entry's rounded hours to its day and to the running total. When loading
 * ends, the filled summary is posted on the app bus inside a DbRecordHolder; only after a load do
 * getRow and getFormattedTotal reflect stored data.
 */
package com.fenvirio.db;

import android.os.AsyncTask;

import com.fenvirio.app.BusHolder;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.DayEntry;

import app.helper.InputFormatter;
import app.helper.WeekDates;
import app.model.DbRecordHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class DaySummary {
    private LocalDate date;
    private List<String> dates;
    private List<DayTotal> rows;
    private Map<String, Integer> dateIndex;
    private float totalHours;

    private InputFormatter formatter;

    public DaySummary(LocalDate date, InputFormatter formatter) {
        initialize(date, formatter);
    }

    private void initialize(LocalDate date, InputFormatter formatter) {
        this.formatter = formatter;
        dates = WeekDates.getWeekDateStrings(date);
        // getDate returns the first string of the week list parsed back, not the date passed to
        // the constructor.
        this.date = WeekDates.parseIsoDate(dates.get(0));
    }

    private void buildRows() {
        rows = new ArrayList<DayTotal>();
        dateIndex = new HashMap<String, Integer>();

        for(int i=0; i<dates.size(); i++) {
            String dateStr = dates.get(i);
            rows.add(i, new DayTotal(dateStr, this.formatter));
            // Maps each date string to its row position, so loadEntries can find an entry's row
            // without scanning the list.
            dateIndex.put(dateStr, i);
        }

        // Reset here so a repeated refresh starts from zero instead of adding onto the previous
        // total.
        this.totalHours = 0;
    }

    private void loadEntries() {
        HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();
        List<DayEntry> entries = dbHelper.getDayEntriesForDates(dates);

        // Rows are rebuilt after the query on every load, so day totals from an earlier refresh
        // never carry over.
        buildRows();

        for(DayEntry entry : entries) {
            String entryDate = entry.getSpentAt();
            // spentAt must equal one of the week date strings exactly; any other value makes
            // dateIndex.get return null, and the unboxing throws.
            DayTotal row = rows.get(dateIndex.get(entryDate));
            // Each entry is rounded before summing, so the week total is the sum of the rounded
            // per-entry values rather than a rounding of the raw sum.
            float hours = formatter.roundValue(entry.getDisplayHours());
            row.setHours(row.getHours() + hours);

            if(entry.isTimerActive()) {
                row.setTimerActive(true);
            }

            totalHours += hours;
        }
    }

    public DayTotal getRow(int index) {
        return rows.get(index);
    }

    public LocalDate getDate() {
        return date;
    }

    public String getFormattedTotal() {
        return formatter.formatValue(totalHours);
    }

    public void refreshAsync() {
        LoadDaySummaryTask task = new LoadDaySummaryTask();
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    public static class DayTotal {
        private float hours;
        private InputFormatter formatter;

        public DayTotal(String isoDate, InputFormatter formatter) {
            this.formatter = formatter;

            // The parsed date is not kept.
            WeekDates.parseIsoDate(isoDate);

            hours = 0;
        }

        public float getHours() {
            return hours;
        }

        public String getFormattedHours() {
            return formatter.formatValue(hours);
        }

        // Timer state is not tracked.
        public void setTimerActive(boolean b) {
        }

        public void setHours(float hours) {
            this.hours = hours;
        }
    }

    /**
     * doInBackground does the database work on a worker thread, and onPostExecute posts from the
     * main thread, so bus subscribers receive the summary there.
     */
    private static class LoadDaySummaryTask extends AsyncTask<DaySummary, Integer, DaySummary> {
        @Override
        protected DaySummary doInBackground(DaySummary... params) {
            DaySummary record = params[0];
            record.loadEntries();

            return record;
        }

        @Override
        protected void onPostExecute(DaySummary record) {
            BusHolder.bus().post(new DbRecordHolder(record));
        }
    }
}
