/*
 * Pushes one local expense to the server and reconciles the local database with the reply. When
 * the entry carried an image, it queues the upload as a separate service command. syncEntryPic
 * sends a stored image for a server expense id. voidEntry marks an entry deleted and refetches
 * that day's expenses.
 */
package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.ActivityUtils;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.models.ServiceCommand;

import java.sql.SQLException;

public class SyncExpenseEntry {

	public static void syncEntry(Account account, HarvestDatabaseHelper dh, Context c,
			Expense entry) {
		// Read before the request runs, so the deletion flag passed to saveEntity reflects the
		// entry as it was sent.
		boolean deletion = entry.isDeleted();
		UpdateExpenseEntryRequest request = new UpdateExpenseEntryRequest(
				account, dh, c, entry);
		Expense newEntry = (Expense) request.execute();
		
		// Taken from the local entry before the server copy's image is cleared; the upload command
		// is keyed by the server id, not the local one.
		String img = entry.getImg();
		if (null != newEntry) {
			newEntry.setLocalId(entry.getLocalId());
			newEntry.setImg(null);
			
			// see if we have an attachment
			if (null != img) {
				ServiceCommand cmd = ServiceCommand.create(ServiceCommand.Type.UploadExpensePic, newEntry.getId(), img);
				try {
					dh.addServiceCommand(cmd, c);
				} catch (SQLException e) {
					ActivityUtils.loge(SyncExpenseEntry.class, e);
					throw new RuntimeException(e);
				}
			}
			
			dh.saveEntity(newEntry, deletion);
		} else {
			// no server copy came back; drop a locally deleted entry
			if (entry.isDeleted()) {
				try {
					dh.getExpenseDao().delete(entry);
				} catch (Exception e) {
					ActivityUtils.loge(SyncExpenseEntry.class, e);
				}
			}
		}
	}
	
	public static void syncEntryPic(Account account, HarvestDatabaseHelper dh, Context c,
			Integer expenseId, String img) {
		ActivityUtils.logi(SyncExpenseEntry.class, "BEFORE ATTACH");
		AttachReceiptImageRequest attachImg = new AttachReceiptImageRequest(account, dh, c, expenseId, img);
		Expense response = (Expense) attachImg.execute();
		ActivityUtils.logi(SyncExpenseEntry.class, "AFTER ATTACH");
	}

	public static void voidEntry(Account account, HarvestDatabaseHelper dh, Context c,
			Expense entry) {
		// The entry is saved as deleted first, and then the whole day is fetched again from the
		// server.
		dh.saveEntity(entry, true);
		ExpensesForDayRequest request = new ExpensesForDayRequest(
				account, dh, c, entry.getSpentAt());
		request.execute();
	}


}
