/*
 * Weekly timesheet response in which each week carries its date range, approval flags and day
 * entries. Weeks and entries both convert to the app's model classes. A Week becomes an Approval.
 * A DayEntry becomes a model DayEntry and finds its task through a SparseArray cache supplied by
 * the caller, so a task id that repeats across entries is looked up only once.
 */
package com.fenvirio.models.v2;

import android.util.SparseArray;

import com.fenvirio.models.Approval;
import com.fenvirio.models.Project;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class WeeklyResponse {
	
	public static class DayEntry {
		public Integer id;
		public Integer userId;
		public Integer clientId;
		public Integer projectId;
		public Integer taskId;
		public String spentAt;
		public float hours;
		public float hoursWithoutTimer;
		public String project;
		public String client;
		public String task;
		public String notes;
		public String updatedAt;
		public String createdAt;
		public String startedAt;
		public String timerStartedAt;
		public String endedAt;
		public boolean adjustmentRecord;
		public boolean isLocked;
		public String lockedReason;
		public boolean isClosed;
		public boolean isBilled;

        /**
         * The tasks array is both read and written: a miss is filled from Task.getTaskForServerId,
         * so passing the same array for every entry of a response reuses earlier lookups.
         */
        public com.fenvirio.models.DayEntry toV1DayEntry(SparseArray<com.fenvirio.models.Task> tasks) throws SQLException {
            DayEntry serverEntry = this;
            com.fenvirio.models.DayEntry entry = new com.fenvirio.models.DayEntry();

            entry.setId(serverEntry.id);
            entry.setUpdatedAtString(serverEntry.updatedAt);
            entry.setCreatedAtString(serverEntry.createdAt);
            entry.setNotes(serverEntry.notes);
            entry.setProjectName(serverEntry.project);

            Integer projectId = serverEntry.projectId;
            if (projectId != null) {
                entry.setProject(new Project(projectId));
            }

            entry.setSpentAt(serverEntry.spentAt);
            entry.setUserId(serverEntry.userId);
            entry.setClient(serverEntry.client);
            entry.setHours(serverEntry.hours);

            // This is the entry's task-name string field; the local Task variable declared below
            // shadows it only inside the if block.
            entry.setTaskName(task);

            // The task lookup needs both ids; without them the entry keeps only its task name and
            // gets no Task object.
            if (serverEntry.projectId != null && serverEntry.taskId != null) {
                com.fenvirio.models.Task task = tasks.get(serverEntry.taskId);
                if (task == null) {
                    task = com.fenvirio.models.Task.getTaskForServerId(serverEntry.projectId, serverEntry.taskId);
                    // A null result is stored as well, but get returns null for it too, so that id
                    // is looked up again on the next entry.
                    tasks.put(serverEntry.taskId, task);
                }
                entry.setTask(task);
            }

            entry.initTimerWithString(serverEntry.timerStartedAt);

            // Blank or whitespace-only start and end strings become null.
            entry.setStartedAt(StringUtils.trimToNull(serverEntry.startedAt));
            entry.setEndedAt(StringUtils.trimToNull(serverEntry.endedAt));

            entry.setLocked(serverEntry.isLocked);
            entry.setLockedReason(serverEntry.lockedReason);
            entry.setClosed(serverEntry.isClosed);

            return entry;
        }
	}

	public static class Week {
		public String startDate;
        public String endDate;
        public boolean approved;
        public boolean submitted;
        public List<DayEntry> entries;

        /**
         * Approved maps to all-approved, and submitted maps to pending.
         */
        public Approval toApproval() {
            Week week = this;
            Approval approval = new Approval();
            approval.setPeriodStart(week.startDate);
            approval.setPeriodEnd(week.endDate);
            approval.setAllApproved(week.approved);
            approval.setPending(week.submitted);
            return approval;
        }
	}

	public String timesheetVersion;
	public List<Week> weeks;
}
