/*
 * A database-persisted time entry that holds a day's hours, start and end strings, project and
 * task links, lock and delete flags and a local running timer. The timer uses two fields together:
 * a non-null timerStartedAt means the timer is running, and lastTimerUpdateInternal is the
 * wall-clock millisecond from which elapsed time is added to the stored hours. Start, stop, toggle
 * and the hour setters all set or clear these two fields as a pair. The static save methods turn a
 * server entry into a DayEntry and look up the stored row by server id, deleting extra rows with
 * that id. When both versions share updatedAt, they carry running-timer hours over before passing
 * both to PersistedEntity.saveDateBasedCommandable.
 */
package com.fenvirio.models;

import android.text.TextUtils;
import android.util.SparseArray;

import com.fenvirio.app.HarvestApplication;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.v2.WeeklyResponse;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import app.format.DateFormats;
import app.helper.InputFormatter;
import app.xml.parse.DateUtils;
import app.xml.parse.EntryXmlParser;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import org.w3c.dom.Element;

/**
 * Rows live in table dayentry_rev2. Most columns use useGetSet, so ORMLite reads and writes
 * through the accessors. This matters for setHours, which turns null into 0, and for setProject
 * and setTask, which also fill projectName, client and taskName.
 */
@SuppressWarnings("serial")
@DatabaseTable(tableName="dayentry_rev2")
public class DayEntry extends PersistedEntity implements Serializable {
	
	@DatabaseField(useGetSet = true)
	private String client;
	
	@DatabaseField(useGetSet = true)
	private boolean closed;
	
	@DatabaseField(dataType = DataType.DATE_LONG, useGetSet = true)
	protected Date createdAt;
	
	@DatabaseField(useGetSet = true)
	private boolean deleted;
	
	@DatabaseField(useGetSet = true)
	private String endedAt;
	
	@DatabaseField(useGetSet = true)
	private Float hours;
	
	/**
	 * Server-side id, indexed because getDayEntryForServerId filters on it. It is distinct from
	 * localId, the generated primary key that the DAO's Integer key type refers to.
	 */
	@DatabaseField(index = true, indexName="dayentry_id_index", useGetSet = true)
	protected Integer id;
	
	// Time (ms) of the last local timer update; hours elapsed
	// since then are added to the stored hours.
	@DatabaseField(useGetSet = true)
	private Long lastTimerUpdateInternal;
	
	@DatabaseField(generatedId = true, useGetSet = true)
	protected Integer localId;
	
	@DatabaseField(useGetSet = true)
	private String localUUID;
	
	/**
	 * No useGetSet here, so ORMLite accesses the field directly, and the setLocalUpdate overloads
	 * are not involved in loading.
	 */
	@DatabaseField
	protected boolean localUpdate;
	
	@DatabaseField(useGetSet = true)
	private boolean locked;
	
	@DatabaseField(useGetSet = true)
	private String lockedReason;
	
	@DatabaseField(useGetSet = true)
	protected String notes;
	
	/**
	 * Stored as the foreign column project_id, which getEntriesForProject filters on. A freshly
	 * loaded row carries a project holding only its id until populateChildStubObjects replaces it.
	 */
	@DatabaseField(foreign = true, index = true, indexName="dayentry_project_index", canBeNull = true, useGetSet = true)
	protected Project project;
	
	@DatabaseField(useGetSet = true)
	private String projectName;
	
	// Server task ID from a response; not persisted.
	private Integer responseTaskId;
	
	@DatabaseField(index = true, indexName="dayentry_spentat_index", useGetSet = true)
	protected String spentAt;
	
	@DatabaseField(useGetSet = true)
	private String startedAt;
	
	@DatabaseField(useGetSet = true)
	private String syncErrorString;
	
	@DatabaseField(foreign = true, index = true, indexName="dayentry_task_index", canBeNull = true, useGetSet = true)
	private Task task;
	
	@DatabaseField(useGetSet = true)
	private String taskName;
	
	// Date when timer was started.
	@DatabaseField(dataType = DataType.DATE_LONG, useGetSet = true)
	private Date timerStartedAt;
	
	@DatabaseField(dataType = DataType.DATE_LONG, useGetSet = true)
	protected Date updatedAt;
	
	@DatabaseField(useGetSet = true)
	protected Integer userId;
	
