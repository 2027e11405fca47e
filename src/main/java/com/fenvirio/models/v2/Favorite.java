/*
 * Models a favourite pairing of project and task, both as a row saved with Cupboard and as a body
 * sent to the server. JSON fills the nested user, project and task objects. commit copies their
 * ids into the flat indexed columns before saving, and toRequest turns the project and task ids
 * into the request shape.
 */
package com.fenvirio.models.v2;

import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.annotation.CompositeIndex;
import nl.qbusict.cupboard.annotation.Index;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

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
	/**
	 * The JSON key id maps here, which leaves _id free to hold the local database row id.
	 */
	@SerializedName("id")
	public Long serverId;
	public int displayOrder;

	public String localTaskId;

	@Index(indexNames = {@CompositeIndex(indexName = "Favorite_index", order = 1)})
	public Long projectId;
	@Index(indexNames = {@CompositeIndex(indexName = "Favorite_index", order = 2)})
	public Long taskId;
	@Index(indexNames = {@CompositeIndex(indexName = "Favorite_index")})
	public Long userId;
	
	public User user;
	public Project project;
	public Task task;
	
	public Date createdAt;
	public Date updatedAt;
	
	/**
	 * Needs user, project and task to be set; the flat id columns that make up the composite index
	 * are refreshed from them on every save, and put's returned id is passed back.
	 */
	public long commit(SQLiteDatabase db) {
		userId = user.id;
		projectId = project.id;
		taskId = task.id;

		return CupboardFactory.cupboard().withDatabase(db).put(this);
	}

	public Request toRequest() {
		Request request = new Request();
		request.projectId = project.id;
		request.taskId = task.id;
		request.displayOrder = displayOrder;
		return request;
	}
}
