/*
 * One entry in an invoice's history, typed as an event, message or payment, with the acting user
 * and optional data. Its methods turn the entry into display text. The date is parsed as an ISO
 * date-time without milliseconds and printed as day, short month and year. Payment descriptions
 * get the invoice's currency symbol and formatted amount in front.
 */
package com.fenvirio.models.v2;

import android.content.Context;
import android.text.TextUtils;

import com.fenvirio.R;

import app.helper.InputFormatter;

import org.joda.time.format.ISODateTimeFormat;

public class InvoiceHistory {
	public static final String TYPE_EVENT = "Event";
	public static final String TYPE_MESSAGE = "Message";
	public static final String TYPE_PAYMENT = "Payment";
	
	public class Data {
		public Long id;
		public String body;
		public String subject;
		public String notes;
		public float amount;
	}
	
	public class User {
		public String name;
		public String avatarUrl;
	}
	
	public String date;
	public String description;
	public String type;
	
	public User user;
	public Data data;

    /**
     * Payments always get a label. Messages get one only with data and a non-empty body. Other
     * types return null.
     */
    public String getActionLabel(Context ctx) {
        if (TYPE_PAYMENT.equals(type)) {
            return ctx.getString(R.string.remove_payment);
        } else if (TYPE_MESSAGE.equals(type) && data != null && !TextUtils.isEmpty(data.body)) {
            return ctx.getString(R.string.view_message);
        }
        return null;
    }

    /**
     * Needs data to be set; getDisplayDescription calls it only for payment entries.
     */
    public String getDisplayAmount(Invoice invoice, InputFormatter fmt) {
        return invoice.currencySymbol + fmt.formatDecimal(data.amount);
    }

    /**
     * Needs user to be non-null. With a non-empty user name, the date is placed in the audit
     * format string; otherwise only the date is returned.
     */
    public String getDisplayAudit(Context ctx) {
        String date = getDisplayDate();
        return !TextUtils.isEmpty(user.name) ? ctx.getString(R.string.invoice_history_audit_fmt, user.name, date) : date;
    }

    /**
     * The input must have seconds and a zone but no fractional seconds; the output is a two-digit
     * day, a short month name and a four-digit year.
     */
    public String getDisplayDate() {
        return ISODateTimeFormat.dateTimeNoMillis().parseDateTime(date).toString("dd MMM yyyy");
    }

    public String getDisplayDescription(Invoice invoice, InputFormatter fmt) {
        if (InvoiceHistory.TYPE_PAYMENT.equals(type)) {
            return getDisplayAmount(invoice, fmt) + " " + description;
        } else {
            return description;
        }
    }
}
