/*
 * Response for one day: the projects listed for forDay, each with its client and currency details
 * and the tasks that can be logged against it.
 */
package com.fenvirio.models.v2;

import java.util.List;

public class DailyResponse {

	public static class Task {
		public Integer id;
		public String name;
		public boolean billable;
	}
	
	public static class Project {
		public String code;
		public String name;
		public Integer clientId;
		public List<Task> tasks;
		public Integer id;
		public String client;
		public boolean canManage;
		public boolean billable;
		public String clientCurrencySymbol;
		public String clientCurrency;
	}

	public String forDay;
	public List<Project> projects;
}
