/*
 * Result carrying the id of the invoice an InvoiceArchiveTask acted on.
 */
package app.model;

public class RecordResult extends BaseResult {
    public long invoiceId;
}
