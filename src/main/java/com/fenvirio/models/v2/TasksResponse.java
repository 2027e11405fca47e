/*
 * Wraps one task from the API and converts it to the app's model Task.
 */
package com.fenvirio.models.v2;

import com.fenvirio.models.Project;

public class TasksResponse {
	public static class Task {
		public Integer id;
		public String name;
		public boolean isDefault;
		public boolean deactivated;
		public boolean billableByDefault;

        /**
         * Copies the id, name and billable-by-default flag and attaches a new Project with id 0;
         * isDefault and deactivated are not carried over.
         */
        public com.fenvirio.models.Task toV1Task() {
            Task serverTask = this;
            com.fenvirio.models.Task task = new com.fenvirio.models.Task();
            task.setTaskId(serverTask.id);
            task.setName(serverTask.name);
            task.setBillable(serverTask.billableByDefault);

            Project project = new Project();
            project.setId(0);
            task.setProject(project);

            return task;
        }
	}

	public Task task;
}
