/*
 * Result of downloading one invoice, keyed by its invoice id.
 */
package app.model;

import com.fenvirio.models.v2.Invoice;

public class InvoiceResult extends BaseResult {
    public long invoiceId;
    public Invoice invoice;
}
