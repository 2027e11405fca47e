/*
 * A recipient name and email, built from one of a message's recipient pairs.
 */
package com.fenvirio.models.v2;

public class InvoiceMessageRecipient {
	public String name;
	public String email;
	
	InvoiceMessageRecipient (String name, String email) { 
		this.name = name;
		this.email = email;
	}
}
