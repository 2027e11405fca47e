package com.fenvirio.models.v2;

import android.database.sqlite.SQLiteDatabase;

import d.c.c.x.c_2;

import j.a.a.e_2;
import j.a.a.k.b;
import j.a.a.k.d_2;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Serializable, so every nested type must be Serializable too, or serializing a Favorite fails.
 */
public class Favorite implements Serializable {
	public static class User implements Serializable {
		public Long id;
	}
	
	public static class Project implements Serializable {
		public Long id;		
	}
	
	public static class Task implements Serializable {
		public Long id;
	}
	
	public static class ResponseList {
		public List<Favorite> favorites;
	}
	
	public static class Request {
		public long projectId;
		public long taskId;
		public int displayOrder;
	}

	public Long _id;
	@c_2("id")
	public Long serverId;
	public int displayOrder;

	public String localTaskId;

	/**
	 * projectId, taskId and userId share the index name Favorite_index, with projectId as order 1
	 * and taskId as order 2.
	 */
	@d_2(indexNames = {@b(indexName = "Favorite_index", order = 1)})
	public Long projectId;
	@d_2(indexNames = {@b(indexName = "Favorite_index", order = 2)})
	public Long taskId;
	@d_2(indexNames = {@b(indexName = "Favorite_index")})
	public Long userId;
	
	public User user;
	public Project project;
	public Task task;
	
	public Date createdAt;
	public Date updatedAt;
	
	public long commit(SQLiteDatabase db) {
		// Copies the nested ids into the flat columns before persisting. user, project and task
		// must all be non-null.
		userId = user.id;
		projectId = project.id;
		taskId = task.id;

		return e_2.a().k(db).j(this);
	}

	public Request toRequest() {
		Request request = new Request();
		// project and task must be set, and a null Long id throws when unboxed into the primitive
		// long fields.
		request.projectId = project.id;
		request.taskId = task.id;
		request.displayOrder = displayOrder;
		return request;
	}
}
