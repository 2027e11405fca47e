/*
 * Non-GET request to the expense action, with the expense serialized as XML for its body. The
 * reply is searched for an expense element and parsed into an Expense, or null when none is
 * present. On a sync error the same parsing runs, any server copy is saved under the local id, and
 * the day and pending views are notified. The bad-sync intent opens the expenses screen for the
 * entry's date with the error message.
 */
package com.fenvirio.api;

import android.content.Context;
import android.content.Intent;

import com.fenvirio.app.Expenses;
import com.fenvirio.app.Pending;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Expense;
import com.fenvirio.util.HarvestUtils;
import app.xml.parse.XmlUtils;

import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateExpenseEntryRequest extends AbstractHarvestRequest {
	
	private Expense expense;

	public UpdateExpenseEntryRequest(Account account,
			HarvestDatabaseHelper dh, Context c, Expense expense) {
		super(account, dh, c);
		
		setDumpText(true);
		this.expense = expense;
	}

	@Override
	protected boolean isGet() {
		return false;
	}

	@Override
	protected String getBody() {
		return HarvestUtils.serializeEpenseXmlForSaveUpdate(expense, getHelper());
	}

	@Override
	protected Object doYourThing(Document document, HarvestDatabaseHelper dh) {
		return pullExpenseFromDoc(document, dh);
	}


	@Override
	protected void cleanUpSyncError(Document document, HarvestDatabaseHelper dh,
			int errorType) {
		// Reuses the reply parsing, so a server copy inside an error response still replaces the
		// local row and keeps its local id.
		Expense updatedEntry = pullExpenseFromDoc(document, dh);
		if (null != updatedEntry) {
			updatedEntry.setLocalId(expense.getLocalId());
			dh.saveEntity(updatedEntry);
		}
		
		// notify of bad sync
		ExpensesForDayRequest.notifyMe(getContext());
		Pending.notifyMe(getContext());
	}

	private Expense pullExpenseFromDoc(Document document, HarvestDatabaseHelper dh) {
		Element newEntryElement = XmlUtils.findElement(document
				.getDocumentElement(), "expense");
		Expense newEntry = null;
		// A missing expense element yields null; SyncExpenseEntry reads null as no server copy.
		if (null == newEntryElement) {
			// failed on save
		} else {
			try {
				newEntry = HarvestUtils.parseExpenseFromXml(newEntryElement, dh);
			} catch (SQLException e) {
				// SQL errors from parsing are rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		return newEntry;
	}

	@Override
	protected String actionString() {
		return "/hc/expense";
	}

	@Override
	protected Intent buildShowBadSyncIntent(String message) {
		Intent in = Expenses.createCallWithDate(getContext(), expense.getSpentAt());
		in.putExtra("SYNC_ERROR_MESSAGE", message);
		return in;
	}

	@Override
	protected Integer findBadSyncId() {
		// The local id, not the server id, identifies the failed record.
		return expense.getLocalId();
	}

}
