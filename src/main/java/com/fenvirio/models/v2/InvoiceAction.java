/*
 * An event to apply to an invoice: an event type, such as one of the ACTION constants, together
 * with a message body.
 */
package com.fenvirio.models.v2;

public class InvoiceAction {

	public static final String ACTION_MARK_AS_SENT = "send";
	public static final String ACTION_RE_OPEN = "re-open";
	public static final String ACTION_MARK_AS_DRAFT = "draft";
	public static final String ACTION_MARK_AS_CLOSED = "close";

	public String eventType;
	public String body;

	public InvoiceAction(String eventType, String body) {
		this.eventType = eventType;
		this.body = body;
	}
}
