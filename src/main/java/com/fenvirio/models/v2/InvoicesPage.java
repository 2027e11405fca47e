/*
 * One page of an invoice listing, with page counters, totals, navigation links, neighbouring page
 * numbers and a list of state values.
 */
package com.fenvirio.models.v2;

import java.util.List;

public class InvoicesPage {
	
	public class Links {
		public String first;
		public String last;
		public String previous;
		public String next;
	}
	
	public List<String> state;
	public List<Invoice> invoices;
	public Integer page;
	public Integer perPage;
	public Integer totalPages;
	public Integer totalEntries;
	
	public Links links;
	public Integer previousPage;
	public Integer nextPage;
}
