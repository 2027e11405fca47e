/*
 * Keeps a table of numeric day keys built by DateFormats.toDateKey from ISO day stamps. commit
 * stores a key once, and check reports whether it is stored. SQL errors are swallowed: check
 * returns false and commit does nothing.
 */
package com.fenvirio.models;

import com.fenvirio.app.HarvestApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.format.DateFormats;

import java.sql.SQLException;

/**
 * Table of numeric day keys, recorded with commit and looked up with check.
 */
@DatabaseTable
public class SyncStubDayEntry {
	public static boolean check(String isoDayStamp) {
		Integer baseDate = DateFormats.toDateKey(isoDayStamp);

		Dao<SyncStubDayEntry, Integer> syncStubDayEntryDao = HarvestApplication.getDatabaseHelper().
				getSyncStubDayEntryDao();
		try {
			// A SQLException is treated as the key not being stored.
			return syncStubDayEntryDao.idExists(baseDate);
		}
		catch (SQLException e) {
			return false;
		}
	}

	public static void commit(String isoDayStamp) {
		Integer baseDate = DateFormats.toDateKey(isoDayStamp);
		// The Integer from toDateKey is unboxed into the int overload, so a null key throws
		// NullPointerException.
		commit(baseDate);
	}

	/**
	 * The day key is the primary key itself, so each day has at most one row.
	 */
	@DatabaseField(id = true, useGetSet = true)
	private Integer id;

	public SyncStubDayEntry() {
	}

	public SyncStubDayEntry(Integer baseDate) {
		id = baseDate;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Save the given day key unless it is already stored.
	 * 
	 * @param baseDate int
	 */
	public static void commit(int baseDate) {
		Dao<SyncStubDayEntry, Integer> syncStubDayEntryDao = HarvestApplication.getDatabaseHelper().
				getSyncStubDayEntryDao();

		try {
			// The existence check comes before create, so committing the same day twice leaves one
			// row instead of failing on the duplicate key.
			if (!syncStubDayEntryDao.idExists(baseDate)) {
				syncStubDayEntryDao.create(new SyncStubDayEntry(baseDate));
			}
		}
		catch (SQLException e) {
			return;
		}
	}
}