	/**
	 * Swaps the id-only project and task stubs for full rows fetched by id. If a row is missing,
	 * the stub is kept. Going through setProject and setTask also refreshes the cached names and
	 * client. An SQLException is only logged, so the entry may come back with one link resolved
	 * and the other still a stub.
	 */
	@Override
	public void populateChildStubObjects() {
		HarvestDatabaseHelper dbHelper = HarvestApplication.getDatabaseHelper();
		try {
			if(this.getProject() != null) {
				Project realProject = dbHelper.getProjectDao().queryForId(this.getProject().getId());
				if (realProject != null) {
					this.setProject(realProject);
				}
			}
			if(this.getTask() != null) {
				Task realTask = dbHelper.getTaskDao().queryForId(this.getTask().getId());
				if (realTask != null) {
					this.setTask(realTask);
				}
			}
		} catch (SQLException e) {
			HarvestLog.loge(e);
		}
	}
    
    /**
     * Returns the first row whose server id matches, or null if none does. Every further row with
     * that id is deleted, so a successful call leaves at most one such row. Which row counts as
     * first depends on the order the query returns.
     */
    public static DayEntry getDayEntryForServerId(Integer serverId) throws SQLException {
        Dao<DayEntry, Integer> dao = HarvestApplication.getDatabaseHelper().getDayEntryDao();
        QueryBuilder<DayEntry, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.where().eq("id", serverId);
        List<DayEntry> list = dao.query(queryBuilder.prepare());
        DayEntry entry = (list.size() > 0) ? list.get(0) : null;
        if (list.size() > 1) {
			// Delete all entries with the same server ID,
			// starting from second in list (i.e. don't
			// remove first)
			for(int i=1; i < list.size(); i++) {
				dao.delete(list.get(i));
			}
		}
        return entry;
    }
        
    @Override
    public String toString() {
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
                ", syncErrorString='" + syncErrorString + '\'' +
                ", deleted=" + deleted +
                ", locked=" + locked +
                ", lockedReason=" + lockedReason +
                ", closed=" + closed +
                '}';
    }
    
    private void resetLastTimerUpdate() {
    	this.setLastTimerUpdateInternal(System.currentTimeMillis());
    }
    
    /**
     * While the timer runs, the offset is moved to now, so elapsed time before this call is
     * dropped in favour of the given value. For example, with hours 1.0 and an offset 30 minutes
     * old, setting 2.0 shows 2.0 at once, not 2.5.
     */
    public void setHoursTimerAware(Float hours) {
    	this.setHours(hours);
 
    	// Reset timer if it's started
    	if (this.isTimerActive()) {
    		this.resetLastTimerUpdate();
    		this.setTimerStartedAt(new Date());
    	}
    }
    
    /**
     * Folds elapsed time into hours and then moves the offset to now, so repeated calls never
     * count the same span twice. For example, hours 1.0 with an offset 15 minutes old becomes 1.25
     * with a fresh offset.
     */
    public void updateRunningTimerHours() {
    	if (this.isTimerActive()) {
    		this.setHours(this.calcHoursWithTimer());
    		this.resetLastTimerUpdate();
    	}
    }
    
    /**
     * Stored hours when idle; while running, stored hours plus time since the last offset, without
     * changing any field.
     */
    public float getDisplayHours() {
    	if(!this.isTimerActive())
    		return this.hours;
    	// Use timer if it's active
    	return this.calcHoursWithTimer();
    }
    
    /**
     * Elapsed milliseconds are integer-divided by 1000 first, so fractions of a second are dropped
     * before converting to hours. For example, 5,400,900 ms gives 5400 s, that is 1.5 hours, added
     * to the stored hours. Only the offset is used here, not timerStartedAt.
     */
    private float calcHoursWithTimer() {
    	// Use the offset method for timer updates (see comment
    	// in variable declaration block above.)
    	if(this.isTimerActive() && this.lastTimerUpdateInternal == null) {
    		throw new RuntimeException("Can't have running timer without update offset");
    	}
    	long timeSpentMs = System.currentTimeMillis() - this.lastTimerUpdateInternal;
        return (float) (timeSpentMs / 1000L / 60.0 / 60.0) + this.hours;
	}
    
