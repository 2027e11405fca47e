package com.fenvirio.models.v2;

import android.database.sqlite.SQLiteDatabase;

import nl.qbusict.cupboard.CupboardFactory;

import java.io.Serializable;
import java.util.List;

/**
 * A client's contact, as the contacts call returns it and as the Contact table stores it. The
 * table is filtered by clientId; _id is the local row id.
 */
public class Contact implements Serializable {
	public static class ResponseList {
		public List<Contact> contacts;
	}

	public Long _id;
	public long clientId;
	public String firstName;
	public String lastName;
	public String email;

	public Contact() {
	}

	public Contact(String firstName, String lastName, String email) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	/**
	 * First and last name, either of which may be missing. A contact typed in as a bare address
	 * has no names, so the address stands in for them.
	 */
	public String getFullName() {
		String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
		return name.isEmpty() ? email : name;
	}

	public long commit(SQLiteDatabase db) {
		return CupboardFactory.cupboard().withDatabase(db).put(this);
	}
}
