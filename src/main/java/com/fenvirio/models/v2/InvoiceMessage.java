/*
 * An invoice email message as read from the API, with each recipient held as a pair of strings.
 * toPostValue maps it to the Post shape for sending: includePayPalLink becomes
 * includeLinkToClientInvoice, and recipient pairs become recipient objects. getType and setType
 * keep the reminder, thankYou and includePayPalLink flags consistent.
 */
package com.fenvirio.models.v2;

import app.sync.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class InvoiceMessage {
	
	public class Post {
		public String subject;
		public String body;
		public List<InvoiceMessageRecipient> recipients;
		public Boolean includeLinkToClientInvoice;
		public Boolean attachPdf;
		public Boolean sendMeACopy;
		public Boolean thankYou;
		public Boolean reminder;

	}

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_REMINDER = 1;
	public static final int TYPE_THANK_YOU = 2;

	public Long id;
    public Long invoiceId;

    public String subject;
    public String body;
    /**
     * Each inner list is read as name at index 0 and email at index 1, so building recipient
     * objects needs at least two entries per list.
     */
    public List<List<String>> recipients;
		
	public Boolean includePayPalLink;
	public Boolean attachPdf;
	public Boolean sendMeACopy;
	public Boolean reminder;
	public Boolean thankYou;

	public String sentBy;
	public String sentByEmail;
	public String sentFrom;
	public String sentFromEmail;
	public String sendReminderOn;
	public String messageType;
	
	public String createdAt;
	public String updatedAt;

	public static InvoiceMessage fromJson(String data) {
		return ApiClient.getGson().fromJson(data, InvoiceMessage.class);
	}

	/**
	 * Its only caller is toPostValue, which checks first that recipients is non-null.
	 */
	private List<InvoiceMessageRecipient> getRecipientsList() {
		List<InvoiceMessageRecipient> list = new ArrayList<InvoiceMessageRecipient>();
		for (List<String> recipient: recipients) {
			list.add(new InvoiceMessageRecipient(recipient.get(0), recipient.get(1)));
		}

		return list;
	}

    /**
     * Joins the second entry of each pair with ", ", so two recipients give "e1, e2"; null
     * recipients give an empty string.
     */
    public String getRecipientsString() {
        String rec = "";
        if (recipients != null) {
            int r = 0;
            for (List<String> recipient: recipients) {
                rec += recipient.get(1);
                r++;
                if (r < recipients.size()) {
                    rec += ", ";
                }
            }
        }
        return rec;
    }

    /**
     * Reminder is checked before thank-you. Both Boolean fields are unboxed, so they must be set,
     * from JSON or by setType, before this is called.
     */
    public int getType() {
        if (reminder) {
            return TYPE_REMINDER;
        } else if (thankYou) {
            return TYPE_THANK_YOU;
        } else {
            return TYPE_NORMAL;
        }
    }

	/**
	 * Reminders and normal messages include the PayPal link and thank-you messages do not; a type
	 * value outside the three constants leaves all the flags unchanged.
	 */
	public void setType(int type) {
		switch (type) {
			case TYPE_REMINDER:
				reminder = true;
				thankYou = false;
				includePayPalLink = true;
				break;
			case TYPE_THANK_YOU:
				reminder = false;
				thankYou = true;
				includePayPalLink = false;
				break;
			case TYPE_NORMAL:
				reminder = false;
				thankYou = false;
				includePayPalLink = true;
				break;
		}
	}

	public String toJson() {
		return ApiClient.getGson().toJson(this);
	}

	public Post toPostValue() {
		Post post = new Post();

		post.subject = subject;
		post.body = body;
		post.includeLinkToClientInvoice = includePayPalLink;
		post.attachPdf = attachPdf;
		post.sendMeACopy = sendMeACopy;
		post.thankYou = thankYou;
		post.reminder = reminder;

        if (recipients != null) {
            post.recipients = getRecipientsList();
        }

		return post;
	}
}