    /**
     * timerStartedAt takes the parsed server timestamp, but the offset is the local current time.
     * Hours therefore grow from this call onward, not from the server's start time.
     */
    public void initTimerWithString(String utcTimestamp) {
    	this.setLastTimerUpdateInternal(System.currentTimeMillis());
    	this.setTimerStartedAt(DateUtils.parseUtcDate(utcTimestamp));
    }
    
    /**
     * Both timer fields are set together; setting only timerStartedAt would make
     * calcHoursWithTimer throw.
     */
    public void startTimer() {
    	this.setTimerStartedAt(new Date());
 		this.resetLastTimerUpdate();
	}

    /**
     * Hours must be folded in while the timer is still active, because updateRunningTimerHours
     * checks isTimerActive. Clearing timerStartedAt first would lose the elapsed time. The end
     * time is then derived from the updated hours. For accounts using timestamp timers, endedAt
     * and hours are then overwritten from startedAt and the current time.
     */
    public void stopTimer() {
    	// Calculate hours spent
    	this.updateRunningTimerHours();
    	
    	// Disable timer
    	this.setTimerStartedAt(null);
    	this.setLastTimerUpdateInternal(null);
    	
    	// Update end time
        this.updateEndedAtFromHours();

        InputFormatter ifo = new InputFormatter();
        if(ifo.getAccount().isTimestampTimers()) {
            setEndedAtAndHoursForTimestamps(ifo);
        }
    }

    /**
     * Does nothing when startedAt is empty. Otherwise it formats the current time in the same
     * 12/24-hour style as startedAt and converts it to UTC through InputFormatter. It then sets
     * hours to DateUtils.hoursBetween of startedAt and that stored endedAt, parsed back from the
     * string.
     */
    private void setEndedAtAndHoursForTimestamps(InputFormatter ifo) {
        if(TextUtils.isEmpty(getStartedAt())) {
            return;
        }

        Date startDate = DateUtils.parseDate(getStartedAt());
        boolean isTwentyFourHour = DateUtils.isTwentyFourHour(getStartedAt());
        String newEndedAt = DateFormats.formatDate(new Date(), isTwentyFourHour);
        setEndedAt(ifo.convertToUtc(newEndedAt));
        setHours(DateUtils.hoursBetween(startDate, DateUtils.parseDate(getEndedAt())));
    }
    
    /**
     * Timer state is decided only by timerStartedAt.
     */
    public void toggleTimer() {
    	if(this.isTimerActive()) {
        	this.stopTimer();
        } else {
        	this.startTimer();
        }
    }
    
    /**
     * Acts only when the incoming target has a running timer and the stored source has the same
     * updatedAt as the target. In that case the server's hours are replaced by the local display
     * hours, that is stored plus elapsed, and the change is logged.
     */
    private static void syncHours(DayEntry source, DayEntry target) {
    	if (target != null && target.isTimerActive()) {
        	if (source != null && source.getUpdatedAt().equals(target.getUpdatedAt())) {
        		HarvestLog.logi("<<< SyncHours: server=" + target.getHours() + " local=" + source.getDisplayHours());
        		target.setHours(source.getDisplayHours());
        	}
    	}
    }
    
	/**
	 * True only for strictly positive hours; 0 counts as not started.
	 */
	public boolean started() {
		return this.hours > 0;
	}

    /**
     * Runs only when StringUtils.isNotEmpty accepts startedAt. End is start plus hours, in the
     * 12/24-hour style of startedAt, so 9:00 with 1.5 hours gives 10:30. Start is rewritten in that
     * same style.
     */
    public void updateEndedAtFromHours() {
    	if(StringUtils.isNotEmpty(this.getStartedAt())) {
    		// trimToEmpty keeps null start or end values printing as empty in the log.
    		HarvestLog.logv("Current start/end values: "+StringUtils.trimToEmpty(this.getStartedAt()) + "/" + StringUtils.trimToEmpty(this.getEndedAt()));
    		boolean twentyFourHour = DateUtils.isTwentyFourHour(this.getStartedAt());
        	Date start = DateUtils.parseDate(this.getStartedAt());
        	Date end = DateUtils.addHours(start, this.getHours().floatValue());
        	if(start != null) {
        		// Start is rewritten only when it parsed; the end is always rewritten.
        		setStartedAt(DateFormats.formatDate(start, twentyFourHour));
        	}
            setEndedAt(DateFormats.formatDate(end, twentyFourHour));
    	}
    }
    
