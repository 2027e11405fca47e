/*
 * Holds one time entry as an ORMLite row and runs its timer. Accumulated time lives in hours and
 * is counted up to the millisecond stamp lastTimerUpdateInternal. A non-null timerStartedAt marks
 * the timer as running. Time since the stamp is added on read by getDisplayHours, or folded into
 * hours by updateRunningTimerHours, which also moves the stamp forward. Stopping folds the elapsed
 * time in first, clears both timer fields, then rewrites endedAt as startedAt plus hours; sameish
 * and sameishExceptTimer compare entries field by field and pass the rest of the comparison to the
 * superclass.
 */
package com.fenvirio.data;

import com.fenvirio.util.HarvestUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Every persisted field uses useGetSet, so ORMLite reads and writes each column through the
 * field's getter and setter rather than the field itself; renaming or removing one of those
 * accessors breaks that column's mapping.
 */
@SuppressWarnings({"UnnecessaryLocalVariable", "ConstantConditions", "RedundantIfStatement"})
@DatabaseTable(tableName = "dayentry_rev2")
public class DayEntry extends AbstractDateBasedCommandable implements Serializable, Commandable {

	// Date pattern in SimpleDateFormat letters, public so other classes can use it.
	public static final String BDF = "EEE, dd MMM yyyy HH:mm:ss +SSSS z";

    // Key assigned by the database on insert; it is separate from id, which changes only through
    // setId.
    @DatabaseField(generatedId = true, useGetSet = true)
    protected Integer localId;

    @DatabaseField(useGetSet = true)
    protected Integer id;

    @DatabaseField(useGetSet = true)
    protected String spentAt;

	@DatabaseField(useGetSet = true)
    protected Integer userId;

    // Stored as a foreign key column holding the project's id; canBeNull lets an entry have no
    // project.
    @DatabaseField(canBeNull = true, foreign = true, useGetSet = true)
    protected Project project;

    @DatabaseField(useGetSet = true)
    protected String notes;

	// JAVA_DATE_LONG stores the date as epoch milliseconds in a long column; updatedAt and
	// timerStartedAt are stored the same way.
	@DatabaseField(dataType = DataType.JAVA_DATE_LONG, useGetSet = true)
    protected Date createdAt;

	@DatabaseField(dataType = DataType.JAVA_DATE_LONG, useGetSet = true)
    protected Date updatedAt;

    @DatabaseField(useGetSet = true)
    protected boolean localUpdate;

    @DatabaseField(useGetSet = true)
    private String client;

    @DatabaseField(canBeNull = true, foreign = true, useGetSet = true)
    private Task task;

    @DatabaseField(useGetSet = true)
    private Float hours;

    // Non-null means the timer is running, and isTimerActive tests only this field; the hours
    // arithmetic never reads its value and uses lastTimerUpdateInternal instead.
    @DatabaseField(dataType = DataType.JAVA_DATE_LONG, useGetSet = true)
    private Date timerStartedAt;

    // Must be non-null while timerStartedAt is set, or calcHoursWithTimer throws; stopTimer clears
    // it together with timerStartedAt.
    @DatabaseField(useGetSet = true)
    private Long lastTimerUpdateInternal;

    @DatabaseField(useGetSet = true)
    private String startedAt;

    @DatabaseField(useGetSet = true)
    private String syncErrorString;

    @Override
    public String getSyncErrorString() {
        return syncErrorString;
    }

