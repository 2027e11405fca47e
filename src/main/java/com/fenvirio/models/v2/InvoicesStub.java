/*
 * Lists of due amounts with currency symbol and code, kept under invoices and under totals.
 */
package com.fenvirio.models.v2;

import java.util.List;

public class InvoicesStub {
	
	public class Total {
		public Long id;
		public String currencySymbol;
		public String currencyCode;
		public float dueAmount;
	}
	
	public List<Total> invoices;
	public List<Total> totals;

}