    /**
     * Parses the XML into a new entry, finds the stored row by that entry's server id and
     * reconciles timer hours. Saving and the return value are left to saveDateBasedCommandable,
     * with original being null when no row exists.
     */
    public static DayEntry saveDayEntry(Element xml) throws SQLException {
    	DayEntry entry = EntryXmlParser.parseDayEntry(xml);
        DayEntry original = getDayEntryForServerId(entry.getId());
        syncHours(original, entry);
        return (DayEntry) PersistedEntity.saveDateBasedCommandable(original, entry);
    }

    /**
     * Same flow as the XML overload, but the entry is built by toV1DayEntry with the given tasks
     * keyed by integer.
     */
    public static DayEntry saveDayEntry(WeeklyResponse.DayEntry entry, SparseArray<Task> taskHash) throws SQLException {
        DayEntry d2Entry = entry.toV1DayEntry(taskHash);
        DayEntry original = getDayEntryForServerId(d2Entry.getId());
        syncHours(original, d2Entry);
        return (DayEntry) PersistedEntity.saveDateBasedCommandable(original, d2Entry);
    }
    
    /**
     * Exact string match, so the argument must be in the same format as stored spentAt values,
     * such as those produced by DateFormats.formatSpentAt.
     */
    public static List<DayEntry> getEntriesForDay(String spentAt) throws SQLException {
    	Dao<DayEntry,Integer> dao = HarvestApplication.getDatabaseHelper().getDayEntryDao();
		QueryBuilder<DayEntry, Integer> queryBuilder = dao.queryBuilder();
	    queryBuilder.where().eq("spentAt", spentAt);
	    return dao.query(queryBuilder.prepare());
	}
    
    /**
     * A null dao falls back to the application's DayEntry DAO, which lets callers that already
     * hold one reuse it.
     */
    public static List<DayEntry> getEntriesForProject(int projectId, Dao<DayEntry, Integer> dao) throws SQLException {
    	if(dao == null) {
    		dao = HarvestApplication.getDatabaseHelper().getDayEntryDao();
    	}
    	
		QueryBuilder<DayEntry, Integer> queryBuilder = dao.queryBuilder();
	    queryBuilder.where().eq("project_id", projectId);
	    return dao.query(queryBuilder.prepare());
	}
	
