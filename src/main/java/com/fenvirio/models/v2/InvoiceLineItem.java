/*
 * One invoice line: project, kind, description, quantity and prices kept as strings, plus two tax
 * flags.
 */
package com.fenvirio.models.v2;

public class InvoiceLineItem {
	public Long projectId;
	public String kind;
	public String description;
	public String quantity;
	public String unitPrice;
	public String amount;
	public boolean taxed;
	public boolean taxed2;
}
