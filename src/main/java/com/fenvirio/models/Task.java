/*
 * Stores tasks as ORMLite rows with a generated local id, an indexed server taskId and a required
 * foreign Project. The static lookups filter by the project_id column, which ORMLite derives from
 * the project field, and by taskId. As a MetadataEntity, a task sorts into sections by its
 * three-state billable flag. A task with no stored id acts as the filler row.
 */
package com.fenvirio.models;

import android.content.Context;
import android.util.SparseArray;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable
public class Task implements Serializable, MetadataEntity {

	@DatabaseField(generatedId = true, useGetSet = true)
	private Integer id;
	@DatabaseField(useGetSet = true)
	private String localId;
	@DatabaseField(useGetSet = true)
	private String name;
	/**
	 * For a foreign field, ORMLite stores only the project's id, in the column project_id. A task
	 * read from the database has a Project holding just that id unless the rest is refreshed.
	 */
	@DatabaseField(canBeNull = false, foreign = true, index = true, indexName = "task_project_index", useGetSet = true)
	private Project project;
	@DatabaseField(useGetSet = true)
	private Boolean deleteMe;
	/**
	 * Holds the task's id on the server, separate from the local generated id. A server id is
	 * unique only within a project, which is why lookups also filter by project.
	 */
	@DatabaseField(index = true, indexName = "task_taskid_index", useGetSet = true)
	private Integer taskId;
	@DatabaseField(useGetSet = true)
	private Boolean billable;
	@DatabaseField
	protected boolean localUpdate;
	/**
	 * 1 while the older daily sheet lists the task, so entries can be made on it.
	 */
	@DatabaseField(useGetSet = true)
	private Integer canCreateStuff;

	public Task() {
	}

	/**
	 * Uses the application's task DAO and delegates to the DAO overload at the end of the class.
	 */
	public static Task getTaskForServerId(Integer projectId, Integer remoteId) throws SQLException {
		return getTaskForServerId(HarvestApplication.getDatabaseHelper().getTaskDao(), projectId, remoteId);
	}

	/**
	 * Returns the project's tasks keyed by server taskId. If two rows share a taskId, the one
	 * listed later replaces the earlier one. A null taskId throws NullPointerException when it is
	 * unboxed for the key.
	 */
	public static SparseArray<Task> getTasksForProjectId(Dao<Task, Integer> taskDao, Integer projectId) throws SQLException {
		QueryBuilder<Task, Integer> taskQueryBuilder = taskDao.queryBuilder();
		taskQueryBuilder.where().eq("project_id", projectId);
		PreparedQuery<Task> query = taskQueryBuilder.prepare();
		List<Task> taskList = taskDao.query(query);
		SparseArray<Task> tasks = new SparseArray<Task>();
		for (Task task : taskList) {
			tasks.put(task.getTaskId(), task);
		}
		return tasks;
	}

	private String safeId() {
		return (id == null) ? "[no id]" : id.toString();
	}

	public Boolean getBillable() {
		return billable;
	}

	public Boolean getDeleteMe() {
		return deleteMe;
	}

	@Override
	public int getEntityId() {
		// An unsaved task with a null id reports entity id 0.
		int entityId = 0;
		if (id!=null) {
			entityId = id;
		}
		return entityId;
	}

	@Override
	public String getEntityName() {
		return getName();
	}

	public Integer getId() {
		return id;
	}

	public String getLocalId() {
		return localId;
	}

	public boolean getLocalUpdate() {
		return localUpdate;
	}

	public String getName() {
		return name;
	}

	public Project getProject() {
		return project;
	}

	@Override
	public long getSectionId() {
		// Maps billable true to section 1, false to 0 and null to 2, so tasks with an unknown
		// billable flag get their own group.
		return (billable != null) ?(billable ? 1 : 0) : 2;
	}

	@Override
	public String getSectionName(Context context) {
		// The section titles come from string resources that match the same three cases as
		// getSectionId.
		if (billable != null) {
			return billable ? context.getString(R.string.billable) : context.getString(R.string.non_billable);
		}
		else {
			return context.getString(R.string.tasks);
		}
	}

	public Integer getTaskId() {
		return taskId;
	}

	public Boolean isBillable() {
		return billable;
	}

	public boolean isLocalUpdate() {
		return localUpdate;
	}

	public void setBillable(Boolean billable) {
		this.billable = billable;
	}

	public void setDeleteMe(Boolean deleteMe) {
		this.deleteMe = deleteMe;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	public void setLocalUpdate(boolean localUpdate) {
		this.localUpdate = localUpdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public void setTaskId(Integer taskId) {
		this.taskId = taskId;
	}

	public Integer getCanCreateStuff() {
		return canCreateStuff;
	}

	public void setCanCreateStuff(Integer canCreateStuff) {
		this.canCreateStuff = canCreateStuff;
	}

	/**
	 * A task that was never stored stands for the prompt row of the older task spinner.
	 */
	public boolean isFiller() {
		return id == null;
	}

	@Override
	public String toString() {
		// Falls back to the id when the name is null. For example, a task with id 5 and no name
		// prints "5", and one with neither prints "[no id]".
		return (name == null) ? safeId() : name;
	}

	/**
	 * Returns the first row that matches both the project and server id, or null if none match. No
	 * ordering is applied, so if several rows match, the database decides which one comes first.
	 */
	public static Task getTaskForServerId(Dao<Task, Integer> taskDao, Integer projectId, Integer remoteId) throws SQLException {
		QueryBuilder<Task, Integer> taskQueryBuilder = taskDao.queryBuilder();
		taskQueryBuilder.where().eq("project_id", projectId).and().eq("taskId", remoteId);
		PreparedQuery<Task> query = taskQueryBuilder.prepare();
		List<Task> taskList = taskDao.query(query);
		if (taskList.size() == 0) {
			return null;
		}
		return taskList.get(0);
	}
}