	/**
	 * Compares only client, endedAt, hours, both timer fields, startedAt and task here, then
	 * defers to the superclass for the rest. The instanceof test rejects null, and the exact-class
	 * test rejects subclasses.
	 */
	@Override
	public boolean equivalentTo(Object object) {
		if(!(object instanceof DayEntry)) {
    		return false;
    	}
        if (this == object) {
            return true;
        }
        if (DayEntry.class != object.getClass()) {
            return false;
        }
        DayEntry dayEntry = (DayEntry)object;
        if (client != null ? !client.equals(dayEntry.client) : dayEntry.client != null) {
            return false;
        }
        if (endedAt != null ? !endedAt.equals(dayEntry.endedAt) : dayEntry.endedAt != null) {
            return false;
        }
        if (hours != null ? !hours.equals(dayEntry.hours) : dayEntry.hours != null) {
            return false;
        }
        if (lastTimerUpdateInternal != null ? !lastTimerUpdateInternal.equals(dayEntry.lastTimerUpdateInternal) : dayEntry.lastTimerUpdateInternal != null) {
            return false;
        }
        if (startedAt != null ? !startedAt.equals(dayEntry.startedAt) : dayEntry.startedAt != null) {
            return false;
        }
        if (task != null ? !task.equals(dayEntry.task) : dayEntry.task != null) {
            return false;
        }
        if (timerStartedAt != null ? !timerStartedAt.equals(dayEntry.timerStartedAt) : dayEntry.timerStartedAt != null) {
            return false;
        }

        return super.equivalentTo(object);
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
	public Integer getId() {
		return id;
	}
	
	@Override
	public void setId(Integer id) {
		this.id = id;
	}
	
	@Override
	public String getSpentAt() {
		return spentAt;
	}
	
	@Override
	public void setSpentAt(String spentAt) {
		this.spentAt = spentAt;
	}
	
	/**
	 * Builds spentAt through DateFormats.formatSpentAt, so it matches the format getEntriesForDay
	 * queries with.
	 */
	public void setSpentAt(int y, int m, int d) {
		this.spentAt = DateFormats.formatSpentAt(y, m, d);
	}
	
	@Override
	public Integer getUserId() {
		return userId;
	}
	
	@Override
	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	@Override
	public Project getProject() {
		return project;
	}
	
	/**
	 * Besides the link, this copies the project's display name, but only when getName is non-null,
	 * and copies the client when it is non-null. A null project leaves the previous projectName
	 * and client in place.
	 */
	@Override
	public void setProject(Project project) {
		this.project = project;
		if(project != null) {
			if (project.getName() != null)
				this.setProjectName(project.getDisplayName());
			if (project.getClient() != null)
				this.setClient(project.getClient());
		}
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
	public Date getCreatedAt() {
		return createdAt;
	}
	
	@Override
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	@Override
	public Date getUpdatedAt() {
		return updatedAt;
	}
	
	@Override
	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
	
	/**
	 * Always sets the flag to true, unlike the boolean overload below.
	 */
	public void setLocalUpdate() {
		this.localUpdate = true;
	}

	/**
	 * The older screens set the flag either way.
	 */
	public void setLocalUpdate(boolean localUpdate) {
		this.localUpdate = localUpdate;
	}
	
	@Override
	public boolean isLocalUpdate() {
		return this.localUpdate;
	}
	
	@Override
	public String getClient() {
		return client;
	}

	@Override
	public void setClient(String client) {
		this.client = client;
	}

	public Task getTask() {
		return task;
	}

	/**
	 * A null task, or one without a name, leaves the previous taskName unchanged.
	 */
	public void setTask(Task task) {
		this.task = task;
		if(task != null && task.getName() != null)
			this.setTaskName(task.getName());
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public Float getHours() {
		return hours;
	}
	
	/**
	 * Null becomes 0f, so hours loaded or set through this setter are never null, which the
	 * unboxing in getDisplayHours and started relies on.
	 */
	public void setHours(Float hours) {
		if(hours != null)
			this.hours = hours;
		else
			this.hours = 0f;
	}
	
	public Date getTimerStartedAt() {
		return timerStartedAt;
	}
	
	/**
	 * Running is defined only by timerStartedAt. lastTimerUpdateInternal must be non-null whenever
	 * this is true, or calcHoursWithTimer throws.
	 */
	public boolean isTimerActive() {
		return this.timerStartedAt != null;
	}

	public void setTimerStartedAt(Date timerStartedAt) {
		this.timerStartedAt = timerStartedAt;
	}
	
	public Long getLastTimerUpdateInternal() {
		return lastTimerUpdateInternal;
	}
	
	public void setLastTimerUpdateInternal(Long lastTimerUpdateInternal) {
		this.lastTimerUpdateInternal = lastTimerUpdateInternal;
	}
	
	public String getStartedAt() {
		return startedAt;
	}

	public void setStartedAt(String startedAt) {
		this.startedAt = startedAt;
	}

	public String getEndedAt() {
		return endedAt;
	}

	public void setEndedAt(String endedAt) {
		this.endedAt = endedAt;
	}

	@Override
	public String getSyncErrorString() {
		return syncErrorString;
	}

	@Override
	public void setSyncErrorString(String syncErrorString) {
		this.syncErrorString = syncErrorString;
	}

	/**
	 * getDeleted and isDeleted return the same field, as do the getLocked/isLocked and
	 * getClosed/isClosed pairs.
	 */
	public boolean getDeleted() {
		return deleted;
	}
	
	@Override
	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean getLocked() {
		return locked;
	}
	
	@Override
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}


	public String getLockedReason() {
		return lockedReason;
	}

	public void setLockedReason(String lockedReason) {
		this.lockedReason = lockedReason;
	}

	public boolean getClosed() {
		return closed;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}
	
	@Override
	public String getProjectName() {
		return projectName;
	}

	@Override
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * Held only in memory; the field has no DatabaseField annotation, so it is not stored with the
	 * row.
	 */
	public Integer getResponseTaskId() {
		return responseTaskId;
	}

	public void setResponseTaskId(Integer responseTaskId) {
		this.responseTaskId = responseTaskId;
	}

	/**
	 * Stored as given in the localUUID column.
	 */
	public void setLocalUUID(String uniqueString) {
		this.localUUID = uniqueString;
	}
	
	public String getLocalUUID() {
		return this.localUUID;
	}
	
}
