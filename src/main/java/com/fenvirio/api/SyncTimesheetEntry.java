/*
 * Sends a local timesheet entry to the server and stores the returned entry under the same local
 * id. When the entry had its timer running, it broadcasts an update tagged with the entry's date.
 * voidEntry marks an entry deleted and reloads that day.
 */
package com.fenvirio.api;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;

public class SyncTimesheetEntry {

	public static void syncEntry(Account account, HarvestDatabaseHelper dh, Context c,
			DayEntry entry) {
		boolean deletion = entry.isDeleted();
		UpdateTimesheetEntryRequest request = new UpdateTimesheetEntryRequest(
				account, dh, c, entry);
		DayEntry newEntry = (DayEntry) request.execute();
		newEntry.setLocalId(entry.getLocalId());

		dh.saveEntity(newEntry, deletion);
		
		notifyRunningTimer(c, entry);
	}

	public static void voidEntry(Account account, HarvestDatabaseHelper dh, Context c,
			DayEntry entry) {
		dh.saveEntity(entry, true);
		GetDailyRequest request = new GetDailyRequest(
				account, dh, c, entry.getSpentAt());
		request.execute();
	}

	private static void notifyRunningTimer(Context context,
			DayEntry entry) {
		// Checks the entry as it was before sending, not the server copy.
		if (entry.isTimerActive()) {
			Intent serverUpdated = new Intent("ACTION_GET_DAILY_UPDATED_SERVER");
			serverUpdated.putExtra("FOR_DATE", entry.getSpentAt());
			context.sendBroadcast(serverUpdated);
		}
	}

	
}
