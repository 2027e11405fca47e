/*
 * Holds company-wide settings: plan type, time, clock and number formatting, the week start day,
 * and flags for whether the expense, estimate, invoice and approval features are on.
 */
package com.fenvirio.models.v2;

public class Company {
	
	public String name;
	public String fullDomain;
	public String planType;
	public boolean wantsTimestampTimers;
	public String timeFormat;
	public String clock;
	public String weekStartDay;
	public boolean expenseFeature;
	public boolean estimateFeature;
	public boolean invoiceFeature;
	public boolean approvalFeature;
	public String colorScheme;
	public String decimalSymbol;
	public String thousandsSeparator;


}
