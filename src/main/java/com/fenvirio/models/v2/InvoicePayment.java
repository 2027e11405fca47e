/*
 * A payment recorded against an invoice, with amount, notes, paid and audit fields, converted to
 * and from JSON through the shared Gson instance.
 */
package com.fenvirio.models.v2;

import app.sync.ApiClient;

public class InvoicePayment {

	public Long id;
	public Long invoiceId;
	public Float amount;
	public String notes;
	
	public String paidAt;
	public String paidDate;
	
	public String recordedBy;
    public String recordedByEmail;
	
	public String createdAt;
	public String updatedAt;	
	
	public static InvoicePayment fromJson(String data) {
		return ApiClient.getGson().fromJson(data, InvoicePayment.class);
	}
	
	public String toJson() {
		return ApiClient.getGson().toJson(this);
	}
}
