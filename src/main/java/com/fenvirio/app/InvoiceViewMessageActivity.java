/*
 * start packs the invoice under "INVOICE" and the id under "MESSAGE_ID"; onCreate rebuilds the
 * invoice and passes the id to showMessage. showMessage looks up both the message and the history
 * row carrying that id: the message wins for subject and body, the history row wins for the audit
 * line.
 */
package com.fenvirio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvirio.R;
import com.fenvirio.models.v2.Invoice;
import com.fenvirio.models.v2.InvoiceHistory;
import com.fenvirio.models.v2.InvoiceMessage;

import app.helper.AnalyticsTracker;

/**
 * Shows one message of an invoice: its subject, recipients, sender and date, and body. The
 * message is taken from the invoice's messages; without it there, the history row of the message
 * supplies what it holds.
 */
public class InvoiceViewMessageActivity extends ToolbarActivity {

	public static void start(Activity activity, Invoice invoice, Long messageId) {
		Intent intent = new Intent(activity, InvoiceViewMessageActivity.class);
		Bundle bundle = new Bundle();
		invoice.toBundle("INVOICE", bundle);
		// putLong unboxes messageId, so it must not be null.
		bundle.putLong("MESSAGE_ID", messageId);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	private static InvoiceMessage findMessage(Invoice invoice, long messageId) {
		if (invoice.messages != null) {
			for (InvoiceMessage message : invoice.messages) {
				// The null check comes first because comparing the Long id with a long unboxes it.
				if (message.id != null && message.id == messageId) {
					return message;
				}
			}
		}
		return null;
	}

	private static InvoiceHistory findHistory(Invoice invoice, long messageId) {
		if (invoice.history != null) {
			for (InvoiceHistory history : invoice.history) {
				// Only message-type history rows whose data carries an id can match; the first
				// such row is used.
				if (InvoiceHistory.TYPE_MESSAGE.equals(history.type) && history.data != null
						&& history.data.id != null && history.data.id == messageId) {
					return history;
				}
			}
		}
		return null;
	}

	private void showMessage(Invoice invoice, long messageId) {
		InvoiceMessage message = findMessage(invoice, messageId);
		InvoiceHistory history = findHistory(invoice, messageId);
		TextView subjectView = (TextView) findViewById(R.id.subject);
		TextView recipientsView = (TextView) findViewById(R.id.recipients);
		TextView auditView = (TextView) findViewById(R.id.audit);
		TextView bodyView = (TextView) findViewById(R.id.body);

		// When neither is found, the views keep the layout's text.
		if (message != null) {
			subjectView.setText(message.subject);
			recipientsView.setText(getString(R.string.message_to_fmt, message.getRecipientsString()));
			bodyView.setText(message.body);
		} else if (history != null) {
			subjectView.setText(history.data.subject);
			// A history row carries no recipients, so that row is hidden instead of left empty.
			recipientsView.setVisibility(View.GONE);
			bodyView.setText(history.data.body);
		}

		// The reverse of the order above: the history audit is preferred, and sentBy is used only
		// without a history row.
		if (history != null) {
			auditView.setText(history.getDisplayAudit(this));
		} else if (message != null) {
			auditView.setText(message.sentBy);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice_view_message);

		Bundle bundle = getIntent().getExtras();
		Invoice invoice = Invoice.fromBundle("INVOICE", bundle);
		setTitle(R.string.view_message);
		getSupportActionBar().setSubtitle(getString(R.string.invoice) + " " + invoice.number);
		// getLong returns 0 when the key is missing, so such a start looks up id 0.
		showMessage(invoice, bundle.getLong("MESSAGE_ID"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityScreen(getString(R.string.view_message), this);
	}
}
