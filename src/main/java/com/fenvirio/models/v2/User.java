package com.fenvirio.models.v2;

/**
 * The signed-in user, as users/me returns it. timezone is the zone's display name; the
 * identifier is its IANA id (such as America/New_York), which Account hands to
 * TimeZone.getTimeZone.
 */
public class User {
	public Integer id;
	public String firstName;
	public String lastName;
	public String email;
	public String timezone;
	public String timezoneIdentifier;
	public String avatarUrl;
	public boolean isAdmin;
	public boolean isProjectManager;
	public boolean canSeeRates;
	public boolean canCreateInvoices;
	public boolean canCreateProjects;

	public String getTimezoneIdentifier() {
		return timezoneIdentifier;
	}
}
