/*
 * Non-GET request to the day entry action, with the entry serialized as XML together with the
 * account for its body. The reply is searched for a day_entry element and parsed into a DayEntry,
 * or null when none is present. On a sync error any server copy is saved under the local id, and
 * then the daily view for the entry's date and the pending view are notified. The bad-sync intent
 * opens the timesheet for that date with the error message.
 */
package com.fenvirio.api;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.app.Pending;
import com.fenvirio.app.Timesheet;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.DayEntry;
import com.fenvirio.util.HarvestUtils;
import app.xml.parse.XmlUtils;

import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateTimesheetEntryRequest extends AbstractHarvestRequest {

	private Account account;
	private DayEntry dayEntry;

	public UpdateTimesheetEntryRequest(Account account,
			HarvestDatabaseHelper dh, Context c, DayEntry dayEntry) {
		super(account, dh, c);
		
		setDumpText(true);
		// Kept here because the body serializer needs the account along with the entry.
		this.account = account;
		this.dayEntry = dayEntry;
	}

	@Override
	protected boolean isGet() {
		return false;
	}

	@Override
	protected String getBody() {
		return HarvestUtils.serializeDayEntryForAddUpdateXml(dayEntry,
				getHelper(), account);
	}

	@Override
	protected Object doYourThing(Document document, HarvestDatabaseHelper dh) {
		return pullDayEntryFromDoc(document, dh);
	}


	@Override
	protected void cleanUpSyncError(Document document, HarvestDatabaseHelper dh,
			int errorType) {
		// Reuses the reply parsing, so a server copy inside an error response replaces the local
		// row while keeping its local id.
		DayEntry serverEntry = pullDayEntryFromDoc(document, dh);
		if (null != serverEntry) {
			serverEntry.setLocalId(dayEntry.getLocalId());
			dh.saveEntity(serverEntry);
		}
		
		// notify of bad sync
		GetDailyRequest.notifyMe(getContext(), dayEntry.getSpentAt());
		Pending.notifyMe(getContext());
	}

	private DayEntry pullDayEntryFromDoc(Document document, HarvestDatabaseHelper dh) {
		Element newEntryElement = XmlUtils.findElement(document
				.getDocumentElement(), "day_entry");
		DayEntry newEntry = null;
		// A missing day_entry element yields null.
		if (null == newEntryElement) {
			// failed on save
		} else {
			try {
				newEntry = HarvestUtils.parseDayEntryFromXml(newEntryElement, dh);
			} catch (SQLException e) {
				// SQL errors from parsing are rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		return newEntry;
	}

	@Override
	protected String actionString() {
		return "/hc/day_entry";
	}

	@Override
	protected Intent buildShowBadSyncIntent(String message) {
		Intent in = Timesheet.createCallWithDate(getContext(), dayEntry.getSpentAt());
		in.putExtra("SYNC_ERROR_MESSAGE", message);
		return in;
	}

	@Override
	protected Integer findBadSyncId() {
		// The local id, not the server id, identifies the failed record.
		return dayEntry.getLocalId();
	}

}
