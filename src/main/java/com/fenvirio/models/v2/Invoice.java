/*
 * Models an invoice received from the API, converted to and from JSON through the shared Gson
 * instance, or through a Bundle string, and saved with Cupboard. Summary copies, which have no
 * history, update an existing row without touching its list columns; full copies replace the row.
 * The other methods derive display text, colours and badges. The status string drives late, sent,
 * paid and written-off, while the state string drives open, partial and closed.
 */
package com.fenvirio.models.v2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.fenvirio.R;
import com.fenvirio.app.HarvestApplication;
import com.fenvirio.models.HarvestLog;

import com.google.gson.annotations.SerializedName;
import app.xml.parse.DateUtils;
import app.format.DateFormats;
import app.helper.RelativeTimeFormatter;

import app.sync.ApiClient;

import nl.qbusict.cupboard.CupboardFactory;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class Invoice {
	public class Client {
		public long id;
		public String name;
	}
	
	/**
	 * Returns null when the bundle has no string under key; otherwise parses the JSON that
	 * toBundle stored there.
	 */
	public static Invoice fromBundle(String key, Bundle bundle) {
		String json = bundle.getString(key);
		if (json != null) {
			return Invoice.fromJson(json);
		}
		return null;
	}
	
	public static Invoice fromJson(String data) {
		return ApiClient.getGson().fromJson(data, Invoice.class);
	}
	
	public String clientKey;
	public String currency;
	public String currencySymbol;
	public String currencyCode;
	public Long retainerId;
	public Long estimateId;
	public Long recurringInvoiceId;
	
	public String tax;
	public String tax2;
	public String discount;
	public String subject;
	public String notes;
	public String purchaseOrder;
	public String state;
	
	public Date createdAt;
	public Date updatedAt;
	public Long createdById;
	
	/**
	 * The server's id is read into _id, so the lookup by _id in commit uses the server id.
	 */
	@SerializedName("id")
	public Long _id;
	public String localId;
	public boolean ledes;
	public float amount;
	public float taxAmount;
	public float tax2Amount;
	public float discountAmount;
	public float dueAmount;
	public String shipping;
	public String number;
	public String status;
	public String issuedAt;
	public String closedAt;
	public String dueAt;
	public String paidAt;
	public String periodEnd;
	public String periodStart;
	public String dueAtHumanFormat;
	private String clientName;
	private Long clientId;
	public Client client;
	public List<InvoiceHistory> history;
	public List<InvoiceMessage> messages;
	public List<InvoicePayment> payments;
	public List<InvoiceLineItem> lineItems;

	/**
	 * With summary set and a row already stored for _id, only the summary column values are
	 * written. Otherwise, including the first time a summary arrives, put stores the whole object.
	 */
	public void commit(SQLiteDatabase db, boolean summary) {
		if (summary && CupboardFactory.cupboard().withDatabase(db).get(Invoice.class, _id) != null) {
			CupboardFactory.cupboard().withDatabase(db).update(Invoice.class, this.getSummaryUpdateValues());
		} else {
			CupboardFactory.cupboard().withDatabase(db).put(this);
		}
	}

	/**
	 * Converts the whole invoice to column values and then drops the four list columns, so a
	 * summary update leaves the history, line items, payments and messages already stored in
	 * place.
	 */
	private ContentValues getSummaryUpdateValues() {
		ContentValues cv = CupboardFactory.cupboard().withEntity(Invoice.class).toContentValues(this);
		cv.remove("history");
		cv.remove("lineItems");
		cv.remove("payments");
		cv.remove("messages");
		return cv;
	}

	/**
	 * Clients accessing invoices via the client area will use this URL to view the invoice.
	 * @param account The account name the invoice belongs to
	 * @return Client access URL
	 */
	public String getClientAccessUrl(String account ) {
		return HarvestApplication.scheme + "://" + account + "." + HarvestApplication.domain + "/client/invoices/" + clientKey;
	}

	/**
	 * Prefers the nested client object. When client is null, clientId must be non-null, because it
	 * is unboxed to a long.
	 */
	public long getClientId() {
		if (client != null) {
			return client.id;
		} else {
			return clientId;
		}
	}

	/**
	 * Uses the same order: the nested client's name first, then the flat clientName field.
	 */
	public String getClientName() {
		if (client != null) {
			return client.name;
		} else {
			return clientName;
		}
	}


	/**
	 * Late or sent invoices show the due date relative to now, paid ones the paid date after a
	 * prefix string, closed state the closed date, and anything else the not-sent text. If a
	 * ParseException is thrown, it is logged and the raw dueAt string is returned.
	 */
	public String getDisplayDueDate(Context ctx) {
		try {
			if ("late".equals(status) || "sent".equals(status)) {
				Date date = DateUtils.parseIsoDate(dueAt);
				return RelativeTimeFormatter.getFormatter(ctx).format(date);
			} else if ("paid".equals(status)) {
				return ctx.getString(R.string.paid_on) + DateFormats.format(paidAt);
			} else if ("closed".equals(state)) {
				return ctx.getString(R.string.closed_on) + DateFormats.format(closedAt);
			} else {
				return ctx.getString(R.string.not_sent_yet);
			}
		} catch (ParseException err) {
			HarvestLog.loge(err);
			return dueAt;
		}
	}

	/**
	 * Capitalises only the first character, so "written-off" becomes "Written-off"; a null or
	 * empty status gives an empty string.
	 */
	public String getDisplayStatus() {
		if (!TextUtils.isEmpty(status)) {
			return String.valueOf(status.charAt(0)).toUpperCase() + status.substring(1, status.length());
		}
		return "";
	}

	/**
	 * Late is red on every screen. Sent, paid and written-off get their own colours only on the
	 * details screen; every other case is gray.
	 */
	public int getDisplayStatusColor(Resources res, boolean isDetailsScreen ) {
		if ("late".equals(status)) {
			return res.getColor(R.color.harvest_red);
		} else if ("sent".equals(status) && isDetailsScreen) {
			return res.getColor(R.color.timesheet_text_blue);
		} else if ("paid".equals(status) && isDetailsScreen) {
			return res.getColor(R.color.harvest_green);
		} else if (isWrittenOff() && isDetailsScreen) {
			return res.getColor(R.color.timesheet_text_dark_gray);
		} else {
			return res.getColor(R.color.timesheet_text_gray);
		}
	}

	/**
	 * Returns the badge drawable and the text colour as a pair. The colour stays white for the
	 * four known statuses and turns gray only with the plain badge.
	 */
	public Pair<Integer, Integer> getStatusBadgeResource() {
		int badgeRes, colour = R.color.white;

		if ("late".equals(status)) {
			badgeRes = R.drawable.invoice_badge_late;
		} else if ("sent".equals(status)) {
			badgeRes = R.drawable.invoice_badge_sent;
		} else if ("paid".equals(status)) {
			badgeRes = R.drawable.invoice_badge_paid;
		} else if (isWrittenOff()) {
			badgeRes = R.drawable.invoice_badge_written_off;
		} else {
			badgeRes = R.drawable.invoice_badge;
			colour = R.color.timesheet_text_gray;
		}

		return new Pair<Integer, Integer>(badgeRes, colour);
	}

	/**
	 * Here closed means paid or written-off by status; state is not checked, unlike the closed
	 * branch in getDisplayDueDate.
	 */
	public boolean isClosed() {
		return isPaid() || isWrittenOff();
	}

	public boolean isLate() {
		return "late".equals(status);
	}

	/**
	 * Reads state rather than status, so open and partial both count as open.
	 */
	public boolean isOpen() {
		return "open".equals(state) || "partial".equals(state);
	}

	public boolean isPaid() {
		return "paid".equals(status);
	}

	public boolean isPartiallyPaid() {
		return "partial".equals(state);
	}

	/**
	 * A null history list marks an invoice that arrived as a summary rather than with full
	 * details.
	 */
	public boolean isSummary() {
		return history == null;
	}

	public boolean isWrittenOff() {
		return "written-off".equals(status);
	}

	/**
	 * Stores the invoice as its JSON string, which fromBundle can read back with the same key.
	 */
	public void toBundle(String key, Bundle bundle) {
		bundle.putString(key, toJson());
	}

	public String toJson() {
		return ApiClient.getGson().toJson(this);
	}
}