    @Override
    public void setSyncErrorString(String syncErrorString) {
        this.syncErrorString = syncErrorString;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public Integer getLocalId() {
        return localId;
    }

    @Override
    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    @Override
    public boolean isLocalUpdate() {
        return localUpdate;
    }

    public boolean getLocalUpdate() {
        return localUpdate;
    }

    @Override
    public void setLocalUpdate(boolean localUpdate) {
        this.localUpdate = localUpdate;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public String getSpentAt() {
        return spentAt;
    }

    @Override
    public void setSpentAt(String spentAt) {
        this.spentAt = spentAt;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public Integer getUserId() {
        return userId;
    }

    @Override
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public Float getHours() {
        return hours;
    }

    public void setHours(Float hours) {
        this.hours = hours;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Date getTimerStartedAt() {
        return timerStartedAt;
    }

    // Not a setter: parses the string and resets the timer offset
    public void initTimerWithString(String timerStartedAtString) {
        // The offset is set to now, not to the parsed start, so the timer only adds time that
        // passes after this call.
        lastTimerUpdateInternal = System.currentTimeMillis();
        // If the parse yields null, the entry counts as stopped even though the offset was just
        // set.
        timerStartedAt = parseBigDate(timerStartedAtString);
    }

    public boolean isTimerActive() {
        return timerStartedAt != null;
    }

    public void stopTimer() {
        // zero out timer(s) and update hours
        updateRunningTimerHours();
        timerStartedAt = null;
        lastTimerUpdateInternal = null;
        // Runs last so that endedAt reflects the final hours; for example, 1.5 accumulated hours
        // give an end 1.5 hours after startedAt.
        updateEndedAtFromHours();
    }

    public float getDisplayHours() {
        // While the timer runs, this shows hours plus the time since the offset without changing
        // hours; when stopped, it returns hours as stored.
        return isTimerActive() ? calcHoursWithTimer() : hours;
    }

    private float calcHoursWithTimer() {
        if (isTimerActive()) {
            if (lastTimerUpdateInternal == null) {
                throw new RuntimeException("Can't have running timer without update offset");
            }
        }
        long diffNow = System.currentTimeMillis() - lastTimerUpdateInternal;
        // seconds, then minutes
        double minFraction = diffNow / 1000.0 / 60.0;
        // Example: 90,000 ms gives 90 s, then 1.5 min, then 0.025 h. Sub-second time is kept, so
        // nothing is lost when the offset moves.
        double diffHoursNow = minFraction / 60.0;
        return ((float) diffHoursNow) + hours;
    }

    // Folds the running time into hours and moves the offset to now, so the next call adds only
    // time after this one; it does nothing when the timer is stopped.
    public void updateRunningTimerHours() {
        if (isTimerActive()) {
            setHours(calcHoursWithTimer());
            resetLastTimerUpdate();
        }
    }

    // Keeps the 12- or 24-hour style that startedAt uses; if startedAt is null or empty, endedAt
    // is left unchanged.
    public void updateEndedAtFromHours() {
        if (StringUtils.isNotEmpty(getStartedAt())) {
            boolean twentyFourHourClock = HarvestUtils.isTwentyFourHourClock(getStartedAt());
            Date startedAtDate = HarvestUtils.parseStartedEndedAt(getStartedAt());
            Date endedAtDate = HarvestUtils.addHours(startedAtDate, getHours());
            setEndedAt(HarvestUtils.formatStartedEndedAt(endedAtDate, twentyFourHourClock));
        }
    }

    private void resetLastTimerUpdate() {
        lastTimerUpdateInternal = System.currentTimeMillis();
    }

    public Long getLastTimerUpdateInternal() {
        return lastTimerUpdateInternal;
    }

    public void setLastTimerUpdateInternal(Long lastTimerUpdateInternal) {
        this.lastTimerUpdateInternal = lastTimerUpdateInternal;
    }

    // Moving both the offset and timerStartedAt to now means time that ran before the new value is
    // not added on top of it.
    public void setHoursTimerAware(Float hours) {
        setHours(hours);
        // when hours are set directly, restart a running timer
        if (isTimerActive()) {
            resetLastTimerUpdate();
            timerStartedAt = new Date();
        }
    }

    // Counts on top of the current hours; calling this while already running discards the running
    // time that was not yet folded into hours.
    public void startTimer() {
        timerStartedAt = new Date();
        resetLastTimerUpdate();
    }

    // Stopping goes through stopTimer, so hours and endedAt are updated; starting leaves endedAt
    // as it is.
    public void toggleTimer() {
        if (isTimerActive()) {
            stopTimer();
        }
        else {
            startTimer();
        }
    }

    public String getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(String endedAt) {
        this.endedAt = endedAt;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public void setTimerStartedAt(Date timerStartedAt) {
        this.timerStartedAt = timerStartedAt;
    }

    @DatabaseField(useGetSet = true)
    private String endedAt;

    @DatabaseField(useGetSet = true)
    private boolean deleted;

    public boolean isDeleted() {
        return deleted;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void cleanValues() {

    }

    @Override
    public boolean sameish(Commandable o2) {
        boolean result = false;
        if (o2 instanceof DayEntry) {
            if (this == o2) {
                result = true;
            }
            else if (o2 != null && getClass() == o2.getClass()) {
                DayEntry dayEntry = (DayEntry) o2;
                if (client != null ? !client.equals(dayEntry.client) : dayEntry.client != null) {
                    result = false;
                }
                else if (endedAt != null ? !endedAt.equals(dayEntry.endedAt) : dayEntry.endedAt != null) {
                    result = false;
                }
                else if (hours != null ? !hours.equals(dayEntry.hours) : dayEntry.hours != null) {
                    result = false;
                }
                else if (lastTimerUpdateInternal != null ? !lastTimerUpdateInternal.equals(dayEntry.lastTimerUpdateInternal) : dayEntry.lastTimerUpdateInternal != null) {
                    result = false;
                }
                else if (startedAt != null ? !startedAt.equals(dayEntry.startedAt) : dayEntry.startedAt != null) {
                    result = false;
                }
                else if (task != null ? !task.equals(dayEntry.task) : dayEntry.task != null) {
                    result = false;
                }
                else if (timerStartedAt != null ? !timerStartedAt.equals(dayEntry.timerStartedAt) : dayEntry.timerStartedAt != null) {
                    result = false;
                }
                else {
                    result = super.sameish(o2);
                }
            }
        }
        return result;

    }

    // Same checks as sameish without timerStartedAt and lastTimerUpdateInternal, so an entry that
    // differs only in timer state still matches; hours are still compared, so time already folded
    // into hours still counts.
    public boolean sameishExceptTimer(Commandable o2) {
        boolean result = false;
        if (o2 instanceof DayEntry) {
            if (this == o2) {
                result = true;
            }
            else if (o2 != null && getClass() == o2.getClass()) {
                DayEntry dayEntry = (DayEntry) o2;
                if (client != null ? !client.equals(dayEntry.client) : dayEntry.client != null) {
                    result = false;
                }
                else if (endedAt != null ? !endedAt.equals(dayEntry.endedAt) : dayEntry.endedAt != null) {
                    result = false;
                }
                else if (hours != null ? !hours.equals(dayEntry.hours) : dayEntry.hours != null) {
                    result = false;
                }
                else if (startedAt != null ? !startedAt.equals(dayEntry.startedAt) : dayEntry.startedAt != null) {
                    result = false;
                }
                else if (task != null ? !task.equals(dayEntry.task) : dayEntry.task != null) {
                    result = false;
                }
                else {
                    result = super.sameish(o2);
                }
            }
        }
        return result;
    }

    // Lists the fields for logging; deleted and syncErrorString are not included.
    @Override
    public String debugString() {
        return "DayEntry{" +
                "localId=" + localId +
                ", id=" + id +
                ", spentAt='" + spentAt + '\'' +
                ", userId=" + userId +
                ", project=" + project +
                ", notes='" + notes + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", localUpdate=" + localUpdate +
                ", client='" + client + '\'' +
                ", task=" + task +
                ", hours=" + hours +
                ", timerStartedAt=" + timerStartedAt +
                ", lastTimerUpdateInternal=" + lastTimerUpdateInternal +
                ", startedAt='" + startedAt + '\'' +
                ", endedAt='" + endedAt + '\'' +
                '}';
    }
}
