/*
 * Holds one team member's status for today as set by the constructor: the member's project, hours,
 * notes, timer start, avatar and hours summary. There are getters but no setters. Two checks are
 * derived from the fields: a timer is running when its start value is present, and there was
 * activity today when hours is non-zero.
 */
package com.fenvirio.models;

import app.helper.InputFormatter;

public class TeamMemberStatus {
	String name;
	String projectName;
	float hours;
	String notes;
	/**
	 * Only checked for null; its text is never parsed here.
	 */
	String timerStartedAt;
	String avatarUrl;
	int userId;
	TeamStatusMemberHoursSummary summary;

	public TeamMemberStatus(String name, String projectName, float hours, String notes,
			String timerStartedAt, String avatarUrl, int userId, TeamStatusMemberHoursSummary summary) {
		this.name = name;
		this.projectName = projectName;
		this.hours = hours;
		this.notes = notes;
		this.timerStartedAt = timerStartedAt;
		this.avatarUrl = avatarUrl;
		this.userId = userId;
		this.summary = summary;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public float getHours() {
		return hours;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public String getProjectName() {
		return projectName;
	}

	public TeamStatusMemberHoursSummary getSummary() {
		return summary;
	}

	public String getTimeString(InputFormatter inputFormatter) {
		// Formatting is left to the given InputFormatter, so the same hours can show differently
		// depending on the formatter passed.
		return inputFormatter.formatValue(hours);
	}

	public int getUserId() {
		return userId;
	}

	public boolean hasActiveTimer() {
		return timerStartedAt != null;
	}

	public boolean hasActivityToday() {
		// Uses exact float comparison. For example, 0.0 gives false and 0.25 gives true.
		return hours != 0;
	}

	@Override
	public String toString() {
		// Leaves out the timer start, user id and summary.
		final StringBuilder sb = new StringBuilder("TeamMemberStatus{");
		sb.append("name='").append(name).append('\'');
		sb.append(", projectName='").append(projectName).append('\'');
		sb.append(", hours=").append(hours);
		sb.append(", notes='").append(notes).append('\'');
		sb.append(", avatarUrl=").append(avatarUrl);
		sb.append('}');
		return sb.toString();
	}
}
