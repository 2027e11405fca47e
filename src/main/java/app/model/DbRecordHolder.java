/*
 * Immutable holder that passes one DaySummary database record along as is.
 */
package app.model;

import com.fenvirio.db.DaySummary;

public class DbRecordHolder {
    private DaySummary dbRecord;

    public DbRecordHolder(DaySummary record) {
        dbRecord = record;
    }

    public DaySummary getDbRecord() {
        return dbRecord;
    }
}
