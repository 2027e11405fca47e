package com.fenvirio.models;

import com.fenvirio.app.HarvestApplication;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.format.DateFormats;
import app.helper.WeekDates;

import java.sql.SQLException;
import java.util.List;

/**
 * Table of numeric week keys, recorded with commit and looked up with check.
 */
@DatabaseTable
public class SyncStubExpense {
	/**
	 * Looks up the given day's key as is, so it matches only when passed the first date of a
	 * committed week.
	 */
	public static boolean check(String isoDayStamp) {
		Integer baseDate = DateFormats.toDateKey(isoDayStamp);

		Dao<SyncStubExpense, Integer> syncStubExpenseDao = HarvestApplication.getDatabaseHelper().getSyncStubExpenseDao();
		try {
			return syncStubExpenseDao.idExists(baseDate);
		}
		catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Saves the week of the given day stamp, keyed by the first date of that week.
	 * 
	 * @param isoDayStamp String
	 */
	public static void commit(String isoDayStamp) {
		// Any day of a week maps to the same first date, so committing several days of one week
		// stores one row.
		List<String> weekDays = WeekDates.getWeekDateStrings(WeekDates.parseIsoDate(isoDayStamp));
		// the first date of the week is used as the key
		int baseDate = DateFormats.toDateKey(weekDays.get(0));
		
		/* commit */
		Dao<SyncStubExpense, Integer> syncStubExpenseDao = HarvestApplication.getDatabaseHelper().
				getSyncStubExpenseDao();

		try {
			// Checked first so a repeated commit for the same week is a no-op.
			if (!syncStubExpenseDao.idExists(baseDate)) {
				syncStubExpenseDao.create(new SyncStubExpense(baseDate));
			}
		}
		catch (SQLException e) {
			// Errors are dropped, and the week is left unrecorded.
			return;
		}
	}

	@DatabaseField(id = true, useGetSet = true)
	private Integer id;

	public SyncStubExpense() {
	}

	public SyncStubExpense(Integer baseDate) {
		id = baseDate;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
